/*
 * A soft-key bar drawn over a gradient, with a label at the left and at the right and an optional
 * icon in the middle. A side is drawn and can be hit only while an action is mapped to its
 * location: 2 for left, 3 for right. setSize measures each label against the room left beside the
 * centre button and truncates it; setIcon, setStyle and setValue each call setSize again. Pointer
 * handlers track which side is held, and a release fires the action of the side under the pointer.
 * Keys -6 and -7 fire the left and right actions directly.
 */
package bridano;

final class SoftKey extends FormItem {
    /**
     * These holders supply the label texts; setValue replaces them, and setSize reads their
     * labels.
     */
    protected ValueHolder leftValue = new ValueHolder();
    protected ValueHolder rightValue = new ValueHolder();
    
    protected int accentColor;
    protected int baseColor;
    protected int focusColor;
    protected TextFont style;
    
    protected SafeImage icon = null; 
    /**
     * These are the pixel widths reserved for each label. setSize computes them, and drawing and
     * partAt both use them.
     */
    protected int leftOffset = 0;   
    protected int rightOffset = 0;  
    protected String leftLabel;     
    protected String rightLabel;    
    
    /**
     * pressedPart is the side shown as pressed: 0 for none, 1 for left, 2 for right. focusedPart
     * is the side the touch started on, and onDrag compares against it.
     */
    protected int pressedPart = 0;  
    protected int focusedPart = 0;  
    
    public SoftKey(GameScreen container) {
        this(container, container.getBoldFont());
    }
    
    private SoftKey(GameScreen container, TextFont theStyle) {
        super(container);
        this.style = theStyle;
        // The selection colour fills the gradient. The selected-text colour draws idle labels, and
        // the text colour draws the pressed one.
        this.accentColor = container.getSelectionColor();  
        this.baseColor = container.getSelectedTextColor();  
        this.focusColor = container.getTextColor();
    }
    
    public final void drawItem(Graphics2 g, boolean selected) {
        Drawing.fillGradient(g, 0, 0, itemWidth, this.getHeight(), accentColor, 60);
        g.setFont(style);
        g.setStrokeStyle(0);
        int top = 0;
        if (Settings.smoothFonts) {
            top += TextFont.computeLeading(style.getHeight(), style.getBaseline());
        }
        if (style.getHeight() < this.getHeight()) {
            // This centres the text vertically; for example, a 20 px bar with a 14 px font adds 3.
            top += (this.getHeight() - style.getHeight()) / 2;  
        }
        if (this.getAction(2) != 0) {
            if (this.pressedPart == 1) {
                // A pressed left key gets darker lines along its left and top edges, spanning
                // leftOffset + 4 px, which is the hit width partAt uses.
                g.setColor(StringUtil.adjustBrightness(accentColor, -96));
                g.drawLine(0, 0, 0, this.getHeight());
                g.drawLine(0, 0, leftOffset + 2 + 2 - 1, 0);
            }
            g.setColor(this.pressedPart == 1 ? focusColor : baseColor);
            g.drawString(
                    leftLabel, 
                    2, 
                    top, 
                    20
            );
        }
        if (this.getAction(3) != 0) {
            if (this.pressedPart == 2) {
                g.setColor(StringUtil.adjustBrightness(accentColor, -96));
                // The right highlight starts at itemWidth - rightOffset - 4, which is the same
                // boundary partAt uses for the right side.
                g.drawLine(itemWidth - 2 - rightOffset - 2,
                        0, 
                        itemWidth - 2 - rightOffset - 2,
                        this.getHeight() 
                            );
                g.drawLine(itemWidth - 2 - rightOffset - 2,
                        0, 
                        itemWidth - 1 - 1,
                        0 
                            );
            }
            g.setColor(this.pressedPart == 2 ? focusColor : baseColor);
            g.drawString(
                    rightLabel, 
                    itemWidth - 2 - rightOffset, 
                    top, 
                    20
            );
        }
        if (icon != null) {
            // The icon is placed at the middle of the bar.
            g.drawImage(
                    icon,
                    itemWidth / 2,
                    this.getHeight() / 2,
                    3
            );
        }
    }
    
    public final int getHeight() {
        int max = 0;
        max = (style.getHeight() > (icon != null ? icon.getHeight() : 0)) 
            ? style.getHeight() : (icon != null ? icon.getHeight() : 0);
        // The height is the larger of the font and icon heights, but at least 16; for example, a
        // 12 px font with no icon gives 16. itemHeight does not affect it.
        return (max > 16) ? max : 16;
    }
    
