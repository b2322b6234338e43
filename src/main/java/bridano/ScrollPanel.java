/*
 * Lays out a list of FormItem children end to end along one scroll direction, vertical or
 * horizontal, then clips and draws only those overlapping the view and routes keys and pointer
 * events to them. Selection and scrolling are both kept as pixel positions in the content:
 * m_selectedIndex is the selected pixel, m_scrollOffsetY is the first visible pixel, and
 * m_contentHeight is the sum of the item heights. Key and pointer handlers move the selection
 * pixel through clampUp, clampDown or the page methods. computeTop then derives the scroll offset,
 * and updateScrollBar passes it to the Scrollbar. Changes of width, font or margins, and a changed
 * scrollbar length seen at draw time, go through relayout, which resizes every item and
 * re-measures the content.
 */
package bridano;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Acts as the GameScreen for its items, so they take colours, font and pointer support from here;
 * results and attached screens are passed up to this panel's own container.
 */
class ScrollPanel extends FormItem implements GameScreen, ResultListener {

    protected ItemList m_items = new ItemList();
    protected TextFont m_font;
    protected boolean m_wrapForward;
    protected boolean m_wrapBackward;
    protected Scrollbar m_scrollBar;
    /**
     * Scrollbar length recorded at the last layout; drawItem compares it with the current length
     * and re-runs relayout when they differ, since the view width depends on it.
     */
    protected int cachedScrollSize;
    protected boolean m_usePage;
    protected boolean m_noBgFill;
    /**
     * VERTICAL or HORIZONTAL. In horizontal mode the "height" fields and methods still mean the
     * length along the scroll direction, which is the x axis, so getViewHeight returns a width
     * there.
     */
    protected int orientation;
    /** Alignment of the items: 1 centres them when they do not fill the panel. */
    protected int m_centerAlignment;
    protected int m_bgColor, m_fgColor, m_selectedColor, textColor, m_borderColor, m_scrollBarThumbColor, m_trackColor;
    /**
     * First content pixel shown at the start of the view along the scroll direction.
     */
    protected int m_scrollOffsetY;
    /**
     * Not an item index: a pixel position along the scroll direction inside the content, or -1 for
     * no selection. getSelectedIndex maps it back to an item index.
     */
    protected int m_selectedIndex;
    /**
     * Sum of the item heights along the scroll direction, kept up incrementally by insertItem,
     * removeItem and paintItem and recomputed from scratch by relayout.
     */
    protected int m_contentHeight;
    /**
     * When set, the selected item is drawn highlighted even when the panel itself is not.
     */
    protected boolean m_drawSelection;
    /** Once scrolled to the end, the view follows items added at the end. */
    protected boolean m_autoScroll;
    /** Draw a frame around the panel in the border colour. */
    protected boolean m_showBorder;

    static final int VERTICAL = 0;
    static final int HORIZONTAL = 1;

    public int m_marginTop;   // Between panel and the topmost element.
    public int m_marginBottom;
    public int m_marginLeft;
    public int m_marginRight;

    public ScrollPanel(GameScreen parent, int width, int height) {
        this(parent, width, height, 0);
    }

    public ScrollPanel(GameScreen parent, int width, int height, int aOrientation) {
        super(parent);
        m_scrollBar = new Scrollbar(parent, parent.hasPointerEvents());
        m_wrapForward = false;
        m_wrapBackward = false;
        m_drawSelection = false;
        m_selectedIndex = -1;
        m_scrollOffsetY = 0;
        m_contentHeight = 0;
        m_marginTop = 2;
        m_marginBottom = 2;
        m_marginLeft = 2;
        m_marginRight = 2;
        m_usePage = false;
        m_noBgFill = false;
        orientation = aOrientation;
        itemWidth = width;
        itemHeight = height;
        // The parent's colours are copied here.
        m_bgColor = parent.getBackgroundColor();
        m_fgColor = parent.getSelectionColor();
        textColor = parent.getTextColor();
        m_selectedColor = parent.getSelectedTextColor();
        m_borderColor = parent.getBorderColor();
        m_scrollBarThumbColor = parent.getThumbColor();
        m_trackColor = parent.getTrackColor();
        m_font = parent.getFont();

        m_scrollBar.setSize(itemWidth, itemHeight);
        // With no items yet this only sizes the scrollbar, records its length and sets the content
        // height to 0.
        relayout(itemWidth, itemHeight);
    }

