package bridano;

/** Simplest possible triple type. */
final class StringTriple {
    /**
     * Fields default to empty strings, so a triple built without arguments holds no nulls.
     */
    public String first = "";
    public String second = "";
    public String third = "";

    public StringTriple() {
    }

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
