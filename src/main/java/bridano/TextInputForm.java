/*
 * Shows a centered text under a title, with an optional command whose code is handed to a
 * listener, and animates the icon through four images while shown. When that command arrives,
 * onResult stops the animation before calling the listener, so the listener runs with the cycle
 * already halted.
 */
package bridano;

import javax.microedition.lcdui.Displayable;

final class TextInputForm extends TimedListScreen {
  private StyledText textField;
  private ResultListener listener;
  private int commandCode;

  public TextInputForm(DisplayManager dm, String title, String initialText, ResultListener listener, int commandCode) {
    super(dm);

    setContentAlignment(1);
    content.setAlignment(1);

    this.listener = listener;

    setHeader(title);
    topBar.setColor(0);

    this.commandCode = commandCode;

    // A code of 0 adds no command here; setListener or setListenerWithCommand can add one later.
    if (this.commandCode != 0) {
      addCommand(this.commandCode, 3, 2);
    }

    textField = new StyledText(this, initialText, 1, false);
    addItem(textField);

    selectItem(0);
  }

  public final void setText(String text) {
    textField.setText(text);
  }

  public final void setListener(ResultListener listener, int command) {
    // Uses command type 3, the same type the constructor gives its command.
    setListenerWithCommand(listener, command, 3);
  }

  public final void setListenerWithCommand(ResultListener listener, int command, int type) {
    this.listener = listener;

    commandCode = command;
    addCommand(commandCode, type, 2);
  }

  public final void onResult(int code) {
    if (code == commandCode) {
      stopCycle();

      if (this.listener != null) {
        this.listener.onResult(code);
      }
    } else {
      super.onResult(code);
    }
  }

  public final void show(Displayable screen) {
    super.show(screen);

    ItemList images = new ItemList();
    images.addElement(IconSet.getIcon(38));
    images.addElement(IconSet.getIcon(39));
    images.addElement(IconSet.getIcon(40));
    images.addElement(IconSet.getIcon(41));

    // Setting the first image up front means the icon shows it before the cycle begins to advance.
    setIcon(IconSet.getIcon(38));
    startCycle(images, 200);
  }

  public final Displayable getPrevious() {
    return this.nextDisplayable;
  }
}
