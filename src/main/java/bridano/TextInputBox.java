/*
 * Text-entry screen that reports its commands to a ResultListener as integer ids and can return to
 * the screen it was shown from. addCommandLabel records each Command with its id. commandAction
 * looks up the pressed Command and forwards that id. Content set or inserted through this class is
 * cut to the box's current capacity.
 */
package bridano;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextInputBox extends TextBox implements CommandListener, StringSource {
    private DisplayManager manager;

    private Displayable previous;

    private KeyValueStore commands = new KeyValueStore();
    private ResultListener handler;

    public TextInputBox(ResultListener handler, DisplayManager manager, String title, String content) {
        this(handler, manager, title, content, 0);
    }

    public TextInputBox(ResultListener handler, DisplayManager manager, String title, String content, int type) {
        super(title, "", 500, type);
        // Tries to raise the capacity from 500 to 4096; a device may grant less or throw, and if
        // it throws the 500 limit stays.
        try { this.setMaxSize(4096); } catch (Throwable error) {}

        // Runs after the resize, so the initial content is cut to whatever capacity was granted.
        this.setString(content);
        this.handler = handler;
        this.manager = manager;
        this.setCommandListener(this);
    }

	public final void showFrom(Displayable previous) {
        this.previous = previous;
        manager.show(this);
	}

    public final void commandAction(Command command, Displayable screen) {
        // Commands not added through addCommandLabel are ignored.
        if (this.commands.containsKey(command)) this.handler.onResult(((Integer) this.commands.getValue(command)).intValue());
    }

    public final void addCommandById(int id, int label, int type) {
        this.addCommandLabel(id, Localizer.get(label), type);
    }

    public final void addCommandLabel(int id, String label, int type) {
        Command command = new Command(label, type, 0);
        this.commands.putValue(command, new Integer(id));
        super.addCommand(command);
    }

    /**
    * Sets the content of the TextBox to the specified String, truncating to
    * the maximum length of the text box if necessary.
    */
    public final void setString(String content) {
        int maxChars = this.getMaxSize();
        if (content.length() > maxChars) content = content.substring(0, maxChars);
        super.setString(content);
    }

	public final String getString() {
        return super.getString();
	}

    public final int getCaretPosition() {
        return super.getCaretPosition();
    }

    /**
    * Inserts a string into the text box contents, at the specified position.
    */
    public final void insert(String text, int position) {
        String content = this.getString();

        if (position < 0) position = 0;
        // The position is clamped to 0 through the content length, so -3 becomes 0.
        if (position > content.length()) position = content.length();

        int maxChars = this.getMaxSize();

        int space = maxChars - this.size();

        // Keeps only what fits, so with a capacity of 4096 and 4090 characters present, 6
        // characters of the text are kept.
        if (text.length() > space) text = text.substring(0, space);
        super.insert(text, position);
    }

    /**
    * Goes back to the previous screen.
    */
    public final void goBack() {
        // Does nothing unless showFrom has recorded a screen.
        if (this.previous != null) this.manager.show(previous);
    }
}
