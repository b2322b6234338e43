package bridano;

/**
 * Label of a softkey with the type and priority of an lcdui Command.
 * Types 1 and 4 go to the left softkey, all others to the right.
 */
final class ValueHolder {
    private String label;
    private int type;
    private int priority;

    public ValueHolder() {
        this("", 0, 0);
    }

    /**
     * There are no setters, so a holder never changes after it is built.
     */
    public ValueHolder(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }
}
