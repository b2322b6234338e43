package bridano;

/**
 * Plain positioned label with an optional icon; the no-argument form has no icon and an empty
 * label.
 */
final class ListItem2
{

	public ListItem2()
	{
		textStyle = new TextFont();
		label = "";
	}

	public ListItem2(String s, TextFont textfont, int i, int j)
	{
		// Defaults to no icon and visible set to false.
		this(s, textfont, i, j, null, false);
	}

	public ListItem2(String s, TextFont textfont, int i, int j, SafeImage safeimage)
	{
		this(s, textfont, i, j, safeimage, false);
	}

	public ListItem2(String s, TextFont textfont, int i, int j, SafeImage safeimage, boolean flag)
	{
		label = "";
		textStyle = textfont;
		label = s;
		x = i;
		y = j;
		icon = safeimage;
		state = 0;
		visible = flag;
	}

	public final boolean hasIcon()
	{
		return icon != null;
	}

	public int x;
	public int y;
	public boolean visible;
	public String label;
	public SafeImage icon;
	public TextFont textStyle;
	public int state;
}
