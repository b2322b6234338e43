package bridano;

/**
 * Scrolling list of the roster and the chats; it can show short-lived notification rows.
 */
class MessageList extends ScrollPanel {

    public MessageList(GameScreen parent, int width, int height) {
        super(parent, width, height);
    }

    /**
     * Add a notification row about a contact; select and FIRE on it send the command.
     */
    public final void addNotification(String text, int command, Contact contact, int id, boolean inRoster) {
        BorderedBox box = new BorderedBox(this, contact, text, id, true);
        // One command for actions 1, 4 and 5, so every way of choosing the row sends it.
        box.mapAction(1, command);
        box.mapAction(4, command);
        box.mapAction(5, command);
        addItem(box);
    }

    /**
     * Remove the notification row with the given id.
     */
    public final void removeNotification(int id) {
        // Walks backwards so a removal never shifts a row yet to be checked; every matching row is
        // removed.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            FormItem item = getItem(i);
            // The cast relies on isActionKey(8) being true only for BorderedBox rows.
            if (item.isActionKey(8) && ((BorderedBox) item).getItemIndex() == id) {
                removeItem(i);
            }
        }
    }

    /**
     * Remove all notification rows about the given contact.
     */
    public final void clearNotifications(Contact contact) {
        for (int i = getItemCount() - 1; i >= 0; i--) {
            FormItem item = getItem(i);
            // The owner is compared by identity, as Contact objects are.
            if (item.isActionKey(8) && ((BorderedBox) item).getOwner() == contact) {
                removeItem(i);
            }
        }
    }
}
