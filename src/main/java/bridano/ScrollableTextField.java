/*
 * Draws a bold title bar: drawItem fills a gradient from the bar colour, then draws the text,
 * never as selected. The icon setters resize and repaint at once.
 */
package bridano;

final class ScrollableTextField extends StyledText {

	private int barColor;
	private boolean autoScroll;

	public ScrollableTextField(GameScreen screen, String text) {
        super(screen, text, screen.getBoldFont(), 1, false);
		setColor(screen.getTextColor());
		barColor = screen.getSelectionColor();
		alignment = 1;
        autoScroll = true;
	}

	public final void setHeaderImage(SafeImage headerImage) {
		this.leftIcon = headerImage;
		setSize(itemWidth, itemHeight);
		getContainer().refresh();
	}

	public final void setFooterImage(SafeImage footerImage) {
		this.rightIcon = footerImage;
		setSize(itemWidth, itemHeight);
		getContainer().refresh();
	}

	public final void setBarColor(int barColor) {
		this.barColor = barColor;
	}

	public final void drawItem(Graphics2 g, boolean selected) {
		Drawing.fillGradient(g, 0, 0, itemWidth, rowHeight, barColor, 0x3c);

        super.drawItem(g, false);
	}

	/**
	 * While autoScroll holds, the text mode is chosen on each resize. With no left icon and text
	 * 80 pixels wide in a 120-pixel row, mode 1 is used; with an icon, mode 0 is used.
	 */
	public final void setSize(int w, int h) {
        // single-line mode only when there is no icon and the text fits
        if (autoScroll)
            textMode = (leftIcon == null && font.stringWidth(plainText) < w) ? 1 : 0;

		super.setSize(w, h);

        // The row is never shorter than 16 pixels.
        rowHeight = (super.getHeight() > 16 ? super.getHeight() : 16);
	}

	public final boolean isActionKey(int keyCode) {
		switch (keyCode) {
		case 4:
			return true;

		default:
			return super.isActionKey(keyCode);
		}
	}

    public final void setAlignment(int alignment) {
        // Alignment 0 turns autoScroll off for good, so later resizing keeps the current text
        // mode.
        if (alignment == 0)
            autoScroll = false;

        super.setAlignment(alignment);
    }
}
