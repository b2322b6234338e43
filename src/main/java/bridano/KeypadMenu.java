/*
 * A menu panel whose rows are SelectableRow entries with localized labels. Every add method goes
 * through addEntry, which maps the row's actions to the menu's command id. Pressing a digit, '*'
 * or '#' selects the row whose icon code equals that key code and fires its action 4. Each row is
 * drawn with a light top-left edge and a dark bottom-right edge, giving a raised look.
 */
package bridano;

final class KeypadMenu
extends ScrollPanel {
    /**
     * Command sent when a row is activated.
     */
    protected int commandId;

    public KeypadMenu(GameScreen parent, int width, int height, int commandId) {
        super(parent, width, height);
        this.setMargins(2, 2, 2, 2);
        this.setWrapping(true);
        this.commandId = commandId;
        this.setSize(width, height);
        this.setBgColor(14080485);
        this.setTextColor(0);
        this.setHighlightColor(0);
    }

    public final void drawItem(Graphics2 g, boolean selected) {
        super.drawItem(g, selected);
        g.setStrokeStyle(0);
        g.setColor(this.m_borderColor);
        // The top and left edges are 64 brighter than the background, and the bottom and right
        // edges 64 darker.
        int edgeColor = StringUtil.adjustBrightness(this.m_bgColor, 64);
        g.setColor(edgeColor);
        g.drawLine(0, 0, 0, this.itemHeight - 1);
        g.drawLine(0, 0, this.itemWidth - 1, 0);
        edgeColor = StringUtil.adjustBrightness(this.m_bgColor, -64);
        g.setColor(edgeColor);
        g.drawLine(this.itemWidth - 1, 0, this.itemWidth - 1, this.itemHeight - 1);
        g.drawLine(this.itemWidth - 1, this.itemHeight - 1, 0, this.itemHeight - 1);
    }

    public final void addItem(int id, int labelKey) {
        this.addEntry(id, Localizer.get(labelKey), false, 0, false, null);
    }

    /**
     * The icon code also serves as the shortcut key; for example, 49 lets key '1' select and fire
     * the row.
     */
    public final void addItemWithValue(int id, int labelKey, int iconCode) {
        this.addEntry(id, Localizer.get(labelKey), false, iconCode, false, null);
    }

    public final void addItemFlagged(int id, int labelKey, boolean checked, int iconCode) {
        this.addEntry(id, Localizer.get(labelKey), checked, iconCode, false, null);
    }

    public final void addItemWithDivider(int id, int labelKey, int iconCode, boolean showDivider) {
        this.addEntry(id, Localizer.get(labelKey), false, iconCode, showDivider, null);
    }

    /**
     * Actions 1, 4 and 5 all send the menu's command.
     */
    private void addEntry(int id, String label, boolean checked, int iconCode, boolean showDivider, SafeImage icon) {
        SelectableRow row = new SelectableRow(this, id, label, checked, iconCode, showDivider, icon);
        row.mapAction(1, this.commandId);
        row.mapAction(4, this.commandId);
        row.mapAction(5, this.commandId);
        this.addItem(row);
    }

    /**
     * Widest row plus the left and right margins.
     */
    public final int preferredWidth() {
        int maxWidth = 0;
        // Every item is cast to SelectableRow, so the menu must hold only rows added through
        // addEntry.
        for (int i = this.m_items.size() - 1; i >= 0; --i) {
            SelectableRow row = (SelectableRow)this.m_items.elementAt(i);
            maxWidth = maxWidth > row.getPreferredWidth() ? maxWidth : row.getPreferredWidth();
        }
        return maxWidth + this.m_marginLeft + this.m_marginRight;
    }

    public final void handleKey(int key) {
        // digits, '*' and '#' jump straight to the matching row
        if (key >= 48 && key <= 57 || key == 42 || key == 35) {
            // When no row has a matching icon code, the key is dropped and not passed to the
            // parent.
            for (int i = 0; i < this.m_items.size(); ++i) {
                SelectableRow row = (SelectableRow)this.m_items.elementAt(i);
                if (row == null || row.getIconCode() != key) continue;
                this.selectItem(i);
                row.fireAction(4);
                return;
            }
        } else {
            super.handleKey(key);
        }
    }

    public final boolean isActionKey(int key) {
        if (18 == key) {
            return true;
        }
        return super.isActionKey(key);
    }
}
