/*
 * Paints a row of images over the container's background colour, one per cellWidth-pixel cell,
 * each centred at half the configured height. getHeight reports the height given at construction,
 * not the one passed to setSize.
 */
package bridano;

final class ImageStrip extends FormItem
{
	private ItemList items = new ItemList();
	private int height = 0;
	private int cellWidth = 0;

	public ImageStrip (GameScreen container, ItemList images, int height, int cellWidth)
	{
		super (container);

		this.items = images;
		this.height = height;
		this.cellWidth = cellWidth;
	}

	public final void drawItem (Graphics2 g, boolean focused)
	{
		// The value from getBackgroundColor is used as the background color here.
		g.setColor (getContainer ().getBackgroundColor () );
		g.fillRect (0, 0, itemWidth, getHeight ());

		for (int i = 0; i < items.size (); ++i)
		{
			SafeImage icon = (SafeImage) items.elementAt (i);
			// Anchor 3: centered horizontally and vertically.
			g.drawImage (icon, cellWidth * i + cellWidth / 2,
				height / 2, 3);
		}
	}

	public final int getHeight ()
	{
		return height;
	}

	public final void setSize (int width, int height)
	{
		this.itemWidth = width;
		this.itemHeight = height;
	}

	public final boolean isActionKey (int gameAction)
	{
		// Game action 31 counts as an action key, in addition to those the base class accepts.
		if (31 == gameAction)
		{
			return true;
		}

		return super.isActionKey (gameAction);
	}
}
