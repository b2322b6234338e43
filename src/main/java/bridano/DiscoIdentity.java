package bridano;

/** Service discovery identity: category, type and name. */
final class DiscoIdentity {
    /**
     * Fields default to empty strings, so an identity built without arguments holds no nulls.
     */
    public String category = "";
    public String type = "";
    public String name = "";

    public DiscoIdentity() {
    }

    /**
     * Arguments are stored as given, so a null passed here stays null.
     */
    public DiscoIdentity(String category, String type, String name) {
        this.category = category;
        this.type = type;
        this.name = name;
    }
}
