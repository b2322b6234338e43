package bridano;

/**
 * Piece of text with its font, focused and unfocused colours and an optional icon, from which a
 * TextLayout builds its runs; the no-argument form has no icon and an empty label.
 */
final class ListItem2
{

	public ListItem2()
	{
		textStyle = new TextFont();
		label = "";
	}

	public ListItem2(String s, TextFont textfont, int fgColor, int bgColor)
	{
		// Defaults to no icon and lineBreak set to false.
		this(s, textfont, fgColor, bgColor, null, false);
	}

	public ListItem2(String s, TextFont textfont, int fgColor, int bgColor, SafeImage safeimage)
	{
		this(s, textfont, fgColor, bgColor, safeimage, false);
	}

	public ListItem2(String s, TextFont textfont, int fgColor, int bgColor, SafeImage safeimage, boolean lineBreak)
	{
		label = "";
		textStyle = textfont;
		label = s;
		this.fgColor = fgColor;
		this.bgColor = bgColor;
		icon = safeimage;
		linkType = 0;
		this.lineBreak = lineBreak;
	}

	public final boolean hasIcon()
	{
		return icon != null;
	}

	public int fgColor;
	public int bgColor;
	public boolean lineBreak;
	public String label;
	public SafeImage icon;
	public TextFont textStyle;
	public int linkType;
}
