/*
 * Draws one selectable row of a form: a background, wrapped styled text from a TextLayout, and
 * optional icons at the left and right edges. setSize does the layout work. It takes the given
 * width, subtracts icon widths, gaps and margins, wraps the text to what remains and stores the
 * resulting row height, which getHeight reports. A field that affects width has no effect on
 * wrapping until setSize runs again. drawItem reads that stored layout on each paint and records
 * whether it was drawn focused, and onPress requires that before it fires an action.
 */
package bridano;

class ListItem extends FormItem {
    public TextLayout text;
    /**
     * Set by each drawItem call to its focused argument; onPress ignores presses unless it is
     * true.
     */
    protected boolean highlighted = false;
    /**
     * Passed to the gradient fill that is used when the row is shorter than the item.
     */
    protected int offset = 0;
    protected SafeImage leftIcon;
    protected SafeImage rightIcon;
    protected boolean multiLine;
    protected boolean fullWidth;
    /**
     * Content height plus twice padding, computed in setSize; getHeight returns this rather than
     * itemHeight.
     */
    protected int rowHeight;
    protected boolean disabled = false;
    /**
     * When true, setSize resizes every run's font to the container's font size before wrapping.
     */
    protected boolean autoSize = true;
    /**
     * Space above and below the content; also the y where text starts and, when verticalAlign is
     * not 0, the y where icons are placed.
     */
    protected int padding = 0;
    protected int iconMargin = 0;
    protected int iconGap = 2;
    protected int extraSpace = 0;
    protected int extraWidth = 0;
    /**
     * 0 centres icons vertically in the row; any other value places them at the padding line.
     */
    protected int verticalAlign = 0;
    /**
     * 1 centres the left icon horizontally, but only when there is no right icon.
     */
    protected int centerMode = 0;
    /**
     * 0 is left after the left icon, 1 is centred on the row, 2 is right against the margin; any
     * other value behaves as 0.
     */
    protected int alignment = 0;
    /**
     * 1 centres the text block vertically inside the padded row.
     */
    protected int textAlign = 0;
    /**
     * Holds a height, not a width: the wrapped text height in multi-line mode, otherwise the
     * tallest run's height.
     */
    protected int textWidth = 0;

    /**
     * The shorter constructors pass no right icon and fullWidth true.
     */
    public ListItem(GameScreen gameScreen, TextLayout text, SafeImage image, boolean isMultiLine) {
        this(gameScreen, text, image, isMultiLine, (SafeImage)null, true);
    }

    public ListItem(GameScreen gameScreen, TextLayout text, SafeImage image, boolean isMultiLine, SafeImage icon) {
        this(gameScreen, text, image, isMultiLine, icon, true);
    }

    /**
     * Icons and flags are assigned before setSize because it reads them; setSize then wraps the
     * text and sets rowHeight from the inherited current size before the first paint.
     */
    public ListItem(GameScreen gameScreen, TextLayout text, SafeImage image, boolean isMultiLine, SafeImage icon, boolean isFullWidth) {
        super(gameScreen);
        this.text = text;
        this.leftIcon = image;
        this.rightIcon = icon;
        this.multiLine = isMultiLine;
        this.fullWidth = isFullWidth;
        this.setSize(this.itemWidth, this.itemHeight);
    }

    public int getHeight() {
        return this.rowHeight;
    }

    public final String getText() {
        return this.text.getText();
    }

