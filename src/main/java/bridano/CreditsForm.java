/*
 * Builds a paged, centered credits screen from fixed lines plus the text of credits.txt, and runs
 * an update check from it. The credits text is read once into a static field and reused by later
 * instances. Code 255 starts a background fetch and a repeating one-second tick with id 11. Each
 * tick tests the static checked flag, which the fetch thread sets along with updateResponse, and
 * once it is set the update screen opens. Code 254, from the wait screen or the update screen,
 * cancels the tick and leaves the form.
 */
package bridano;

final class CreditsForm extends ChatCanvas {
  private static String text = "";
  private Scheduler ticker;
  private static String updateResponse = "";
  private static boolean checked;
  private static Thread fetch;

  /**
   * Skips the first line of the file and appends a newline to each later line, so a file of only
   * one line yields an empty string.
   */
  private static String loadText() {
    String text = "";

    LineReader2 reader = new LineReader2();
    reader.open(Platform.getSeparator() + "credits.txt");

    boolean first = true;
    String[] buffer = new String[1];

    while (reader.readLine(buffer)) {
      if (first) {
        first = false;
      } else {
        text += buffer[0] + "\n";
      }
    }

    reader.close();

    return text;
  }

  public CreditsForm(DisplayManager dm) {
    super(dm);

    ticker = new Scheduler();

    content.setAutoScroll(true);
    setContentPaged(true);
    setContentAlignment(1);

    setHeader(Localizer.get(6));
    addCommand(255, 91, 1);
    addCommand(7566134, 1, 2);

    // Only a non-empty text is kept, so an empty result is loaded again by the next instance.
    if (text.length() == 0) {
      text = loadText();
    }

    buildText();

    selectItem(0);
  }

  private void buildText() {
    clearItems();

    addLine("*SyriaMoon*");
    addLine("*contact@chat.example*");
    addLine("© 2015-2016©");
    addLine("4.17.80");
    addLine("\n" + Platform.getPlatform());
    addLine("\n" + text);
  }

  private void addLine(String line) {
    ItemList items = new ItemList();

    ListItem2 listItem = new ListItem2(line, getSmallFont(), 0, 0);
    // applyEmphasis splits the line into styled chunks, which are copied into a fresh list for the
    // layout.
    ItemList chunks = TextLayout.applyEmphasis(listItem);

    for (int i = 0; i < chunks.size(); i++) {
      items.addElement(chunks.elementAt(i));
    }

    TextLayout textLayout = new TextLayout(items);

    // Wrapping at the view width keeps every line inside the visible area before the centering
    // margin is worked out from the wrapped width.
    textLayout.wrapLines(content.getViewWidth(), true);

    ListItem listItemObj = new ListItem(this, textLayout, null, true, null, true);
    listItemObj.setDisabled(true);

    // adjust the x position of the item for centered text
    listItemObj.iconMargin = (content.getViewWidth() - textLayout.getWidth()) / 2 - 1;
    // With a view width of 240 and a wrapped width of 100 the margin is 69; a line that fills the
    // view gives -1, which this resets to 0.
    if (listItemObj.iconMargin < 0) {
      listItemObj.iconMargin = 0;
    }

    addItem(listItemObj);
  }

  public final void onResult(int command) {
    switch (command) {
    case 255:
	  // The check time is saved before the fetch starts, so it is recorded whether or not the
	  // fetch succeeds.
	  SettingsStore.lastUpdate = new Timestamp().getSeconds();
	  SettingsStore.saveSettings();

      showProgress(Localizer.get(142), Localizer.get(105), 254);
      // Reset before the new thread starts, so a flag left set by an earlier check cannot end this
      // wait at once.
      checked = false;

      (fetch = new Thread() {
        public final void run() {
          String response = MainFlow.fetchVersionInfo();
          // A fetch left running by an earlier check is no longer awaited and keeps its result.
          if (fetch == this) {
            updateResponse = response;
            checked = true;
          }
        }
      }).start();

      // Polls once a second for the flag; onSizeChanged matches this same id 11.
      ticker.scheduleRepeating(this, 11, 1000, 1000);

      break;

    case 254:
      ticker.cancel();
      dismissProgress();
      goBack();

      break;

    default:
      super.onResult(command);
    }
  }

  public final void onSizeChanged(int id) {
    switch (id) {
    case 11:
      if (checked) {
        // Clearing the flag first means a later tick cannot open a second update screen.
        checked = false;
        ticker.cancel();

        dismissProgress();

        getNavigator().show(new UpdateScreen(getNavigator(), updateResponse, this, 254));
      }

      break;

    default:
      super.onSizeChanged(id);
    }
  }

  private void showProgress(String title, String label, int cancelCommand) {
    MainFlow.waitScreen.setHeader(title);
    MainFlow.waitScreen.setText(label);
    MainFlow.waitScreen.setListener(this, cancelCommand);
    MainFlow.waitScreen.setBottomText("");
    MainFlow.waitScreen.show(this);
  }

  private static void dismissProgress() {
    MainFlow.waitScreen.stopCycle();
  }
}
