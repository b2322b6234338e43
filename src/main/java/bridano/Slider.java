/*
 * Shows a bold label above a horizontal track whose thumb mirrors a percentage from 0 to 100.
 * setSize derives the track from the item width and font height. setPercent clamps the value,
 * recomputes thumbOffset and asks the container to repaint. Keys step the value by 10, while press
 * and drag move thumbOffset directly and derive percent back from it. selectedX and selectedY keep
 * the last accepted pointer point, so a drag only follows a gesture that began on the thumb.
 */
package bridano;

final class Slider extends FormItem
{
	private StyledText label;

	private int percent;
	private int highlightColor = 0x2255BB;
	private int fillColor;
	private int borderColor = 0xd6d9e5;
	private int thumbColor = 0xd6d9e5;
	private int trackColor;
	private int accentColor;

	private int padding;

	private int trackHeight; //vertical height of seekbar
	private int trackLength; //horizontal length of seekbar
	private int thumbWidth; // horizontal length of thumb
	private int thumbOffset; // thumb offset within the track


	public Slider (GameScreen host, String text, int percent)
	{
		super (host);

		this.percent = percent;

		fillColor = host.getBorderColor();
		accentColor = host.getThumbColor ();
		trackColor = host.getTrackColor();

		label = new StyledText (host, text, host.getBoldFont ());

		// Runs the track geometry and initial thumb offset for the percent passed in.
		setSize (itemWidth, itemHeight);
	}

	public final void drawItem (Graphics2 g, boolean hasFocus)
	{
		if (hasFocus) {
			// Focus shows as a gradient behind the item, plus a highlighted border and an outer
			// frame around the track further down.
			Drawing.fillGradient(g, 0, 0, itemWidth, getHeight(), borderColor, 60);
		}
		label.drawItem (g, false);

		// The track starts directly under the label, one pixel in from the left.
		final int ytrack = label.getHeight();
		final int xtrack = 1;

		g.setColor (trackColor);
		// Track background.
		g.fillRect (xtrack, ytrack + 1, trackLength + 1, trackHeight + 1);

		// Border, highlighted when focused.
		g.setStrokeStyle (0);
		g.setColor (hasFocus ? this.highlightColor : fillColor);
		g.drawRect (xtrack, ytrack + 1, trackLength + 1, trackHeight + 1);

		if (hasFocus)
		{
			g.drawRect (0, ytrack, trackLength + 3, trackHeight + 3);
		}

		g.setColor (thumbColor);
		// The track left of the thumb is filled, so the value also reads as a bar.
		g.fillRect(2, ytrack + 2, thumbOffset, trackHeight);

		g.setColor (accentColor);
		g.fillRect (xtrack + 1 + thumbOffset,
			ytrack + 2, thumbWidth, trackHeight);

		/* Highlight the thumb. */
		g.setColor (StringUtil.adjustBrightness (accentColor, 96));
		g.drawLine (xtrack + 1 + thumbOffset, ytrack + 2, xtrack + 1 + thumbOffset, ytrack + 2 + trackHeight - 1);
		g.drawLine (xtrack + 1 + thumbOffset, ytrack + 2, xtrack + 1 + thumbOffset + thumbWidth - 1, ytrack + 2);

		/* Shadow the thumb. */
		g.setColor (StringUtil.adjustBrightness (accentColor, -96));
		g.drawLine (xtrack + 1 + thumbOffset + thumbWidth - 1, ytrack + 2,
			xtrack + 1 + thumbOffset + thumbWidth - 1, ytrack + 2 + trackHeight - 1);
		g.drawLine (xtrack + 1 + thumbOffset + 1, ytrack + 2 + trackHeight - 1,
			xtrack + 1 + thumbOffset + thumbWidth - 1, ytrack + 2 + trackHeight - 1);

		/* Now draw lines on the thumb. */
		g.setColor (0x00000000);
		g.drawLine (xtrack + 1 + thumbOffset + (thumbWidth / 2) - 2, ytrack + 2 + (trackHeight / 4),
			xtrack + 1 + thumbOffset + (thumbWidth / 2) - 2, ytrack + 2 + (3 * trackHeight / 4) - 1);
		g.drawLine (xtrack + 1 + thumbOffset + (thumbWidth /2), ytrack + 2 + (trackHeight/4),
			xtrack + 1 + thumbOffset + (thumbWidth /2), ytrack + 2 + (3 * trackHeight /4) - 1);
		g.drawLine (xtrack + 1 + thumbOffset + (thumbWidth /2) + 2, ytrack + 2 + (trackHeight/4),
			xtrack + 1 + thumbOffset + (thumbWidth /2) + 2, ytrack + 2 + (3 * trackHeight /4) - 1);
	}

