package bridano;

import javax.microedition.lcdui.Font;

/**
 * Wraps an MIDP Font so the baseline can be adjusted by the fixBaseline setting.
 */
final class TextFont {
	public Font font;
	
	public TextFont() {
		this(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}
	
	public TextFont(int face, int style, int size) {
		font = Font.getFont(face, style, size);
	}
	
	public static TextFont create(int face, int style, int size) {
		return new TextFont(face, style, size);
	}

	public final int getBaseline() {
		if (Settings.fixBaseline) {
			// With fixBaseline the baseline is placed at 3/4 of the font height instead of the
			// platform value.
			return font.getHeight() * 3 / 4;
		} else {
			return font.getBaselinePosition();
		}
	}

	public final int getHeight() {
		return font.getHeight();
	}
	
    public final int substringWidth(String str, int offset, int len)  {
        return font.substringWidth(str, offset, len);
    }
	
    public final int stringWidth(String str)  {
        return font.stringWidth(str);
    }
	
	public final int getFace()	{
		return font.getFace();
	}
	
	public final int getSize()	{
		return font.getSize();
	}
	
	public final int getStyle()	{
		return font.getStyle();
	}
	
	public final boolean equalsFont(TextFont other) {
		return this.font.equals(other.font);
	}
	
    /**
     * Computes how many pixels must be added to the baseline position so that it lies at 75% of the line height.
     * 
     * @return The number of extra pixels, or 0 if none are needed.
     */
    public static int computeLeading(int lineHeight, int lineBaseline) {
        int res = 0;

        if (lineBaseline * 100 / lineHeight < 75) {
			res = 75 - (lineBaseline * 100 / lineHeight);
			res = res * lineHeight / 100;
			if ((lineBaseline + res) * 100 / lineHeight < 75) {
				res++;
			}
        }

        return res;
    }
}
