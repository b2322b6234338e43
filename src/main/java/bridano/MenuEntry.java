package bridano;

/**
 * A simple dataclass representing a line in a popup menu.
 * An entry has a label and either an optional icon or a
 * checked state.
 */
final class MenuEntry {

    /**
     * Name of the menu entry, used to identify it.
     **/
    public String name;

    /**
     * Label will be shown on the screen.
     **/
    public String label;

    /**
     * Icon shown at the beginning of the menu entry.
     **/
    public SafeImage icon;

    /**
     * Flag if the entry is checked.
     **/
    public boolean checked;
    /**
     * Flag to use the checked flag or not.
     **/
    public boolean hasFlag;

    /**
     * Constructor for an empty entry.
     * Name and label are set to the empty string,
     * no icon and not checked
     */
    public MenuEntry() {
        // Strings start empty rather than null so callers can read the length without a null
        // check.
        name = "";
        label = "";
        icon = null;
        checked = false;
        hasFlag = false;
    }

    /**
     * Constructor for an entry by name and icon.
     * Checked is set to false.
     * @param newName  name of the entry
     * @param newIcon  icon. Label will be set to the name
     */
    public MenuEntry(String newName, SafeImage newIcon) {
        // The name doubles as the label, so renaming an entry later does not change what is shown.
        name = newName;
        label = newName;
        icon = newIcon;
        checked = false;
        hasFlag = false;
    }

    /**
     * Constructor for an entry by name and label.
     * No icon is set and checked is set to false.
     * @param newName  name of the entry
     * @param newLabel  Label which will be shown to the user
     */
    public MenuEntry(String newName, String newLabel) {
        // Without an icon or flag the entry is drawn with its label only.
        name = newName;
        label = newLabel;
        icon = null;
        checked = false;
        hasFlag = false;
    }

    /**
     * Constructor for an entry by name, label and checked state.
     * No icon is set; the checked flag is used.
     * @param newName  name of the entry
     * @param newLabel  Label which will be shown to the user
     * @param newChecked  checked state.
     */
    public MenuEntry(String newName, String newLabel, boolean newChecked) {
        name = newName;
        label = newLabel;
        icon = null;
        // Only this constructor sets hasFlag, so only entries built with a checked state show a
        // checkbox; all others ignore the checked field.
        hasFlag = true;
        checked = newChecked;
    }

    /**
     * Constructor for an entry by name, label and icon.
     * Checked is set to false
     * @param newName  name of the entry
     * @param newLabel  Label which will be shown to the user
     * @param newIcon  icon which will be shown to the user
     */
    public MenuEntry(String newName, String newLabel, SafeImage newIcon) {
        // The icon and the checked flag exclude each other: hasFlag stays false whenever an icon
        // can be given.
        name = newName;
        label = newLabel;
        icon = newIcon;
        checked = false;
        hasFlag = false;
    }
}