	private void setPercent (int percent)
	{
		this.percent = (percent < 0) ? 0 : ((percent > 100) ? 100 : percent);
		// Maps the clamped percent onto the free track. Example: trackLength 100, thumbWidth 10
		// and 50% give 90*50/100 = 45.
		this.thumbOffset = ((trackLength - thumbWidth) * this.percent) / 100;

		getContainer ().refresh ();
	}

	public final int getHeight ()
	{
		// Label height, plus the track, plus 4 pixels for its border and frame, plus a quarter of
		// the font height as padding.
		return label.getHeight () + trackHeight + 4 + padding;
	}

	public final int getPercent ()
	{
		return percent;
	}

	public final void setSize (int width, int height)
	{
		this.itemWidth = width;
		this.itemHeight = height;

		padding = getContainer ().getFont ().getHeight () / 4;
		trackHeight = getContainer ().getFont ().getHeight ();
		// The thumb is a tenth of the width less 4, and the track is exactly ten thumbs. Example:
		// width 124 gives thumbWidth 12 and trackLength 120.
		thumbWidth = (itemWidth - 4) / 10;

		trackLength = thumbWidth * 10;

		label.setSize (width, height);

		// Applied last, so the thumb offset is recomputed for the new track length.
		setPercent (percent);
	}

	public final void handleKey(int gameAction)
	{
		switch (gameAction)
		{
			// Actions 2 and 5 step the value down and up by 10, clamped to 0..100; other actions
			// are ignored.
			case 2:
				setPercent(percent - 10 < 0 ? 0 : percent - 10);
				break;
			case 5:
				setPercent(percent + 10 > 100 ? 100 : percent + 10);
				break;
			default:
				break;
		}
	}

	public final void onPress (int x, int y)
	{

		// Tap on seekbar.
		int sx = 2;
		// The tap area is the inner track, 2 pixels in from the left and 2 below the label; sx
		// doubles as that vertical inset.
		int sy = label.getHeight() + sx;

		if (x >= sx && x < sx + trackLength && y >= sy && y < sy + trackHeight)
		{
			// Which side of the thumb was pressed.
			int relativeX = 0;
			// A tap right of the thumb moves it one thumb width right, a tap left of it moves it
			// one width left, and a tap on it changes nothing. Example: track 120, thumb 12 at 48,
			// tapping to its right gives offset 60 and percent 100*60/108 = 55.
			if (x >= sx + thumbOffset + thumbWidth)
			{
				relativeX = 1;
			}
			else if (x < sx + thumbOffset)
			{
				relativeX = -1;
			}

			int newLeft = sx + thumbOffset + thumbWidth * relativeX;
			newLeft = (newLeft < sx ? sx : (newLeft > sx + trackLength - thumbWidth ? sx + trackLength - thumbWidth : newLeft));
			thumbOffset = (newLeft - sx);

			// percent is set directly, so unlike setPercent no container refresh is requested
			// here.
			percent = 100 * thumbOffset / (trackLength - thumbWidth);

			selectedX = x;
			selectedY = y;
		}
		else
		{
			selectedX = -1;
			selectedY = -1;
		}
	}

	public final void onRelease (int x, int y)
	{
		// Releasing only ends the gesture; the slider fires no action of its own.
		selectedX = -1;
		selectedY = -1;
	}

	public final void onDrag (int x, int y)
	{
		// Tap on seekbar.
		int sx = 2;
		int sy = label.getHeight() + sx;

		if (x >= sx && x < sx + trackLength && y >= sy && y < sy + trackHeight)
		{
			// ...and on the thumb??
			if (selectedX >= sx + thumbOffset && selectedX < sx + thumbOffset + thumbWidth && selectedY >= sy && selectedY < sy + trackHeight)
			{
				// Move the thumb.
				int newLeft = sx + thumbOffset + (x - selectedX);
				newLeft = (newLeft < sx ? sx : (newLeft > sx + trackLength - thumbWidth ? sx + trackLength - thumbWidth : newLeft));
				thumbOffset = (newLeft - sx);

				percent = 100 * thumbOffset / (trackLength - thumbWidth);

				selectedX = x;
				selectedY = y;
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
		// Game action 22 counts as an action key, in addition to the base class's set.
		if (22 == gameAction)
		{
			return true;
		}

		return super.isActionKey (gameAction);
	}
}
