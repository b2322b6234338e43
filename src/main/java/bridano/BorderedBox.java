/*
 * Draws a contact row as a rounded box holding the owner's name in bold, then " - " and the
 * caption, wrapped to at most two lines. The public constructor fixes the colours, and the private
 * one sets spacing, builds the text and sizes the row. setSize grows the row so drawItem has room
 * for the box outline and, when bordered, a bottom separator line. Each row carries an item index
 * and its owning contact for whoever handles it.
 */
package bridano;

final class BorderedBox extends ListItem {

	private boolean bordered;

	private int gap;
	private int textColor;
	private int borderColor;
	private int separatorColor;
	private String caption;
	private int itemIndex;
	private Contact owner;

	public BorderedBox(GameScreen screen, Contact owner, String caption, int itemIndex, boolean bordered) {
		this(screen, owner, caption, itemIndex, 0, 0xff, 0xc0c0c0, bordered);
	}

	private BorderedBox(GameScreen screen, Contact owner, String caption, int itemIndex, int textColor, int borderColor, int separatorColor, boolean bordered) {
		// The superclass needs a layout now, so it gets an empty one; the two-part layout replaces
		// it once owner and caption are stored.
		super(screen, new TextLayout("", screen.getFont(), 0), null, true,null);

		this.owner = owner;
		this.bordered = bordered;
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.separatorColor = separatorColor;
		this.caption = caption;
		this.itemIndex = itemIndex;

		fullWidth = false;
		gap = 3;
		iconMargin = 2;
		padding = 2;
		// Both extras are twice the gap, so with gap 3 the row gets 6 extra pixels.
		extraWidth = gap * 2;
		extraSpace = gap * 2;

		disabled = true;

        ItemList listItems = new ItemList();

        listItems.addElement(new ListItem2(this.owner.name, getContainer().getBoldFont(), this.textColor, this.textColor));
        listItems.addElement(new ListItem2(" - " + caption, getContainer().getFont(), this.textColor, this.textColor));
        
        text = new TextLayout(listItems);
        text.setMaxLines(2);

		// Sizing comes after the layout is built so the height fits both lines.
		setSize(itemWidth, itemHeight);
	}

	public final void drawItem(Graphics2 g, boolean selected) {
		g.setColor(getContainer().getBackgroundColor());
		g.fillRect(0, 0, itemWidth, getHeight());

		g.setColor(selected ? getContainer().getSelectionColor() : getContainer().getBackgroundColor());
		// The fill is inset by iconMargin and padding on each side, and the outline below uses one
		// pixel less in width and height so it lies inside the filled area.
		g.fillRoundRect(iconMargin, padding, itemWidth - 2 * iconMargin, getHeight() - 2 * padding, gap);

		g.setStrokeStyle(0);
		g.setColor(borderColor);
		g.drawRoundRect(iconMargin, padding, itemWidth - 1 - 2 * iconMargin, getHeight() - 1 - 2 * padding, gap);

		super.drawItem(g, selected);

		if (bordered) {
			g.setStrokeStyle(0);
			g.setColor(separatorColor);
			g.drawLine(0, getHeight() - 1, itemWidth - 1, getHeight() - 1);
		}
	}

	public final void setSize(int w, int h) {
		super.setSize(w, h);
		// Three extra pixels for the box, plus one for the separator drawn on the last pixel row.
		rowHeight += 3;

		if (bordered)
			rowHeight += 1;
	}

	public final int getItemIndex() {
		return itemIndex;
	}

	public final Contact getOwner() {
		return owner;
	}

	/**
	 * Key code 8 also counts as an action on this row; other keys go to the superclass.
	 */
	public final boolean isActionKey(int keyCode) {
		switch (keyCode) {
		case 8:
			return true;

		default:
			return super.isActionKey(keyCode);
		}
	}
}