    /**
     * Length available for items along the scroll direction: vertical takes the top and bottom
     * margins off the height; horizontal takes the left and right margins and the scrollbar length
     * off the width. Example: vertical, height 100 and margins 2 and 2 give 96.
     */
    public final int getViewHeight() {
        if (orientation == VERTICAL) {
            return itemHeight - m_marginTop - m_marginBottom;
        }
        return itemWidth - m_marginLeft - m_marginRight - m_scrollBar.currentLength();
    }

    /**
     * Breadth across the scroll direction, the counterpart of getViewHeight; in vertical mode the
     * scrollbar column is taken off the width.
     */
    public final int getViewWidth() {
        if (orientation == VERTICAL) {
            return itemWidth - m_marginLeft - m_marginRight - m_scrollBar.currentLength();
        }
        return itemHeight - m_marginTop - m_marginBottom;
    }

    /**
     * Returns the container's Displayable.
     */
    public final Displayable getDisplayable() {
        return getContainer().getDisplayable();
    }

    /**
     * Returns the container's navigator.
     */
    public final DisplayManager getNavigator() {
        return getContainer().getNavigator();
    }

    /**
     * Content length plus the two margins along the scroll direction; getSelectedIndex uses it as
     * the upper bound of a valid selection position.
     */
    public final int getHeight() {
        if (orientation == VERTICAL) {
            return m_contentHeight + m_marginTop + m_marginBottom;
        }
        return m_contentHeight + m_marginLeft + m_marginRight;
    }

    /*
     * Sets the font for rendering of the text.
     */
    public final void setFont(TextFont aFont) {
        m_font = aFont;
        // relayout resizes every item; rows such as TitledRow take their height from their
        // container's font in setSize, so the content length can change.
        relayout(itemWidth, itemHeight);
        getContainer().refresh();
    }

    public final TextFont getFont() {
        return m_font;
    }

    public final TextFont getBoldFont() {
        // A new TextFont on each call, with this panel's face and size but in bold style.
        return new TextFont(m_font.getFace(), Font.STYLE_BOLD, m_font.getSize());
    }

    public final void setAlignment(int aAlignment) {
        m_centerAlignment = aAlignment;
    }

    public final void setFgColor(int color) {
        m_fgColor = color;
    }

    public final void setBgColor(int color) {
        m_bgColor = color;
    }

