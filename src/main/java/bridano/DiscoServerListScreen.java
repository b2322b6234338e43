/*
 * Shows the saved discovery server names as a list and handles adding and removing them. Command
 * 255 opens a popup whose entries depend on whether a row is selected, and 254 opens a text
 * prompt. The prompt's confirm and cancel raise 252 and 251, and 253 removes the selected server.
 * Each change is written to SettingsStore.discoServers and saved at once, so the list and the
 * store stay in step.
 */
package bridano;

final class DiscoServerListScreen extends OptionList {

    /**
     * Lists and edits the discoServers entries in SettingsStore.
     */
    public DiscoServerListScreen(DisplayManager navigator, ResultListener listener, int menuId, int saveId) {
        super(navigator);

        setListener(listener);
        setListener(listener, menuId);

        setHeader(Localizer.get(189));

        addCommand(255, 23, 1);
        addCommand(saveId, 1, 2);

        ItemList servers = SettingsStore.discoServers.keysVector();

        for (int i = 0; i < servers.size(); i++) {
            String server = (String) servers.elementAt(i);
            addItem(new MenuEntry(server, IconSet.getIcon(27)));
        }

        selectItem(0);
    }

    public final void onResult(int code) {
        if (code == 255) {
            mainList.clearItems();

            // The action and remove entries appear only when a row is selected; adding is always
            // offered.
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
            String server;

            // Empty text does nothing and leaves the prompt shown. A name already stored is not
            // added again, but the list is still shown.
            if ((server = textPrompt.getString()).length() > 0) {
                if (!SettingsStore.discoServers.containsKey(server)) {
                    addItem(new MenuEntry(server, IconSet.getIcon(27)));
                    SettingsStore.discoServers.putValue(server, "");
                    SettingsStore.saveSettings();
                    selectItem(getItemCount() - 1);
                }

                getNavigator().show(this);
            }
        } else if (code == 253) {
            String server;

            if ((server = getSelectedName()).length() > 0) {
                if (SettingsStore.discoServers.containsKey(server)) {
                    int i;
                    // The store entry is removed only when the row is found, so list and store
                    // change together.
                    if ((i = indexOfName(server)) >= 0) {
                        removeItem(i);
                        SettingsStore.discoServers.removeValue(server);
                        SettingsStore.saveSettings();
                    }
                }
            }
        } else
            super.onResult(code);
    }
}
