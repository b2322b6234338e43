package bridano;

/**
 * Run of text with one font and colour inside a TextLayout, or a single icon.
 * fgColor is drawn when the item is focused, bgColor when it is not.
 */
final class TextRun {
    public int start;
    public int length;
    public TextFont font;
    public int fgColor;
    public int bgColor;
    public SafeImage icon;
    /** The run ends its line. */
    public boolean lineBreak;
    public boolean rightToLeft;

    /**
     * rightToLeft is not a parameter, so every new run starts left-to-right until the field is set
     * directly.
     */
    public TextRun(int start, int length, TextFont font, int fgColor, int bgColor, SafeImage icon, boolean lineBreak) {
        this.start = start;
        this.length = length;
        this.font = font;
        this.fgColor = fgColor;
        this.bgColor = bgColor;
        this.icon = icon;
        this.lineBreak = lineBreak;
    }

    /**
     * A run counts as an icon only by holding an image; start and length are not consulted.
     */
    public boolean isIcon() {
        return icon != null;
    }
}
