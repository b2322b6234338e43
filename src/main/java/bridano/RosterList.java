package bridano;

/** Base list of roster items kept in sorted order. */
class RosterList extends MessageList {
    /** Grey text item. */
    protected StyledText emptyLabel;
    /** Command identifier that action keys of created items are mapped to. */
    protected int commandId;

    /** The last argument is the command identifier mapped to keys of created items. */
    public RosterList(GameScreen screen, int width, int height, int commandId) {
        super(screen, width, height);
        this.setForceHighlight(true);
        this.setFont(StringUtil.newFontMetrics(SettingsStore.defaultFontSize));
        // Stored as commandId: createListItem maps action keys 1, 4 and 5 of every row to this
        // command.
        this.commandId = commandId;
        this.setBgColor(16777215);
        this.setTextColor(0);
        this.setFgColor(14080485);
        this.setHighlightColor(0);
        this.setWrapping(true);
        new ImageItem(this, null);
        this.emptyLabel = new StyledText(this, "", StringUtil.newFontMetrics(8), 1);
        this.emptyLabel.setColor(10066329);
    }

    /**
     * Finds position of an item with given jid in the list.
     *
     * @param jid Contact's jid
     * @return Item's index in list or -1 if not found.
     */
    public final int indexOfName(String jid) {
        Contact item;
        int size = this.m_items.size();
        for (int index = 0; index < size; index++) {
            // Rows that carry no contact (itemAt gives null) are skipped. The first row with a
            // matching jid wins.
            if ((item = this.itemAt(index)) != null && jid.equals(item.jid)) {
                return index;
            }
        }
        return -1;
    }

    /** Finds position of an item with given jid in the list. */
    public final int indexOf(Contact contact) {
        return this.indexOfName(contact.jid);
    }

    /**
     * Returns data item stored in a list item at index.
     *
     * @param index Item index in list.
     * @return Contact item or null if failed.
     */
    public final Contact itemAt(int index) {
        FormItem item;
        // Only items reporting action key 9 are read as TitledRow data rows. Every other item
        // yields null.
        if ((item = (FormItem) this.m_items.elementAt(index)).isActionKey(9)) {
            return ((TitledRow) item).getData();
        }
        return null;
    }

    /**
     * Returns data item stored in currently selected item.
     *
     * @return Contact item or null if none is selected or the item doesn't
     * support data storage.
     */
    public final Contact selectedItem() {
        int index;
        return (index = this.getSelectedIndex()) >= 0 ? this.itemAt(index) : null;
    }

    /**
     * Returns currently selected contact.
     *
     * @return Contact data item or null if none is selected or the item doesn't
     * support data storage.
     */
    public final Contact selectedContact() {
        int index;
        if ((index = this.getSelectedIndex()) >= 0) {
            FormItem item;
            if ((item = (FormItem) this.m_items.elementAt(index)).isActionKey(9)) {
                return ((TitledRow) item).getData();
            }
            // Items with action key 8 are BorderedBox rows, and their owner is returned. Unlike
            // selectedItem, this also covers those rows.
            if (item.isActionKey(8)) {
                return ((BorderedBox) item).getOwner();
            }
        }
        return null;
    }

    /**
     * Compares two contacts by their priority flags and status.
     *
     * @param first Left operand.
     * @param second Right operand.
     * @return Positive or negative by flags and status, zero if both rank the
     * same or sorting by status is off.
     */
    protected static int compareByStatus(Contact first, Contact second) {
        // Status 4 ranks as 1 and status 5 ranks as 3. The mapped values are used only in the
        // final status comparison.
        int firstStatus = first.status;
        int secondStatus = second.status;
        if (firstStatus == 4) {
            firstStatus = 1;
        }
        if (firstStatus == 5) {
            firstStatus = 3;
        }
        if (secondStatus == 4) {
            secondStatus = 1;
        }
        if (secondStatus == 5) {
            secondStatus = 3;
        }
        // With status sorting off, every pair ranks equal, so compare falls back to name order
        // alone.
        if (!SettingsStore.sortStatus) {
            return 0;
        }
        if (first.authRequested && !second.authRequested) {
            return 1;
        }
        if (!first.authRequested && second.authRequested) {
            return -1;
        }
        // Two priority contacts rank equal whatever their status. The same holds for two
        // secondary-priority contacts below.
        if (first.authRequested && second.authRequested) {
            return 0;
        }
        if (first.unread && !second.unread) {
            return 1;
        }
        if (!first.unread && second.unread) {
            return -1;
        }
        if (first.unread && second.unread) {
            return 0;
        }
        // Status 0 always ranks lowest. Otherwise the smaller status ranks higher: first 1 against
        // second 3 gives 3 - 1 = 2, so the first ranks higher.
        return firstStatus == secondStatus ? 0 : (firstStatus == 0 ? -1 : (secondStatus == 0 ? 1 : secondStatus - firstStatus));
    }

