package bridano;

// file browser
final class FileBrowserForm
extends OptionList
{

  private ResultListener listener;
  private int commandId;
  private boolean dirsOnly;


  public FileBrowserForm(DisplayManager var1,
		        String var2,
			String var3,
			boolean var4,
			ResultListener var5,
			int var6,
			int var7) {
    super(var1);
    listener = null;
    commandId = 0;
    dirsOnly = false;
    listener = var5;
    commandId = var6;
    dirsOnly = var4;

    setListener(this, 255);
    addCommand(commandId, var7, 1);
    addCommand(224, 3, 2);
    loadDirectory(var2, var3, var4, true);
  }

  /**
   * An empty path lists the roots. If listing fails and fallback is set, it retries with the
   * roots; a failed root list leaves only an error status.
   */
  private void loadDirectory(String var1, String var2, boolean var3, boolean var4) {
  
    clearItems();
    setBottomText("");

    setHeader(var1.length() == 0 ? Localizer.get(222) : var1);
    ItemList var5 = new ItemList();
    int var6 = 0;

    if ((var6 = var1.length() == 0 ? Platform.listRoots(var5) : Platform.listDirectory(var1, var5)) != 0) {
      if (var4) {
        // fall back to the root list
        var1 = "";
        setHeader(var1.length() == 0 ? Localizer.get(222) : var1);
        if ((var6 = Platform.listRoots(var5)) != 0) {
          setBottomText(Localizer.get(223));
          return;
        }
      } else {
        setBottomText(Localizer.get(223));
      }
    }

    // Non-root directories get a ".." entry leading to the parent.
    if (var1.length() > 0) {
      addItem(new MenuEntry(StringUtil.getGrandparentPath(var1), ".."));
    }
    for (int var7 = 0; var7 < var5.size(); ++var7) {
      String var8 = (String)var5.elementAt(var7);
      // In directories-only mode, entries without a trailing slash are skipped.
      if (var3 && !var8.endsWith("/")) continue;
      addItem(new MenuEntry(var1 + var8, var8));
    }
    int var9 = 0;
    
    // The given value is preselected when present; otherwise the first entry is selected.
    if (var2.length() > 0) {
      if ((var9 = indexOfText(var2)) < 0) {
        var9 = 0;
      }
    }
    selectItem(var9);
    repaint();
  }

  public void onResult(int var1) {
    if (var1 == 255) {
      String var2 = "";
      // Choosing an empty label (the root list) or a directory opens it; choosing a file does
      // nothing until the command is used.
      if ((var2 = getSelectedName()).length() == 0 ||
          var2.endsWith("/")) {
	loadDirectory(var2, "", dirsOnly, false);
      }
    }
    else if (var1 == commandId) { // selected dir cmd
      listener.onResult(commandId);
    } else {
      super.onResult(var1);
    }
  }
}
