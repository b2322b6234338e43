package bridano;

/**
 * Text label item with one font and colour; alignment 0/1/2 is left/centre/right and the
 * border is a frame drawn while the item is focused.
 */
class StyledText extends ListItem {
    protected TextFont font;
    protected String plainText;
    protected int color;
    /** 1 keeps the text on a single line, 0 wraps it. */
    protected int textMode;
    protected boolean showBorder;

    public StyledText(GameScreen screen, String text) {
        this(screen, text, screen.getFont(), 0, false);
    }

    public StyledText(GameScreen screen, String text, TextFont font) {
        this(screen, text, font, 0, false);
    }

    public StyledText(GameScreen screen, String text, int align) {
        this(screen, text, screen.getFont(), align, false);
    }

    public StyledText(GameScreen screen, String text, TextFont font, int align) {
        this(screen, text, font, align, false);
    }

    public StyledText(GameScreen screen, String text, int align, boolean border) {
        this(screen, text, screen.getFont(), align, border);
    }

    public StyledText(GameScreen screen, String text, TextFont font, int align, boolean border) {
        // The ListItem constructor calls setSize while font is still null, hence the guard there.
        super(screen, new TextLayout(text, font, screen.getTextColor()), null, true);
        this.font = font;
        this.plainText = text;
        this.color = screen.getTextColor();
        this.alignment = align;
        this.showBorder = border;
        // The label draws no background of its own and keeps its font.
        this.disabled = true;
        this.autoSize = false;
        // The real layout happens here, once font and textMode are set.
        setSize(itemWidth, itemHeight);
    }

    /**
     * Replace the text; a change of height is reported to the container.
     */
    public void setText(String newText) {
        int oldHeight = getHeight();
        plainText = newText;
        // The new layout takes the current font and colour; setFont and setColor rely on this.
        text = new TextLayout(plainText, font, color);
        setSize(itemWidth, itemHeight);
        int delta = getHeight() - oldHeight;
        if (delta != 0) {
            getContainer().paintItem(this, delta);
        }
        getContainer().refresh();
    }

    public void setColor(int newColor) {
        color = newColor;
        // Stored so a later setText keeps this colour.
        super.setColor(newColor);
    }

    public void setFont(TextFont newFont) {
        font = newFont;
        // Rebuilt through setText so a change of height reaches the container.
        setText(plainText);
    }

    public final void setShowBorder(boolean border) {
        showBorder = border;
    }

    public void drawItem(Graphics2 g, boolean focused) {
        super.drawItem(g, focused);
        if (focused && showBorder) {
            g.setColor(getContainer().getBorderColor());
            g.setStrokeStyle(0);
            // Sizes reduced by 1 keep the frame inside the item.
            g.drawRect(0, 0, itemWidth - 1, rowHeight - 1);
        }
    }

    public void setSize(int width, int height) {
        // Called from the ListItem constructor before the fields here are set.
        if (font == null) {
            return;
        }
        // Taken from textMode on every size pass, so a mode change takes effect at the next
        // layout.
        multiLine = textMode != 1;
        super.setSize(width, height);
    }

    public boolean isActionKey(int keyCode) {
        if (keyCode == 3) {
            return true;
        }
        return super.isActionKey(keyCode);
    }
}
