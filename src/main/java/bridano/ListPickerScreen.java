/*
 * Lets the user pick a status of kind 1 or kind 2, then either reports the pick or edits it. The
 * rows are numbered with their kind, and the row matching the current value is selected. Choosing
 * a 217 or 218 entry notifies the listener at once. Any other row opens a text box, and confirming
 * non-empty text inserts a new row of that kind at the selected position and notifies the listener
 * with the request code.
 */
package bridano;

final class ListPickerScreen extends ChatCanvas {

    private ResultListener listener;
    private int requestCode;

    private TextInputBox inputField = null;
    private int selectedKind;

    public ListPickerScreen(DisplayManager display, ItemList availableStatuses, ItemList busyStatuses, ResultListener listener, int requestCode, int defaultKind, String value) {
        super(display);
        this.listener = listener;
        this.requestCode = requestCode;

        setHeader(Localizer.get(54));
        addCommand(254, 4, 1);
        addCommand(255, 1, 2);

        boolean foundAvailable = false;
        // The first list holds the 217 entry, the available statuses, an optional custom value and a "new"
        // entry; the second list is built the same way for kind 2 using 218.
        addItem(getItemCount(), 1, Localizer.get(217));

        for (int i = 0; i < availableStatuses.size(); i++) {
            String item = (String) availableStatuses.elementAt(i);
            addItem(getItemCount(), 1, item);

            if (defaultKind == 1 && value.equals(item))
                foundAvailable = true;
        }

        //add custom status on first list
        if (defaultKind == 1 && !foundAvailable && !value.equals(Localizer.get(217)) && !value.equals(Localizer.get(218)))
            addItem(getItemCount(), 1, value);

        //new status
        addItem(getItemCount(), 1, Localizer.get(44) + " ...");

        //add the 218 entry for the second list
        boolean foundBusy = false;
        addItem(getItemCount(), 2, Localizer.get(218));

        for (int i = 0; i < busyStatuses.size(); i++) {
            String item = (String) busyStatuses.elementAt(i);
            addItem(getItemCount(), 2, item);

            if (defaultKind == 2 && value.equals(item))
                foundBusy = true;
        }

        //add custom status on second list
        if (defaultKind == 2 && !foundBusy && !value.equals(Localizer.get(217)) && !value.equals(Localizer.get(218)))
            addItem(getItemCount(), 2, value);

        //new status
        addItem(getItemCount(), 2, Localizer.get(44) + " ...");

        //select current status
        for (int i = 0; i < getItemCount(); i++) {
            // Every matching row is selected in turn, so the last match wins; if no row matches,
            // nothing is selected here.
            ItemWithNumber lItem = (ItemWithNumber) getItem(i);
            if (defaultKind == lItem.getNumber() && value.equals(lItem.getLabel()))
                selectItem(i);
        }
    }

    private void addItem(int insertAt, int kind, String label) {
        TextLayout layout = new TextLayout(label, getFont(), 0xffffff, 0);

        ItemWithNumber listItem = new ItemWithNumber(this, kind, label, layout, TitledRow.getKindIcon(kind));
        // Actions 1, 4 and 5 on a row all raise result 254, the pick path in onResult.
        listItem.mapAction(1, 254);
        listItem.mapAction(4, 254);
        listItem.mapAction(5, 254);

        insertItem(insertAt, listItem);
    }

    public final void onResult(int code) {
        if (code == 255) {
            goBack();
        }
        else if (code == 254) {                
            int selectedIndex;
            if ((selectedIndex = getSelectedIndex()) < 0)
                return;

            ItemWithNumber selected = (ItemWithNumber) getItem(selectedIndex);

            String statusText = selected.getLabel();
            // The "new ..." row opens the editor empty instead of filled with its label.
            if (statusText.equals(new StringBuffer().append(Localizer.get(44)).append(" ...").toString()))
                statusText = "";

            if (statusText.equals(Localizer.get(217)) || statusText.equals(Localizer.get(218))) {
                listener.onResult(requestCode);
            } else {
                // The kind is kept so the text confirmed under 253 is inserted with the same kind.
                selectedKind = selected.getNumber();

                inputField = new TextInputBox(this, getNavigator(), Localizer.get(44), statusText);
                inputField.addCommandById(253, 5, 4);
                inputField.addCommandById(252, 3, 2);

                inputField.showFrom(this);
            }
        }
         else if (code == 252) {
            returnHere();
        }
        else if (code == 253) {
            // Empty text adds nothing and leaves the editor shown.
            if (inputField.getString().length() > 0) {
                addItem(getSelectedIndex(), selectedKind, inputField.getString());
                listener.onResult(requestCode);
            }
        } else {
            super.onResult(code);
        }
    }
}
