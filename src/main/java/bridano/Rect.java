package bridano;

/**
 * Plain layout box; every field starts at 0.
 */
final class Rect
{

    public Rect()
    {
    }

    public int left;
    public int top;
    public int width;
    public int height;
    public int spacing;
    public int margin;
}