    public void drawItem(Graphics2 graphics, boolean focused) {
        int bgColor;
        int fontHeight;
        this.highlighted = focused;
        // A disabled item paints no background, but its text and icons are still drawn.
        if (!this.disabled) {
            if (focused) {
                // focused is always true in this branch, so the colour always comes from
                // getSelectionColor.
                fontHeight = focused ? this.getContainer().getSelectionColor() : this.getContainer().getBackgroundColor();
                // A row shorter than the item gets a gradient fill using offset; otherwise it gets
                // a solid fill.
                if (this.rowHeight < this.itemHeight) {
                    Drawing.fillGradient(graphics, 0, 0, this.itemWidth, this.rowHeight, fontHeight, 60, this.offset);
                } else {
                    graphics.setColor(fontHeight);
                    graphics.fillRect(0, 0, this.itemWidth, this.rowHeight);
                }
            } else {
                bgColor = focused ? this.getContainer().getSelectionColor() : this.getContainer().getBackgroundColor();
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, this.itemWidth, this.rowHeight);
            }
        }
        // From here bgColor holds the top y of the current line, starting below the top padding,
        // and fontHeight holds the extra vertical offset for centred text.
        bgColor = this.padding;
        fontHeight = 0;
        if (this.textAlign == 1) {
            // Example: rowHeight 20, padding 2 and text height 12 give (20 - 4 - 12) / 2 = 2; text
            // taller than the space gets no offset.
            fontHeight = this.textWidth < this.rowHeight - 2 * this.padding ? (this.rowHeight - 2 * this.padding - this.textWidth) / 2 : 0;
        }
        // Left-aligned text starts after the left icon and its gap.
        int xShift = this.leftIcon != null ? this.leftIcon.getWidth() + this.iconGap : 0;
        int clipTop = graphics.getClipY();
        int clipBottom = graphics.getClipY() + graphics.getClipHeight();
        int lineIndex = 0;
        // Without multiLine only the first wrapped line is drawn.
        while (lineIndex < this.text.getLineCount() && (this.multiLine || lineIndex < 1)) {
            // A line starting at or below the clip bottom ends the loop, and lines wholly above
            // the clip are skipped while y still advances, so only visible lines are painted.
            if (bgColor >= clipBottom) break;
            int gaps;
            ItemList itemList = this.text.getLine(lineIndex);
            int lineHeight = TextLayout.getLineHeight(itemList);
            if (bgColor + lineHeight >= clipTop) {
                int ascent = TextLayout.getLineAscent(itemList);
                int xPos = 0;
                int anchor = 0;
                if (this.alignment == 1) {
                    anchor = 1;
                    xPos = this.itemWidth / 2;
                } else if (this.alignment == 2) {
                    anchor = 8;
                    xPos = this.itemWidth - this.iconMargin;
                } else {
                    anchor = 4;
                    xPos = this.iconMargin + xShift + this.extraSpace;
                }
                int startX = xPos;
                gaps = 0;
                while (gaps < itemList.size()) {
                    TextRun textRun = (TextRun)itemList.elementAt(gaps);
                    if (!textRun.isIcon()) {
                        graphics.setFont(textRun.font);
                        // Focused runs are drawn in fgColor and unfocused ones in bgColor;
                        // setColor makes both the same, so the text then looks alike either way.
                        if (focused) {
                            graphics.setColor(textRun.fgColor);
                            graphics.drawSubstring(this.text.getText(), textRun.start, textRun.length, startX, bgColor + fontHeight + ascent, anchor | 0x40);
                        } else {
                            graphics.setColor(textRun.bgColor);
                            graphics.drawSubstring(this.text.getText(), textRun.start, textRun.length, startX, bgColor + fontHeight + ascent, anchor | 0x40);
                        }
                    } else {
                        // Icons are placed at the vertical middle of the line rather than on the
                        // text baseline.
                        graphics.drawImage(textRun.icon, startX, bgColor + lineHeight / 2, anchor | 2);
                    }
                    // Right-aligned lines step leftward, so each later run sits to the left of the
                    // previous one.
                    startX = this.alignment == 2 ? startX - this.text.getRunWidth(textRun) : startX + this.text.getRunWidth(textRun);
                    ++gaps;
                }
            }
            bgColor += lineHeight;
            ++lineIndex;
        }
        // After the text, fontHeight is reused as the icon anchor and iconAnchor as the icons' y.
        int iconAnchor = 0;
        fontHeight = 0;
        if (this.verticalAlign == 0) {
            fontHeight = 2;
            iconAnchor = this.rowHeight / 2;
        } else {
            fontHeight = 16;
            iconAnchor = this.padding;
        }
        int xPos = 0;
        int anchorValue = fontHeight;
        // The left icon is centred only when centerMode is 1 and there is no right icon; otherwise
        // it sits at iconMargin.
        if (this.centerMode == 1 && this.rightIcon == null) {
            xPos = this.itemWidth / 2;
            anchorValue |= 1;
        } else {
            xPos = this.iconMargin;
            anchorValue |= 4;
        }
        if (this.leftIcon != null) {
            graphics.drawImage(this.leftIcon, xPos, iconAnchor, anchorValue);
        }
        if (this.rightIcon != null) {
            // The x is chosen so that the right icon ends iconMargin before the item's right edge.
            graphics.drawImage(this.rightIcon, this.itemWidth - this.iconMargin - this.rightIcon.getWidth(), iconAnchor, anchorValue);
        }
    }

    public void setSize(int width, int height) {
        // Text width is what remains after both icons with their gaps, the margin on both sides,
        // extraSpace and extraWidth; for example width 240 with a 16-pixel left icon, iconGap 2
        // and the rest 0 leaves 222.
        int maxWidth = width - (this.leftIcon != null ? this.leftIcon.getWidth() + this.iconGap : 0) - (this.rightIcon != null ? this.rightIcon.getWidth() + this.iconGap : 0) - 2 * this.iconMargin - this.extraSpace - this.extraWidth;
        this.itemWidth = width;
        this.itemHeight = height;
        if (this.autoSize) {
            // The container font size is applied before wrapping so that widths are measured in
            // the final font.
            int fontSize = this.getContainer().getFont().getSize();
            this.text.setFontStyle(fontSize);
        }
        this.text.wrapLines(maxWidth, this.fullWidth);
        // Read after wrapLines so that getHeight sums the new lines.
        this.textWidth = this.multiLine ? this.text.getHeight() : this.text.getRunHeight();
        int iconHeight = this.leftIcon != null ? this.leftIcon.getHeight() : 0;
        int rightIconHeight = this.rightIcon != null ? this.rightIcon.getHeight() : 0;
        // Takes the larger of the text height and the taller icon; for example text 14, left icon
        // 16 and no right icon give 16, and padding 2 then makes rowHeight 20.
        int contentHeight = this.textWidth > (iconHeight > rightIconHeight ? (this.leftIcon != null ? this.leftIcon.getHeight() : 0) : (this.rightIcon != null ? this.rightIcon.getHeight() : 0)) ? this.textWidth : ((this.leftIcon != null ? this.leftIcon.getHeight() : 0) > (this.rightIcon != null ? this.rightIcon.getHeight() : 0) ? (this.leftIcon != null ? this.leftIcon.getHeight() : 0) : (this.rightIcon != null ? this.rightIcon.getHeight() : 0));
        this.rowHeight = contentHeight + 2 * this.padding;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Uses one value for both colours, so focused and unfocused text look the same.
     */
    public void setColor(int fgColor) {
        this.setColors(fgColor, fgColor);
    }

    public final void setColors(int fgColor, int bgColor) {
        this.text.setColors(fgColor, bgColor);
    }

    /**
     * Key code 2 is accepted in addition to whatever the parent accepts.
     */
    public boolean isActionKey(int keyCode) {
        if (2 == keyCode) {
            return true;
        }
        return super.isActionKey(keyCode);
    }

    public final void setDisabled(boolean isDisabled) {
        this.disabled = isDisabled;
    }

    /**
     * Coordinates are relative to the item. selectedX and selectedY stay -1 unless the press lands
     * inside itemWidth by rowHeight and the item was last drawn focused; for example (10, 25) on a
     * 20-high row is rejected and fires nothing.
     */
    public void onPress(int x, int y) {
        this.selectedX = -1;
        this.selectedY = -1;
        if (x >= 0 && x < this.itemWidth && y >= 0 && y < this.getHeight() && this.highlighted) {
            this.selectedX = x;
            this.selectedY = y;
            this.fireAction(9);
        }
    }

    public final void setOffset(int newOffset) {
        this.offset = newOffset;
    }
}
