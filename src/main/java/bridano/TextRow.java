package bridano;

/**
 * A label/value row; both strings start empty instead of null.
 */
final class TextRow
{

    public TextRow()
    {
        label = "";
        value = "";
    }

    int rowHeight;
    public String label;
    public String value;
    public int labelWidth;
    public int valueWidth;
    boolean selected;
}