    /**
     * Compares two contacts to get sorting order.
     *
     * @param first First contact.
     * @param second Second contact.
     * @return +1 if the first contact ranks higher, or ranks the same and its
     * name is not greater; -1 otherwise
     */
    protected int compare(Contact first, Contact second) {
        int result = compareByStatus(first, second);
        // Never returns 0. Equal ranks fall back to lowercase name order, and a full tie counts as
        // +1.
        return result > 0 ? 1 : (result == 0 && first.name.toLowerCase().compareTo(second.name.toLowerCase()) <= 0 ? 1 : -1);
    }

    /**
     * Binary search in the sorted list.
     *
     * @param contact Contact to insert.
     * @return Position where item can be inserted to maintain sorted order of
     * elements.
     */
    protected final int findInsertPosition(Contact contact) {
        int low = 0;
        int high;
        if ((high = this.m_items.size()) == 0) {
            return 0;
        }
        Contact item;
        // Assumes items are ordered with higher-ranked contacts first. low and high narrow until
        // they are adjacent. A row without contact data is treated as ranking above the new
        // contact.
        while (Math.abs(low - high) > 1) {
            int middle = (high + low) / 2;
            if ((item = this.itemAt(middle)) != null && this.compare(contact, item) > 0) {
                high = middle;
            } else {
                low = middle;
            }
        }
        // Only low is checked at the end. With A, B, C and a contact above all three, the loop
        // ends at low 0 and 0 is returned. A contact below all three ends at low 2 and gets 3.
        return (item = this.itemAt(low)) != null && this.compare(contact, item) > 0 ? low : low + 1;
    }

    /**
     * Inserts contact in the list with preserved selection.
     *
     * @param position Insertion position in list.
     * @param contact Contact information item.
     */
    public final void insertItemAt(int position, Contact contact) {
        int selected = this.getSelectedIndex();
        this.insertItem(position, this.createListItem(contact));
        // An insert at or before the selected row shifts that row down one, so the selection
        // follows its item.
        if (position <= selected && selected >= 0) {
            this.setSelected(selected + 1, false);
        }
    }

    /**
     * Inserts contact to the roster using binary search so roster order is not
     * lost after inserting items.
     *
     * @param contact Contact information item.
     */
    public final void insertSorted(Contact contact) {
        this.insertItemAt(this.findInsertPosition(contact), contact);
    }

    /**
     * Removes contact from the list, searching for its position first.
     *
     * @param contact Contact or group item.
     */
    public void remove(Contact contact) {
        this.removeItem(contact, -1);
    }

    /**
     * Removes contact from the list.
     *
     * @param contact Contact data item.
     * @param position Position in list or -1 if should be searched before deleting.
     */
    public final void removeItem(Contact contact, int position) {
        int selected = this.getSelectedIndex();
        if (position == -1) {
            position = this.indexOf(contact);
        }
        if (position >= 0) {
            this.removeItem(position);
        }
        // The flag passed to select is true only when the removed row was the selected one. A
        // selection at 0 is never moved.
        if (position >= 0 && position <= selected && selected > 0) {
            this.setSelected(selected - 1, position == selected);
        }
    }

    /**
     * Moves contact to its sorted position, removing it from its old
     * position if found, and keeps the selected item selected.
     *
     * @param contact Contact to place in the list.
     * @param position Old position in list or -1 if should be searched.
     */
    public final void replaceItem(Contact contact, int position) {
        // The selection is remembered by contact rather than by index, because removing and
        // reinserting the row can shift its position.
        Contact selected = this.selectedItem();
        if (position == -1) {
            position = this.indexOf(contact);
        }
        if (position >= 0) {
            this.removeItem(position);
        }
        // The insert position is searched after removal, so the contact's old row cannot take part
        // in the binary search.
        this.insertItem(this.findInsertPosition(contact), this.createListItem(contact));
        if (selected != null && (position = this.indexOf(selected)) >= 0) {
            this.setSelected(position, false);
        }
    }

    /** Simple wrapper over replace(contact, position). */
    public final void updateItem(Contact contact) {
        this.replaceItem(contact, -1);
    }

    /**
     * Creates item for use in list.
     *
     * @param contact Item data.
     * @return Created item.
     */
    public FormItem createListItem(Contact contact) {
        TitledRow row;
        (row = new TitledRow(this, contact)).mapAction(1, this.commandId);
        row.mapAction(4, this.commandId);
        row.mapAction(5, this.commandId);
        return row;
    }

    public boolean isActionKey(int key) {
        // Key 17 is claimed by every roster list. Other keys defer to MessageList.
        return 17 == key ? true : super.isActionKey(key);
    }
}
