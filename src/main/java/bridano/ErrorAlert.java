/*
 * Shows an error or message text in a bordered box; command 255 goes back. The XmlParser
 * constructor first turns an error element into text, then hands it to the plain constructor.
 */
package bridano;

final class ErrorAlert extends ChatCanvas {

    private StyledText errorText;

    public ErrorAlert(DisplayManager display, String reason, XmlParser error) {
        this(display, reason, describe(error));
    }

    /**
     * Builds the text line by line: a localized heading, the code attribute in brackets if
     * present, and the name of the first child in the stanza-error namespace. Then come the
     * element's own text and the content of its text child. For code 404 with an item-not-found
     * child, the second line starts "[404] [item-not-found]".
     */
    private static String describe(XmlParser error) {
        String errorText = Localizer.get(208) + "\n";
        if (error.getAttribute("code").length() > 0)
            errorText += "[" + error.getAttribute("code") + "] ";

        XmlParser child = new XmlParser();
        while (error.nextChild(child)) {
            if (child.getAttribute("xmlns").equals("urn:ietf:params:xml:ns:xmpp-stanzas")) {
                errorText += "[" + child.readName() + "]\n";
                break;
            }
        }

        if (error.readContent().length() > 0)
            errorText += error.readContent() + "\n";

        errorText += error.getChild("text").readContent();
        return errorText;
    }

    /**
     * A plain text box with the same look and back command, for text that needs no error parsing.
     */
    public ErrorAlert(DisplayManager display, String title, String text) {
        super(display);
        content.setShowBorder(true);

        setContentAlignment(1);
        setTopBarText(title);
        addCommand(255, 1, 2);

        this.errorText = new StyledText(this, text, 1, false);
        addItem(this.errorText);

        selectItem(0);
    }

    public final void onResult(int code) {
        switch (code) {
        case 255:
            goBack();
            break;

        default:
            super.onResult(code);
            break;
        }
    }
}
