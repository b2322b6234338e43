/*
 * A contact list that shows each contact's latest message with a time stamp. putItem stores the
 * text and time per contact and refreshes its row, createListItem builds the row text from that
 * store, and compare orders contacts by the stored time. remove clears the stored entry as well as
 * the row.
 */
package bridano;

final class ChatList
extends RosterList {
    /**
     * Maps each contact to its MessageHolder; contacts without an entry are treated as an empty
     * holder.
     */
    private KeyValueStore itemData;

    public ChatList(GameScreen parent, int width, int height, int commandId) {
        super(parent, width, height, commandId);
        this.itemData = new KeyValueStore();
    }

    public final int compare(Contact a, Contact b) {
        MessageHolder infoA = new MessageHolder();
        MessageHolder infoB = new MessageHolder();
        if (this.itemData.containsKey(a)) {
            infoA = (MessageHolder)this.itemData.getValue(a);
        }
        if (this.itemData.containsKey(b)) {
            infoB = (MessageHolder)this.itemData.getValue(b);
        }
        // Earlier times sort first. It never returns 0, so of two equal times the first argument
        // counts as smaller.
        return infoA.time.getSeconds() < infoB.time.getSeconds() ? -1 : 1;
    }

    public final boolean isActionKey(int key) {
        if (36 == key) {
            return true;
        }
        return super.isActionKey(key);
    }

    /**
     * The row text is the bracketed time followed by the message, e.g. "[" + hour and minute + "]
     * " + text for a message from today; contacts without a stored message show the empty holder's
     * text.
     */
    public final FormItem createListItem(Contact key) {
        String infoText = "";
        MessageHolder info = new MessageHolder();
        if (this.itemData.containsKey(key)) {
            info = (MessageHolder)this.itemData.getValue(key);
            // today's entries show only the time, older ones the date as well
            infoText = new Timestamp().formatDate().equals(info.time.formatDate()) ? "[" + info.time.formatHourMinute() : "[" + info.time.formatShortDateTime();
            infoText = infoText + "] ";
        }
        GroupRosterItem item = new GroupRosterItem(this, key, infoText + info.text);
        // Actions 1, 4 and 5 all send the list's command.
        item.mapAction(1, this.commandId);
        item.mapAction(4, this.commandId);
        item.mapAction(5, this.commandId);
        return item;
    }

    /**
     * Removing a key drops its stored message as well as its row.
     */
    public final void remove(Contact key) {
        if (this.itemData.containsKey(key)) {
            this.itemData.removeValue(key);
        }
        super.remove(key);
    }

    public final void putItem(Contact key, String text, Timestamp ts) {
        this.itemData.putValue(key, new MessageHolder(text, ts));
        this.updateItem(key);
    }
}
