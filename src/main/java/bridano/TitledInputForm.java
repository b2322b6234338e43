/*
 * Shows an image above a text field under a fixed header, and hands its single command to the
 * listener, which can read the title and the input back through the getters.
 */
package bridano;

final class TitledInputForm extends ChatCanvas {
  private TextField inputField;
  private String title;
  private ImageItem imageItem;
  private ResultListener listener;
  private int commandCode;

  public TitledInputForm(DisplayManager dm, String title, SafeImage image, ResultListener listener, int commandCode) {
    super(dm);

    this.title = title;

    this.listener = listener;
    this.commandCode = commandCode;

    setHeader(Localizer.get(31));
    addCommand(this.commandCode, 2, 1);

    imageItem = new ImageItem(this, image);
    addItem(imageItem);

    inputField = new TextField(this, "", "");
    inputField.setFooterText(Localizer.get(32));
    addItem(inputField);

    // Focuses the text field, which sits at index 1 after the image.
    selectItem(1);
  }

  public final void onResult(int code) {
    if (code == commandCode) {
      listener.onResult(code);
    } else {
      super.onResult(code);
    }
  }

  public final String getTitle() {
    return title;
  }

  public final String getInput() {
    return inputField.getString();
  }

  /**
   * Left empty, so the back key does nothing on this form.
   */
  public final void onBackKey() {
  }
}