    public final void setHighlightColor(int color) {
        m_selectedColor = color;
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final int getSelectionColor() {
        return m_fgColor;
    }

    public final int getBackgroundColor() {
        return m_bgColor;
    }

    public final int getSelectedTextColor() {
        return m_selectedColor;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final int getBorderColor() {
        return m_borderColor;
    }

    public final int getThumbColor() {
        return m_scrollBarThumbColor;
    }

    public final int getTrackColor() {
        return m_trackColor;
    }

    public final void setWrapping(boolean wrapping) {
        setWrapModes(wrapping, wrapping);
    }

    public final void setWrapModes(boolean wrapForward, boolean wrapBackward) {
        m_wrapForward = wrapForward;
        m_wrapBackward = wrapBackward;
    }

    /**
     * Enables scrolling by pages instead of by items.
     */
    public final void setPaged(boolean usePage) {
        m_usePage = usePage;
    }

    /**
     * Adjusts the margin around the panel.
     */
    public final void setMargins(int left, int right, int top, int bottom) {
        m_marginLeft = left;
        m_marginRight = right;
        m_marginTop = top;
        m_marginBottom = bottom;

        relayout(itemWidth, itemHeight);
    }

    public boolean hasPointerEvents() {
        return getContainer().hasPointerEvents();
    }

    /**
     * Re-measures every item for a new panel size and restores the selection by item index,
     * because item heights, and with them the selection's pixel position, may change.
     */
    public final void relayout(int _width, int _height) {
        itemWidth = _width;
        itemHeight = _height;
        // Read before the items are resized, because the pixel-to-index mapping uses the old
        // heights.
        int selected = getSelectedIndex();

        m_scrollBar.setSize(itemWidth, itemHeight);
        // Recorded before getViewWidth is called, which subtracts the scrollbar length from the
        // available width.
        cachedScrollSize = m_scrollBar.currentLength();
        int oldHeight = 0;
        int availW = getViewWidth();    // Depends on the current width, height and scrollbar size
        int availH = getViewHeight();
        for (int i = 0; i < m_items.size(); ++i) {
            FormItem mi = (FormItem) m_items.elementAt(i);
            mi.setSize(availW, availH);
            oldHeight += mi.getHeight();
        }
        m_contentHeight = oldHeight;
        // Content that fits entirely needs no scrolling, so the offset returns to the start.
        if (m_contentHeight <= availH) {
            m_scrollOffsetY = 0;
        }
        if (selected >= 0) {
            // Recomputes the pixel position from the new heights; false keeps it from attaching
            // the panel as a screen.
            setSelected(selected, false);
        }
        updateScrollBar();
    }

    /**
     * Resizes the panel; the items are only laid out again when needed.
     */
    public void setSize(int _width, int _height) {
        // For a vertical panel the item heights depend only on the width, so a change of height
        // alone just resizes the scrollbar.
        int oldWidth = itemWidth;
        itemWidth = _width;
        itemHeight = _height;
        m_scrollBar.setSize(itemWidth, itemHeight);
        cachedScrollSize = m_scrollBar.currentLength();
        if (orientation == HORIZONTAL || itemWidth != oldWidth) {
            relayout(_width, _height);  // In a vertical list the elements' heights only change with the width.
        }
        updateScrollBar();
    }

    /**
     * Adjusts the content height after an item changed its height.
     */
    public final void paintItem(FormItem sender, int changeY) {

        // changeY is added as a signed difference: content 200 and changeY -30 give 170, and the
        // result never goes below 0. Nothing is redrawn here.
        m_contentHeight += changeY;
        if (m_contentHeight < 0) {
            m_contentHeight = 0;
        }
    }

    /**
     * Renders the panel.
     */
    public void drawItem(Graphics2 g, boolean highlighted) {
        // A scrollbar whose length changed since the last layout changes the view width, so the
        // items are laid out again before drawing.
        if (cachedScrollSize != m_scrollBar.currentLength()) {
            relayout(itemWidth, itemHeight);
        }

        // The caller's clip and translation are saved so they can be restored after each item
        // narrows them.
        final int tx = g.getClipX();
        final int ty = g.getClipY();
        final int tw = g.getClipWidth();
        final int th = g.getClipHeight();
        final int pcx = g.getTranslateX();
        final int pcy = g.getTranslateY();

        if (!m_noBgFill) {
            g.setColor(m_bgColor);
            g.fillRect(0, 0, itemWidth, itemHeight);
        }

        // From here on, coordinates are relative to the corner inside the left and top margins.
        g.translate(0 + m_marginLeft, 0 + m_marginTop);
        if (!m_usePage) {    // Keep the selected item visible?
            // Check if the selected item is visible.
            int selectedIndex = getSelectedIndex();
            // Same rules as computeTop: an item taller than the view is shown from its start;
            // otherwise the offset moves just far enough to bring the item fully into view.
            if (selectedIndex >= 0) {
                FormItem mi = (FormItem) m_items.elementAt(selectedIndex);
                int elemHeight = mi.getHeight();
                if (elemHeight > getViewHeight()) {
                    m_scrollOffsetY = m_selectedIndex >= 0 ? m_selectedIndex : 0;
                }
                
                // Selected element below visible area?
                else if (m_selectedIndex + elemHeight - m_scrollOffsetY > getViewHeight()) {
                    m_scrollOffsetY = (m_selectedIndex >= 0 ? m_selectedIndex : 0) + elemHeight - getViewHeight();
                } // Selected element above visible area?
                else if (m_selectedIndex < m_scrollOffsetY) {
                    m_scrollOffsetY = m_selectedIndex >= 0 ? m_selectedIndex : 0;
                }
            }
        }
        int yPre = 0;

        int xPre = 0;
        // xPre centres short content when the alignment is 1; for example, view 96 and content 60
        // give an offset of 18 pixels.
        if (m_contentHeight <= getViewHeight() && m_centerAlignment == 1) {
            xPre += (getViewHeight() - m_contentHeight) / 2;
        }

        // lastY is the content position just past the end of the view; the loop stops once an item
        // starts there.
        int lastY = m_scrollOffsetY + getViewHeight();
        int thisY;
        FormItem dr;
        int count = m_items.size();

        for (int i = 0; i < count && yPre < lastY; ++i, yPre += thisY) {
            dr = (FormItem) m_items.elementAt(i);
            thisY = dr.getHeight();

            // Is element visible?
            if (yPre + thisY >= m_scrollOffsetY) {
                // Clip to the part of the item inside the view, starting at max(0, item position
                // on screen) with length min(item height, space up to lastY, view length).
                // Example: offset 0, view 96, item at 80 with height 30 gives start 80 and length
                // 16.
                if (orientation == VERTICAL) {
                    g.setClip(
                            0,
                            yPre - m_scrollOffsetY + xPre > 0 ? yPre - m_scrollOffsetY + xPre : 0,//max(0, yPre - m_scrollOffsetY + xPre)
                            getViewWidth(),
                            //min(thisY, lastY - yPre, getViewHeight())
                            (thisY < lastY - yPre ? thisY : lastY - yPre) < getViewHeight() ? (thisY < lastY - yPre ? thisY : lastY - yPre) : getViewHeight());
                } else {
                    g.setClip(
                            yPre - m_scrollOffsetY + xPre > 0 ? yPre - m_scrollOffsetY + xPre : 0,//max(0, yPre - m_scrollOffsetY + xPre)
                            0,
                            //min(thisY, lastY - yPre, getViewHeight())
                            (thisY < lastY - yPre ? thisY : lastY - yPre) < getViewHeight() ? (thisY < lastY - yPre ? thisY : lastY - yPre) : getViewHeight(),
                            itemHeight);
                }

                // The translation before the item is saved so that anything the item's own
                // drawItem leaves behind is undone.
                int vx = g.getTranslateX();
                int vy = g.getTranslateY();
                if (orientation == VERTICAL) {
                    g.translate(0, yPre - m_scrollOffsetY + xPre);
                } else {
                    g.translate(yPre - m_scrollOffsetY + xPre, 0);
                }
                // An item is highlighted when the selection pixel falls in its span [yPre, yPre +
                // thisY).
                dr.drawItem(g, (highlighted || m_drawSelection) && m_selectedIndex >= yPre && m_selectedIndex < yPre + thisY);
                g.translate(vx - g.getTranslateX(), vy - g.getTranslateY());
            }
        }

        // Back to the caller's origin and clip before the scrollbar is drawn, since it lies
        // outside the margins.
        g.translate(pcx - g.getTranslateX(), pcy - g.getTranslateY());
        g.setClip(tx, ty, tw, th);

        // The scrollbar is drawn in a column at the right edge that is currentLength wide.
        g.translate(itemWidth - m_scrollBar.currentLength(), 0);
        m_scrollBar.drawItem(g, false);
        g.translate(pcx - g.getTranslateX(), pcy - g.getTranslateY());
        if (m_showBorder) {
            g.setColor(m_borderColor);
            g.setStrokeStyle(0);
            g.drawRect(0, 0, itemWidth - 1, itemHeight - 1);
        }
    }

    public final void setAutoScroll(boolean autoScroll) {
        m_autoScroll = autoScroll;
    }

    public final void setShowBorder(boolean showBorder) {
        m_showBorder = showBorder;
    }

    /**
     * Scrolls so that the end of the content is in view.
     */
    public final void scrollToBottom() {
        // Largest useful offset: content 300 and view 96 give 204; content shorter than the view
        // gives 0.
        int bottom = m_contentHeight - getViewHeight();
        m_scrollOffsetY = bottom > 0 ? bottom : 0;
        updateScrollBar();
        getContainer().refresh();
    }

    public final void refresh() {
        getContainer().refresh();
    }

    /**
     * Adds an item to the panel.
     */
    public final int addItem(FormItem mi) {
        // Appending uses the current count as the index, which is also the value returned.
        int newIdx = m_items.size();
        insertItem(newIdx, mi);
        return newIdx;
    }

    /**
     * Inserts an item at the given index.
     */
    public final void insertItem(int idx, FormItem mi) {
        // Captured first, because adding an item can make the scrollbar appear and narrow the
        // view, which is detected below.
        int oldAvailW = getViewWidth();
        // The view follows only when appending at the end, when it is already scrolled off the top
        // and its end reaches the content's end; this is checked before the new height is added.
        // Example: content 300 and view 96: offset 204 follows, offset 100 does not.
        boolean follow = m_autoScroll && idx == m_items.size() && m_scrollOffsetY > 0
                && m_scrollOffsetY >= m_contentHeight - getViewHeight();
        m_items.insertElementAt(mi, idx);

        // The item's current height is added as it is; items are resized to the view only if
        // relayout runs.
        m_contentHeight += mi.getHeight();
        updateScrollBar();
        if (getViewWidth() != oldAvailW) {
            relayout(itemWidth, itemHeight);
        }
        if (follow) {
            scrollToBottom();
        }

        getContainer().refresh();
    }

    /**
     * Removes an item from the panel.
     */
    public final void removeItem(int id) {
        int oldAvailW = getViewWidth();
        FormItem mi = (FormItem) m_items.elementAt(id);

        m_contentHeight -= mi.getHeight();
        m_items.removeElementAt(id);

        updateScrollBar();
        // Same check as in insertItem: removing an item can hide the scrollbar and widen the view.
        if (getViewWidth() != oldAvailW) {
            relayout(itemWidth, itemHeight);
        }

        getContainer().refresh();
    }

    /**
     * Removes all items in the panel.
     */
    public final void clearItems() {
        m_items.removeAllElements();
        m_selectedIndex = -1;
        m_scrollOffsetY = 0;
        m_contentHeight = 0;
        updateScrollBar();
        getContainer().refresh();
    }

    /**
     * Returns the item with the given index, or null.
     */
    public final FormItem getItem(int id) {
        FormItem res = null;
        if (id >= 0 && id < m_items.size()) {
            res = (FormItem) m_items.elementAt(id);
        }
        return res;
    }

    public final int getItemCount() {
        return m_items.size();
    }

    /**
     * Selecting through this path also attaches the panel as the active screen.
     */
    public final void selectItem(int id) {
        setSelected(id, true);
    }

    /**
     * Selects the item with the given index.
     */
    public final void setSelected(int id, boolean doSelect) {
        // An index past the end picks the last item; on an empty list this gives -1, which clears
        // the selection.
        if (id >= m_items.size()) {
            id = m_items.size() - 1;
        }
        if (id < 0) {
            m_selectedIndex = -1;
            m_scrollOffsetY = 0;
        } else {
            int spage = 0;
            // The selection pixel is the start of item id, the sum of the heights before it:
            // heights 10, 20 and 15 with id 2 give 30.
            for (int i = 0; i <= id - 1; ++i) {
                FormItem mi = (FormItem) m_items.elementAt(i);
                spage += mi.getHeight();
            }
            m_selectedIndex = spage;
            // computeTop needs the new selection position, so it runs after it is stored.
            m_scrollOffsetY = computeTop(id);
        }
        updateScrollBar();
        if (doSelect) {
            attachScreen(this);
        }
        getContainer().refresh();
    }

    /**
     * Retrieves the selected item's index.
     */
    public final int getSelectedIndex() {
        // Walks the items, keeping the last one whose start is at or before the selection pixel.
        // Example: heights 10, 20 and 15 with position 25 pass starts 0 and 10, then stop at 30,
        // giving item 1. Returns -1 when there is no selection.
        int selected = -1;
        if (m_selectedIndex >= 0 && m_selectedIndex < getHeight()) {
            int px = 0;
            for (int i = 0; i < m_items.size(); ++i) {
                if (px <= m_selectedIndex) {
                    FormItem mi = (FormItem) m_items.elementAt(i);
                    px += mi.getHeight();
                    selected = i;
                } else {
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Computes the scroll offset that keeps the selection visible.
     * 
     * @param id The index of the selected item
     */
    public final int computeTop(int id) {
        // Uses m_selectedIndex as the item's start, so the selection pixel must already be at that
        // item. Example: view 96, an item at 150 with height 20 and offset 0: 150 + 20 - 0 exceeds
        // 96, so the offset becomes 74. An index out of range keeps the current offset.
        if (id >= 0 && id < m_items.size()) {
            FormItem dr = (FormItem) m_items.elementAt(id);
            int drH = dr.getHeight();
            if (drH > getViewHeight()) {
                return m_selectedIndex >= 0 ? m_selectedIndex : 0;
            } // Selected element below visible area?
            else if (m_selectedIndex + drH - m_scrollOffsetY > getViewHeight()) {
                return (m_selectedIndex >= 0 ? m_selectedIndex : 0) + drH - getViewHeight();
            } // Selected element above visible area?
            else if (m_selectedIndex < m_scrollOffsetY) {
                return m_selectedIndex >= 0 ? m_selectedIndex : 0;
            }
        }
        return m_scrollOffsetY;
    }

    /**
     * Moves the selection one element forward in the list.
     */
    public final void moveUp() {
        // Despite its name this steps forward to the next item, because clampUp raises the
        // selection pixel; the panel is attached as the screen only when the position changed.
        int oldSelected = m_selectedIndex;
        clampUp();
        m_scrollOffsetY = computeTop(getSelectedIndex());
        updateScrollBar();
        if (oldSelected != m_selectedIndex) {
            attachScreen(this);
        }
    }

    /**
     * Moves the selection one element backwards in the list.
     */
    public final void moveDown() {
        // Steps back through clampDown; nothing is attached when the selection stays put, as at
        // the first item without backward wrapping.
        int oldSelected = m_selectedIndex;
        clampDown();
        m_scrollOffsetY = computeTop(getSelectedIndex());
        updateScrollBar();
        if (oldSelected != m_selectedIndex) {
            attachScreen(this);
        }
    }

    /**
     * Advances the selection position to the next item, or by part of a page within a tall item.
     */
    protected final void clampUp() {
        if (m_selectedIndex >= 0 && m_selectedIndex < m_contentHeight) {
            // Find the end of the selected item
            int totalH = 0;
            int i;
            for (i = 0; totalH <= m_selectedIndex && i < m_items.size(); ++i) {
                FormItem rev = (FormItem) m_items.elementAt(i);
                totalH += rev.getHeight();
            }
            int outRow = totalH;
            // If the rest of the current item fits in the view, jump to the next item's start;
            // otherwise step 4/5 of a view through the tall item. Example: view 100 and an item
            // from 0 to 300 step from 0 to 80, 160 and 240, then to 300 once only 60 remain.
            if (outRow - m_selectedIndex <= getViewHeight()) {
                if (outRow < m_contentHeight) {
                    m_selectedIndex = outRow;
                } else if (m_wrapForward) {
                    m_selectedIndex = 0;
                }
            } else {
                m_selectedIndex += getViewHeight() * 4 / 5;
            }
        } else if (m_selectedIndex >= m_contentHeight) {
            m_selectedIndex = m_contentHeight - 1;
        } else if (m_selectedIndex < 0) {
            m_selectedIndex = 0;
        }
    }

    /**
     * Moves the selection position back to the previous item, or by part of a page within a tall item.
     */
    protected final void clampDown() {
        // With backward wrapping, a position at the start or no selection moves to the last
        // content pixel, so the rest of the method treats it as inside the last item.
        if (m_wrapBackward && m_selectedIndex <= 0) {
            m_selectedIndex = m_contentHeight - 1;
        }
        if (m_selectedIndex >= 0 && m_selectedIndex < m_contentHeight) {
            int inRow = 0;
            int outRow = 0;
            int inner = 0;
            int i;
            // The loop leaves outRow at the start of the item holding the position and inRow at
            // the start of the item before it. Example: heights 10, 20 and 15 with position 35
            // give inRow 10 and outRow 30.
            for (i = 0; inner <= m_selectedIndex && i < m_items.size(); ++i) {
                if (outRow < inner) {
                    inRow = outRow;
                    outRow = inner;
                }
                FormItem rev = (FormItem) m_items.elementAt(i);
                inner += rev.getHeight();
            }
            // Inside an item, the position first goes back to that item's start, or 4/5 of a view
            // back if far from it; at a start it moves to the previous item's start, or 4/5 of a
            // view into a previous item taller than the view. Example: position 35 goes to 30,
            // then to 10.
            if (m_selectedIndex > outRow) {
                if (m_selectedIndex - outRow <= getViewHeight()) {
                    m_selectedIndex = outRow;
                } else {
                    m_selectedIndex -= getViewHeight() * 4 / 5;
                }
            } else if (outRow - inRow <= getViewHeight()) {
                m_selectedIndex = inRow;
            } else {
                m_selectedIndex -= getViewHeight() * 4 / 5;
            }
        } else if (m_selectedIndex >= m_contentHeight) {
            m_selectedIndex = m_contentHeight - 1;
        } else if (m_selectedIndex < 0) {
            m_selectedIndex = 0;
        }
    }

    /**
     * Jumps one page further.
     */
    public final void pageDown() {
        int totalH = 0;
        for (int i = 0; i < m_items.size(); ++i) {
            FormItem item = (FormItem) m_items.elementAt(i);
            totalH += item.getHeight();
        }

        int oldSelected = m_selectedIndex;
        // The selection moves 4/5 of a view forward and the view scrolls so that it sits at the
        // top. Near the end, the selection goes to the last content pixel and the offset to that
        // pixel minus the view. Example: view 100 and content 500: position 0 goes to 80 with
        // offset 80; position 400 goes to 499 with offset 399.
        m_selectedIndex += getViewHeight() * 4 / 5;
        if (m_selectedIndex > m_contentHeight - getViewHeight()) {
            m_selectedIndex = m_contentHeight - 1;
            if (m_selectedIndex - getViewHeight() > 0) {
                m_scrollOffsetY = m_selectedIndex - getViewHeight();
            } else {
                m_scrollOffsetY = 0;
            }
        } else {
            m_scrollOffsetY = m_selectedIndex;
        }

        updateScrollBar();

        if (oldSelected != m_selectedIndex) {
            attachScreen(this);
        }
    }

    /**
     * Jumps one page back.
     */
    public final void pageUp() {
        int oldSelected = m_selectedIndex;
        // Steps 4/5 of a view back and puts the selection at the top of the view; at or before the
        // start, both go to 0. Example: view 100 and position 150 give 70.
        m_selectedIndex -= getViewHeight() * 4 / 5;
        if (m_selectedIndex > 0) {
            m_scrollOffsetY = m_selectedIndex;
        } else {
            m_selectedIndex = 0;
            m_scrollOffsetY = 0;
        }

        updateScrollBar();
        if (oldSelected != m_selectedIndex) {
            attachScreen(this);
        }
    }

    /**
     * Updates the scrollbar's thumb to the current scroll position.
     */
    public final void updateScrollBar() {
        // Only vertical panels feed the scrollbar; a horizontal panel leaves the thumb as it was.
        if (orientation == VERTICAL) {
            m_scrollBar.updateThumb(m_contentHeight, m_scrollOffsetY, getViewHeight());
        }
    }

    /**
     * Result passing on.
     * 
     * @param aResult The result value
     */
    public final void onResult(int aResult) {
        getContainer().onResult(aResult);
    }

    /**
     * Callers pass 9, 10 or 11 for press, drag and release. In horizontal mode they swap the
     * coordinates, so mouseX always runs across the scroll direction and mouseY along it, which is
     * why the bounds check compares them with swapped sizes.
     */
    protected void handleAction(int action, int mouseX, int mouseY) {
        if (orientation == VERTICAL && mouseX >= 0 && mouseX < itemWidth && mouseY >= 0 && mouseY < itemHeight
                || orientation == HORIZONTAL && mouseY >= 0 && mouseY < itemWidth && mouseX >= 0 && mouseX < itemHeight) {
            int offX;   // Margin before the items across the scroll direction
            int offY;   // Margin before the items along the scroll direction
            if (orientation == VERTICAL) {
                offX = m_marginLeft;
                offY = m_marginTop;
            } else {
                offX = m_marginTop;
                offY = m_marginLeft;
            }

            // Recorded before the scrollbar sees the event, so a thumb move can be detected
            // afterwards by comparing offsets.
            int thumbOffsetBefore = m_scrollBar.toOffset(m_contentHeight);

            if (action == 9) {
                // The scrollbar gets x relative to its own column at the right edge.
                m_scrollBar.onPress(mouseX - (itemWidth - m_scrollBar.currentLength()), mouseY);
            } else if (action == 10) {
                m_scrollBar.onDrag(mouseX - (itemWidth - m_scrollBar.currentLength()), mouseY);
            } else if (action == 11) {
                m_scrollBar.onRelease(mouseX - (itemWidth - m_scrollBar.currentLength()), mouseY);
            }

            int outRow = 0;
            // Same centring offset as in drawItem, so pointer positions match the drawn items.
            if (m_contentHeight <= getViewHeight() && m_centerAlignment == 1) {
                outRow = (getViewHeight() - m_contentHeight) / 2;
            }
            // Pointer position in view coordinates with the margin and centring removed; adding
            // m_scrollOffsetY turns it into a content position.
            int contentMouseY = mouseY - offY - outRow;

            // Pass the event on to the visible items.
            int lastY = m_scrollOffsetY + getViewHeight();
            int itemY = 0;
            int itemH;
            // Every item overlapping the view gets the event in its own coordinates, and each item
            // checks whether the point lies inside it, as TitledRow.onPress does.
            for (int i = 0; i < m_items.size() && itemY <= lastY; itemY += itemH, ++i) {
                FormItem rev = (FormItem) m_items.elementAt(i);
                itemH = rev.getHeight();

                // Would the item be visible?
                if (itemY + itemH >= m_scrollOffsetY) {
                    if (action == 9) {
                        rev.onPress(mouseX - (offX + 1), m_scrollOffsetY + contentMouseY - itemY);
                    } else if (action == 10) {
                        rev.onDrag(mouseX - (offX + 1), m_scrollOffsetY + contentMouseY - itemY);
                    } else if (action == 11) {
                        rev.onRelease(mouseX - (offX + 1), m_scrollOffsetY + contentMouseY - itemY);
                    }
                }
            }
            if (action == 9 || action == 10) {
                // Pointer on the scrollbar?
                if (mouseX >= itemWidth - m_scrollBar.currentLength()) {
                    // Only alter the selection if the scrollbar moved
                    int thumbOffsetAfter = m_scrollBar.toOffset(m_contentHeight);

                    // A thumb moved to a content offset puts the selection there, and clampUp
                    // followed by clampDown moves it to an item start. Example: heights 10, 20 and
                    // 15 with offset 15: clampUp gives 30 and clampDown gives 10.
                    if (thumbOffsetBefore != thumbOffsetAfter) {
                        int selectedIndexOld = m_selectedIndex;
                        m_selectedIndex = thumbOffsetAfter;
                        clampUp();
                        clampDown();
                        m_scrollOffsetY = computeTop(getSelectedIndex());
                        if (selectedIndexOld != m_selectedIndex) {
                            attachScreen(this);
                        }
                    }
                } else if (mouseX >= offX + 1 && mouseX < offX + 1 + getViewWidth() && mouseY >= offY + 1 && mouseY < offY + 1 + getViewHeight() && mouseY < m_contentHeight - m_scrollOffsetY) {
                    int selectedIndexOld = m_selectedIndex;
                    m_selectedIndex = m_scrollOffsetY + contentMouseY;
                    clampUp();
                    clampDown();
                    m_scrollOffsetY = computeTop(getSelectedIndex());
                    updateScrollBar();
                    if (selectedIndexOld != m_selectedIndex) {
                        attachScreen(this);
                    }
                }
            }
        }
    }

    /**
     * Callback: Pointing device is pressed.
     */
    public void onPress(int x, int y) {
        if (orientation == VERTICAL) {
            handleAction(9, x, y);
        } else {
            handleAction(9, y, x);
        }
    }

    /**
     * Callback: Pointer was moved (button is pressed).
     */
    public void onDrag(int x, int y) {
        if (orientation == VERTICAL) {
            handleAction(10, x, y);
        } else {
            handleAction(10, y, x);
        }
    }

    /**
     * Callback: Pointer button is released.
     */
    public void onRelease(int x, int y) {
        if (orientation == VERTICAL) {
            handleAction(11, x, y);
        } else {
            handleAction(11, y, x);
        }
    }

    /**
     * Passes the key to the highlighted element.
     */
    public final void dispatchToItem(int evtType, int keyCode) {
        // Event type 6 is passed on as a key press and 7 as a key repeat, matching the values that
        // handleKey and onKeyRepeat use; other types are dropped. Nothing happens without a
        // selection.
        int selectedIndex = getSelectedIndex();

        if (selectedIndex >= 0) {
            FormItem rev = (FormItem) m_items.elementAt(selectedIndex);
            if (evtType == 6) {
                rev.handleKey(keyCode);
            } else if (evtType == 7) {
                rev.onKeyRepeat(keyCode);
            }
        }
    }

    public void handleKey(int keyCode) {
        // Two codes per orientation move the selection, forward with moveUp or pageDown and back
        // with moveDown or pageUp depending on paging; every other code goes to the selected item.
        if (orientation == VERTICAL && keyCode == 6) {
            if (m_usePage) {
                pageDown();
            } else {
                moveUp();
            }
        } else if (orientation == VERTICAL && keyCode == 1) {
            if (m_usePage) {
                pageUp();
            } else {
                moveDown();
            }
        } else if (orientation == HORIZONTAL && keyCode == 5) {
            if (m_usePage) {
                pageDown();
            } else {
                moveUp();
            }
        } else if (orientation == HORIZONTAL && keyCode == 2) {
            if (m_usePage) {
                pageUp();
            } else {
                moveDown();
            }
        } else {
            dispatchToItem(6, keyCode);
        }
    }

    public void onKeyRepeat(int keyCode) {
        // Held keys move the selection with the same mapping as handleKey; other codes reach the
        // item as repeats.
        if (orientation == VERTICAL && keyCode == 6) {
            if (m_usePage) {
                pageDown();
            } else {
                moveUp();
            }
        } else if (orientation == VERTICAL && keyCode == 1) {
            if (m_usePage) {
                pageUp();
            } else {
                moveDown();
            }
        } else if (orientation == HORIZONTAL && keyCode == 5) {
            if (m_usePage) {
                pageDown();
            } else {
                moveUp();
            }
        } else if (orientation == HORIZONTAL && keyCode == 2) {
            if (m_usePage) {
                pageUp();
            } else {
                moveDown();
            }
        } else {
            dispatchToItem(7, keyCode);
        }
    }

    public final void attachScreen(GameScreen aScreen) {
        // Pass the screen up to the container.
        getContainer().attachScreen(aScreen);
    }

    /**
     * Returns true if and only if event-triggering keys are handled.
     */
    public boolean isActionKey(int key) {
        boolean returnValue = false;

        // The panel claims key 14 in addition to the keys the base class accepts.
        if (14 == key) {
            returnValue = true;
        } else {
            returnValue = super.isActionKey(key);
        }
        return returnValue;
    }

    public final int getScrollOffset() {
        return m_scrollOffsetY;
    }

    public final int getScrollBarWidth() {
        return m_scrollBar.getThickness();
    }

    public final void setForceHighlight(boolean forceDraw) {
        m_drawSelection = forceDraw;
    }

    public final void setScrollBarVisible(boolean aMakeVisible) {
        // If the scrollbar's currentLength changes as a result, the next drawItem runs relayout.
        m_scrollBar.expanded = aMakeVisible;
    }
}
