package bridano;

/**
 * List row that carries a kind number and its plain label next to the drawn text.
 */
class ItemWithNumber extends ListItem {
    private int number;
    private String label;

    /**
     * There are no setters; number and label stay as constructed.
     */
    public ItemWithNumber(GameScreen screen, int number, String label, TextLayout layout, SafeImage icon) {
        super(screen, layout, icon, false);
        this.number = number;
        this.label = label;
    }

    public final int getNumber() {
        return number;
    }

    public final String getLabel() {
        return label;
    }
}
