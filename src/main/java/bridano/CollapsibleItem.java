/*
 * Wraps a text layout as a list item that shows either all its wrapped lines or only the first
 * collapseLines, and can carry a list of links beside the text. Each resize lays the text out in
 * full first to count its lines, then again with the line limit when folded, so lineCount always
 * covers the whole text while the height follows the fold state.
 */
package bridano;

/**
 * Text item that can fold to its first lines; it may carry the links found in its text.
 */
class CollapsibleItem extends ListItem {
    /**
     * Lines kept when folded; 0 means the item never folds, whatever collapsed says.
     */
    protected int collapseLines;
    protected boolean collapsed;
    /** Number of wrapped lines of the whole text. */
    protected int lineCount;
    protected ItemList items;
    protected int maxItems;

    public CollapsibleItem(GameScreen screen, TextLayout layout, boolean multiLine) {
        this(screen, layout, multiLine, 0, false);
    }

    public CollapsibleItem(GameScreen screen, TextLayout layout, boolean multiLine, int collapseLines, boolean collapsed) {
        super(screen, layout, null, multiLine, null, true);
        this.collapseLines = collapseLines;
        this.collapsed = collapsed;
        setSize(itemWidth, itemHeight);
    }

    public void setSize(int width, int height) {
        // Lines are unlimited first so lineCount counts every wrapped line even while folded: ten
        // lines with collapseLines 3 give lineCount 10 but a three-line height.
        text.setMaxLines(0);
        super.setSize(width, height);
        lineCount = text.getLineCount();
        if (collapsed && collapseLines > 0) {
            text.setMaxLines(collapseLines);
            super.setSize(width, height);
        }
    }

    /**
     * Fold or unfold the text; the change of height is reported to the container.
     */
    public final void setCollapsed(boolean value) {
        // The old height is taken before the relayout so the container can shift the rows below by
        // the difference.
        int oldHeight = getHeight();
        collapsed = value;
        setSize(itemWidth, itemHeight);
        if (getHeight() != oldHeight) {
            getContainer().paintItem(this, getHeight() - oldHeight);
        }
        getContainer().refresh();
    }

    public final void collapse(boolean value) {
        setCollapsed(value);
    }

    public final boolean isCollapsed() {
        return collapsed;
    }

    public final int getItemCount() {
        return lineCount;
    }

    public final void setItems(ItemList links) {
        items = links;
    }

    public final ItemList getItems() {
        return items;
    }

    public final boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public final void setMaxItems(int value) {
        maxItems = value;
    }

    public final void setSpacing(int value) {
        padding = value;
        setSize(itemWidth, itemHeight);
    }

    public final void setSelectable(boolean value) {
        disabled = !value;
    }

    public boolean isActionKey(int keyCode) {
        if (keyCode == 32) {
            return true;
        }
        return super.isActionKey(keyCode);
    }
}
