/*
 * Lists the entries of a directory, or the storage roots when the path is empty, and lets the user
 * walk down into subdirectories or back up through a ".." entry. Picking a directory entry reloads
 * the list in place. The caller's command only notifies the caller, which then reads the selected
 * name from this list itself.
 */
package bridano;

// file browser
final class FileBrowserForm
extends OptionList
{

  private ResultListener listener;
  private int commandId;
  private boolean dirsOnly;


  public FileBrowserForm(DisplayManager manager,
		        String path,
			String selected,
			boolean directoriesOnly,
			ResultListener resultListener,
			int command,
			int commandLabel) {
    super(manager);
    listener = null;
    commandId = 0;
    dirsOnly = false;
    listener = resultListener;
    commandId = command;
    dirsOnly = directoriesOnly;

    // Item selection comes back to onResult here as command 255.
    setListener(this, 255);
    addCommand(commandId, commandLabel, 1);
    addCommand(224, 3, 2);
    loadDirectory(path, selected, directoriesOnly, true);
  }

  /**
   * When listing fails on the first load (fallback true), the roots are shown instead; only if
   * those fail too does the list stay empty with an error line. With fallback false the error line
   * is shown, but the ".." entry and whatever entries came back are still added.
   */
  private void loadDirectory(String path, String selected, boolean directoriesOnly, boolean fallback) {
  
    clearItems();
    setBottomText("");

    setHeader(path.length() == 0 ? Localizer.get(222) : path);
    ItemList entries = new ItemList();
    int error = 0;

    if ((error = path.length() == 0 ? Platform.listRoots(entries) : Platform.listDirectory(path, entries)) != 0) {
      if (fallback) {
        // fall back to the root list
        path = "";
        setHeader(path.length() == 0 ? Localizer.get(222) : path);
        if ((error = Platform.listRoots(entries)) != 0) {
          setBottomText(Localizer.get(223));
          return;
        }
      } else {
        setBottomText(Localizer.get(223));
      }
    }

    if (path.length() > 0) {
      // The ".." entry's name is the path from getGrandparentPath, so choosing it goes through the
      // same directory branch in onResult as any other directory.
      addItem(new MenuEntry(StringUtil.getGrandparentPath(path), ".."));
    }
    for (int i = 0; i < entries.size(); ++i) {
      String entry = (String)entries.elementAt(i);
      // Entries ending in "/" are directories; in directories-only mode everything else is
      // skipped.
      if (directoriesOnly && !entry.endsWith("/")) continue;
      addItem(new MenuEntry(path + entry, entry));
    }
    int index = 0;
    
    // Focus goes to the entry whose text matches selected; no match, or an empty selected, keeps
    // the first item.
    if (selected.length() > 0) {
      if ((index = indexOfText(selected)) < 0) {
        index = 0;
      }
    }
    selectItem(index);
    repaint();
  }

  public void onResult(int command) {
    if (command == 255) {
      String path = "";
      // An empty name means the roots list and a name ending in "/" is a directory; choosing a
      // file name does nothing here.
      if ((path = getSelectedName()).length() == 0 ||
          path.endsWith("/")) {
	loadDirectory(path, "", dirsOnly, false);
      }
    }
    else if (command == commandId) { // selected dir cmd
      listener.onResult(commandId);
    } else {
      super.onResult(command);
    }
  }
}
