/*
 * Draws a scroll bar whose thumb size and position come from updateThumb, and turns pointer input
 * into actions for the container. A press beside the thumb jumps it one thumb length (action 9),
 * and a drag on the thumb moves it (action 10). A release after an accepted press fires action 1.
 * selectedX and selectedY keep the last accepted point and are reset to -1 whenever a gesture is
 * rejected.
 */
package bridano;

final class Scrollbar extends FormItem
{
	private boolean vertical;
	public boolean expanded = false;

	private int length;
	private int thickness;
	private int minLength;
	private int thumbLength;
	private int thumbOffset;

	private int accentColor;
	private int fgColor;
	private int bgColor;

	public Scrollbar (GameScreen container, boolean vertical)
	{
		super (container);

		thumbLength = 0;
		thumbOffset = 0;
		length = 0;
		this.vertical = vertical;

		bgColor = container.getTrackColor();
		accentColor = container.getThumbColor();
		fgColor = container.getBorderColor();

		if (vertical)
		{
			// Thickness and minimum thumb length scale with the current item size. The floors are
			// 12 and 10 pixels for vertical bars and 6 and 10 for horizontal ones.
			minLength = itemHeight / 10;
			thickness = (itemHeight < itemWidth ? itemHeight : itemWidth) / 20;

			if (thickness < 12)
			{
				thickness = 12;
			}
		}
		else
		{
			minLength = itemHeight / 15;
			thickness = (itemHeight < itemWidth ? itemHeight : itemWidth) / 30;

			if (thickness < 6)
			{
				thickness = 6;
			}
		}

		if (minLength < 10)
		{
			minLength = 10;
		}
	}

	public final int getThickness ()
	{
		return thickness;
	}

	public final int currentLength ()
	{
		// When expanded, the bar reports its full thickness even if updateThumb set length to 0.
		return expanded ? thickness : length;
	}

	public final void updateThumb (int size, int offset, int windowSize)
	{
		// A thumb exists only when content exceeds a positive window. Its length is the visible
		// fraction of the height, but at least minLength, and its offset maps the clamped scroll
		// offset onto the free track. Example: height 200, window 50, size 200, offset 75 gives
		// length 50 and offset 150*75/150 = 75.
		if (windowSize <= 0 || size <= windowSize)
		{
			thumbLength = 0;
		}
		else
		{
			if (offset < 0)
			{
				offset = 0;
			}

			int thumbLength = (getHeight () * windowSize) / size;
			if (thumbLength < minLength)
			{
				thumbLength = minLength;
			}

			this.thumbLength = thumbLength;

			if (offset > size - windowSize)
			{
				offset = size - windowSize;
			}

			this.thumbOffset = ((getHeight () - thumbLength) * offset) / (size - windowSize);
		}

		// length is the drawn width: the full thickness when content overflows, otherwise 0, which
		// hides the bar.
		this.length = (size > windowSize ? thickness : 0);
	}

	public final int toOffset (int y)
	{
		return (y * this.thumbOffset) / (getHeight () - this.thumbLength);
	}

