package bridano;

final class IgnoreListScreen extends OptionList {

    /**
     * Despite its name, this screen lists and edits the discoServers entries in SettingsStore.
     */
    public IgnoreListScreen(DisplayManager middleware, ResultListener listener, int menuId, int saveId) {
        super(middleware);

        setListener(listener);
        setListener(listener, menuId);

        setHeader(Localizer.get(189));

        addCommand(255, 23, 1);
        addCommand(saveId, 1, 2);

        ItemList displayedItems = SettingsStore.discoServers.keysVector();

        for (int i = 0; i < displayedItems.size(); i++) {
            String displayedItem = (String) displayedItems.elementAt(i);
            addItem(new MenuEntry(displayedItem, IconSet.getIcon(27)));
        }

        selectItem(0);
    }

    public final void onResult(int code) {
        // Builds the context menu; the edit and remove entries are offered only when an item is
        // selected.
        if (code == 255) {
            mainList.clearItems();

            if (getSelectedName().length() > 0) mainList.addItemWithValue(actionCode, 212, 49);
            mainList.addItemWithValue(254, 190, 50);
            if (getSelectedName().length() > 0) mainList.addItemWithValue(253, 81, 51);

            setPopupVisible(true, 0);
        } else if (code == 254) {
            textPrompt = new TextInputBox(this, getNavigator(), Localizer.get(190), "");
            textPrompt.addCommandById(252, 5, 4);
            textPrompt.addCommandById(251, 3, 2);
            textPrompt.showFrom(this);
        } else if (code == 251) {
            getNavigator().show(this);
        } else if (code == 252) {
            String displayedItem;

            // With empty input the prompt stays open; duplicates are not added, but the list is
            // shown again.
            if ((displayedItem = textPrompt.getString()).length() > 0) {
                if (!SettingsStore.discoServers.containsKey(displayedItem)) {
                    addItem(new MenuEntry(displayedItem, IconSet.getIcon(27)));
                    SettingsStore.discoServers.putValue(displayedItem, "");
                    SettingsStore.saveSettings();
                    selectItem(getItemCount() - 1);
                }

                getNavigator().show(this);
            }
        } else if (code == 253) {
            String displayedItem;

            if ((displayedItem = getSelectedName()).length() > 0) {
                if (SettingsStore.discoServers.containsKey(displayedItem)) {
                    int i;
                    // The entry is removed from the screen and from storage together, and settings
                    // are saved right after each change.
                    if ((i = indexOfName(displayedItem)) >= 0) {
                        removeItem(i);
                        SettingsStore.discoServers.removeValue(displayedItem);
                        SettingsStore.saveSettings();
                    }
                }
            }
        } else
            super.onResult(code);
    }
}