    public final void setSize(int w, int h) {
        itemWidth = w;
        itemHeight = h;
        int iconWidth = 0; 
        if (icon != null) {
            iconWidth = icon.getWidth();
        }
        // Each offset is the smaller of the label width and half of the width left after the
        // centre area, which is the larger of buttonSize and the icon width. For example, at
        // 240x40, buttonSize is 54, so (240 - 54) / 2 = 93; a 120 px label gets 93 and a 50 px
        // label gets 50.
        leftOffset = ((itemWidth - (buttonSize() > iconWidth ? buttonSize() : iconWidth)) / 2 <  
            (style.stringWidth(leftValue.getLabel())) 
            ? (itemWidth - (buttonSize() > iconWidth ? buttonSize() : iconWidth)) / 2 : style.stringWidth(leftValue.getLabel()));
        rightOffset = ((itemWidth - (buttonSize() > iconWidth ? buttonSize() : iconWidth)) / 2 <  
            (style.stringWidth(rightValue.getLabel())) 
            ? (itemWidth - (buttonSize() > iconWidth ? buttonSize() : iconWidth)) / 2 : style.stringWidth(rightValue.getLabel()));
        // Labels are cut to their offsets here, so they are stale until setSize runs after a
        // label, style or icon change.
        leftLabel = StringUtil.truncateToWidth(leftValue.getLabel(), style, leftOffset);
        rightLabel = StringUtil.truncateToWidth(rightValue.getLabel(), style, rightOffset);
    }
    
    public final void onPress(int px, int py) {
        if (px < 0 || px >= itemWidth
                || py < 0 || py >= this.getHeight()) {
            // A press outside the bar clears both parts, so the release that follows fires no side
            // action.
            this.pressedPart = 0;
            this.focusedPart = this.pressedPart;
            return;
        }
        // focusedPart remembers the side first touched, so a drag can tell whether the pointer is
        // still over it.
        this.pressedPart = this.partAt(px);
        this.focusedPart = this.pressedPart;
        this.fireAction(9);
    }
    
    public final void onRelease(int px, int py) {
        if (px < 0 || px >= itemWidth
                || py < 0 || py >= this.getHeight()) {
        }
        else {
            // A release outside the bar fires nothing, but the state is still cleared below.
            this.fireAction(11);
            if (this.pressedPart > 0) {
                // The side is read again at the release point; if pressedPart is still above 0,
                // the action fires for the side under the pointer at release.
                this.pressedPart = this.partAt(px);
                if (this.pressedPart == 1) {
                    this.fireAction(2);  
                }
                else if (this.pressedPart == 2) {
                    this.fireAction(3);  
                }
            }
        }
        this.pressedPart = 0;
        this.focusedPart = this.pressedPart;
    }
    
    public final void onDrag(int px, int py) {
        if (px < 0 || px >= itemWidth
                || py < 0 || py >= this.getHeight()) {
            this.pressedPart = 0;
            return;
        }
        int newpart = this.partAt(px);
        // stays pressed only while the pointer is over the part that was touched first
        this.pressedPart = (this.focusedPart == newpart && newpart > 0) ? this.focusedPart : 0;  
        // Action 10 fires on every drag inside the bar, even when the pressed side was just
        // cleared.
        this.fireAction(10);
    }
    
    public final void handleKey(int key) {
        // The soft keys fire locations 2 and 3 without reading or changing the pointer state.
        if (key == -6) {
            this.fireAction(2);
        }
        else if (key == -7) {
            this.fireAction(3);
        }
    }
    
    public final void setIcon(SafeImage newIcon) {
        icon = newIcon;
        this.setSize(itemWidth, itemHeight);
        this.getContainer().refresh();
    }

    public final void setStyle(TextFont theStyle) {
        style = theStyle;
        this.setSize(itemWidth, itemHeight);
    }
    
    public final ValueHolder getValue(int location) {
        if (location == 2) {
            return leftValue;
        }
        else if (location == 3) {
            return rightValue;
        }
        // Any other location gets a new empty holder that is not stored, so changes made to it are
        // not kept.
        return new ValueHolder();
    }
    
    public final void setValue(int location, int action, ValueHolder newValue) {
        if (location == 2) {
            // The action is mapped before the holder is stored. Any location, even an unknown one,
            // still triggers a resize and refresh.
            this.mapAction(location, action);
            leftValue = newValue;
        }
        else if (location == 3) {
            this.mapAction(location, action);
            rightValue = newValue;
        }
        this.setSize(itemWidth, itemHeight);
        this.getContainer().refresh();
    }
    
    public final boolean isActionKey(int key) {
        // Key 21 is accepted as an action key in addition to those the base class accepts.
        if (21 == key) {  
            return true;
        }
        return super.isActionKey(key);
    }
    
    private int buttonSize() {
        // This is the larger of 54 and a quarter of the smaller dimension; for example, 320x480
        // gives 80 and 240x40 gives 54.
        return (54 > (itemHeight < itemWidth ? itemHeight : itemWidth) / 4) 
            ? 54 : (itemHeight < itemWidth ? itemHeight : itemWidth) / 4;
    }
    
    // 1 for the left soft key, 2 for the right one, 0 for neither
    private int partAt(int px) {
        if (this.getAction(2) != 0) {
            // The left hit area is the first leftOffset + 4 px. The left side is checked first, so
            // if both areas overlap, the left side wins.
            if (px >= 0 && px < 2 + leftOffset + 2) {
                return 1;
            }
        }
        if (this.getAction(3) != 0) {
            // The right hit area runs from itemWidth - rightOffset - 4 to the right edge.
            if (px >= itemWidth - 2 - rightOffset - 2 
                && px < itemWidth) {
                return 2;
            }
        }
        return 0;
    }
}