	public final void drawItem (Graphics2 g, boolean hasFocus)
	{
		if (this.thumbLength > 0)
		{
			/* Paint the background. */
			g.setColor (bgColor);
			g.fillRect (0, 0, this.length, getHeight ());

			/* Draw the thumb. */
			g.setColor (accentColor);
			g.fillRect (0, this.thumbOffset, this.length, this.thumbLength);

			g.setColor (fgColor);
			g.setStrokeStyle(0);
			g.drawLine (0, 0, 0, getHeight () - 1);
			g.drawLine (this.length - 1, 0, this.length - 1, getHeight () - 1);
			g.drawRect (0, this.thumbOffset, this.length - 1, this.thumbLength - 1);

			if (thumbLength > 0)
			{
				/* Highlight the thumb. */
				g.setColor (StringUtil.adjustBrightness (accentColor, 96));
				// Lighter top and left edges with darker bottom and right edges give the thumb a
				// raised look.
				g.drawLine (1, this.thumbOffset + 1,
					1, this.thumbOffset + 1 + this.thumbLength - 2 - 1);
				g.drawLine (1, this.thumbOffset + 1,
					1 + this.length - 2 - 1, this.thumbOffset + 1);

				/* Shadow the thumb. */
				g.setColor (StringUtil.adjustBrightness (accentColor, -96));
				g.drawLine (this.length - 2, this.thumbOffset + 1,
					this.length - 2,
					this.thumbOffset + 1 + this.thumbLength - 2 - 1);
				g.drawLine (this.length - 2, (this.thumbOffset + 1) + this.thumbLength - 2 - 1,
					1, (this.thumbOffset + 1) + this.thumbLength - 2 - 1);

				if (this.vertical)
				{
					/* Now draw lines on the thumb. */
					g.setColor (0x00000000);
					g.drawLine (3,
						this.thumbOffset + (this.thumbLength / 2) - 2,
						this.length - 4,
						this.thumbOffset + (this.thumbLength / 2) - 2);
					g.drawLine (3,
						this.thumbOffset + (this.thumbLength / 2),
						this.length - 4,
						this.thumbOffset + (this.thumbLength / 2));
					g.drawLine (3, this.thumbOffset + (this.thumbLength / 2) + 2,
						this.length - 4,
						this.thumbOffset + (this.thumbLength / 2) + 2);
				}
			}
		}
	}

	public final int getHeight ()
	{
		return itemHeight;
	}

	public final void setSize (int width, int height)
	{
		this.itemWidth = width;
		this.itemHeight = height;
	}

	public final void onPress(int x, int y)
	{
		// A press below the thumb moves it down one thumb length, a press above moves it up one,
		// and a press on it leaves it in place, clamped to the track. Example: height 200, thumb
		// 50 long at 120, press at 10 gives 70.
		if (x >= 0 && x < this.length && y >= 0 && y < getHeight())
		{
			// Which side of the thumb was pressed.
			int relativeY = 0;
			if (y >= this.thumbOffset + this.thumbLength)
			{
				relativeY = 1;
			}
			else if (y < this.thumbOffset)
			{
				relativeY = -1;
			}

			int newTop = this.thumbOffset + this.thumbLength * relativeY;
			thumbOffset = (newTop < 0 ? 0 : (newTop > getHeight() - thumbLength ? getHeight() - thumbLength : newTop));

			this.selectedX = x;
			this.selectedY = y;

			this.fireAction(9);
		}
		else
		{
			this.selectedX = -1;
			this.selectedY = -1;
		}
	}

	public final void onRelease(int x, int y)
	{
		// Action 1 fires only when the release lands on the bar and a press there was accepted.
		if (x >= 0 && x < this.length && y >= 0 && (y < getHeight()) && selectedX >= 0 && selectedY >= 0)
		{
			this.fireAction(1);
		}

		this.selectedX = -1;
		this.selectedY = -1;
	}

	public final void onDrag(int x, int y)
	{
		if (x >= 0 && x < this.length && y >= 0 && y < getHeight())
		{
			// Only a drag that began on the thumb moves it, by the distance since the last
			// accepted point, clamped inside the track. Anything else cancels the gesture, so
			// later drags are ignored until the next press.
			if (selectedX >= 0 && selectedX < this.length && selectedY >= this.thumbOffset && selectedY < this.thumbOffset + this.thumbLength)
			{
				// Move the thumb.
				int newTop = thumbOffset + (y - selectedY);
				newTop = (newTop < 0 ? 0 : (newTop > getHeight() - thumbLength ? getHeight() - thumbLength : newTop));
				thumbOffset = newTop;

				selectedX = x;
				selectedY = y;

				this.fireAction(10);
			}
			else
			{
				selectedX = -1;
				selectedY = -1;
			}
		}
		else
		{
			selectedX = -1;
			selectedY = -1;
		}
	}

	public final boolean isActionKey (int gameAction)
	{
		// Game action 24 counts as an action key, in addition to the base class's set.
		if (24 == gameAction)
		{
			return true;
		}

		return super.isActionKey (gameAction);
	}
}
