package bridano;

/**
 * Text message to a phone number: the number screen with a message field below the number.
 */
final class AccountSelectScreen
extends CallerNumberScreen {
    private TextField messageField;

    public AccountSelectScreen(DisplayManager screenMgr, ResultListener listener, int resultCode) {
        super(screenMgr, listener, resultCode);
        this.setHeader(Localizer.get(227));
        this.addCommand(252, 98, 1);
        this.messageField = new TextField(this, Localizer.get(77), "");
        // Inserted at index 2 rather than appended, so the field sits below the number.
        this.insertItem(2, this.messageField);
    }

    public final String getMessage() {
        // Returned as typed, untrimmed; may be empty.
        return this.messageField.getString();
    }
}
