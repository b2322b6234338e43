/*
 * Lets the user enter a phone number with a country code. A choice of country prefixes and a
 * number field are kept in step through onResult, and a name field appears only while the
 * add-contact box is ticked. On confirm, the number must contain a known prefix; it is then stored
 * in the settings and the listener receives the result code. The prefix list is built once from
 * the translator table and shared by all instances through a static field.
 */
package bridano;

class CallerNumberScreen
extends ChatCanvas {
    private SelectField countryChoice;
    private TextField numberField;
    private CheckBoxItem addContactCheck;
    private TextField nameField;
    private ResultListener listener;
    private int resultCode;
    /**
     * Prefix strings ordered by their country names; null until the first screen loads them.
     */
    static ItemList countryPrefixes = null;

    public CallerNumberScreen(DisplayManager screenMgr, ResultListener listener, int resultCode) {
        super(screenMgr);
        this.listener = listener;
        this.resultCode = resultCode;
        this.setHeader(Localizer.get(224));
        this.addCommand(252, 78, 1);
        this.addCommand(7566134, 1, 2);
        this.countryChoice = new SelectField(this, Localizer.get(17));
        if (countryPrefixes == null) {
            CallerNumberScreen.loadCountryPrefixes();
        }
        // The first option has an empty value and stands for no prefix.
        this.countryChoice.addOptionWithIcon("", "<None>", IconSet.getIcon(27));
        for (int i = 0; i < countryPrefixes.size(); ++i) {
            String number = (String)countryPrefixes.elementAt(i);
            String desc = CallerNumberScreen.formatNumber(number);
            this.countryChoice.addOptionWithIcon(number, desc, IconSet.getIcon(27));
        }
        // Preselects from the prefix found in the digits of the last stored number.
        this.countryChoice.selectByValue(CallerNumberScreen.formatNumber(Translator.findPrefix(StringUtil.getDigits(SettingsStore.lastPhoneNumber))));
        // Action 12 of this field is handled as command 255 in onResult.
        this.countryChoice.mapAction(12, 255);
        this.addItem(this.countryChoice);
        this.numberField = new TextField(this, Localizer.get(9), SettingsStore.lastPhoneNumber, 3);
        // Edits of the number arrive as command 254 and toggles of the checkbox as 253.
        this.numberField.mapAction(12, 254);
        this.addItem(this.numberField);
        this.addContactCheck = new CheckBoxItem(this, Localizer.get(277), false);
        this.addContactCheck.mapAction(12, 253);
        this.addItem(this.addContactCheck);
        // Created here but only put on the form by command 253.
        this.nameField = new TextField(this, Localizer.get(235), "");
        // Focus starts on the number field when the stored number has any digits, otherwise on the
        // country choice.
        this.selectItem(StringUtil.getDigits(this.numberField.getString()).length() == 0 ? 0 : 1);
    }

    /**
     * 253 adds or removes the name field. 254 matches the typed digits to a prefix and shows a red
     * error footer when none is found. 255 replaces the number with "+" and the chosen prefix. 252
     * confirms. Any other code goes to the parent.
     */
    public final void onResult(int cmd) {
        switch (cmd) {
            case 253: {
                // show the extra field only while the checkbox is ticked
                if (this.addContactCheck.isChecked()) {
                    this.addItem(this.nameField);
                    break;
                }
                // Removes the name field wherever it sits; if it is not on the form, nothing
                // changes.
                for (int i = 0; i < this.getItemCount(); ++i) {
                    if (this.getItem(i) != this.nameField) continue;
                    this.removeItem(i);
                    break;
                }
                break;
            }
            case 254: {
                String digits = StringUtil.getDigits(this.numberField.getString());
                digits = Translator.findPrefix(digits);
                String desc = CallerNumberScreen.formatNumber(digits);
                this.countryChoice.selectByValue(desc);
                if (digits.length() == 0) {
                    this.numberField.setFooterText(Localizer.get(251));
                    this.numberField.setFooterColor(0xFF0000);
                    break;
                }
                this.numberField.setFooterText("");
                break;
            }
            case 255: {
                String prefix = this.countryChoice.getSelectedValue();
                // For example, choosing prefix 44 sets the text to "+44" and drops whatever was
                // typed; choosing the empty option gives just "+".
                this.numberField.setText("+" + prefix);
                break;
            }
            case 252: {
                // Runs the 254 check first, so the footer and the country choice match the final
                // text.
                this.onResult(254);
                String digits = StringUtil.getDigits(this.numberField.getString());
                // Without a known prefix the screen stays open and nothing is saved.
                if (Translator.findPrefix(digits).length() <= 0) break;
                SettingsStore.lastPhoneNumber = this.numberField.getString();
                SettingsStore.saveSettings();
                if (this.listener == null) break;
                this.listener.onResult(this.resultCode);
                break;
            }
            default: {
                super.onResult(cmd);
            }
        }
    }

    /**
     * Insertion sort: each name's position in sortedNames is looked up, and the prefix is inserted
     * at the same index in sortedPrefixes, so the two lists stay aligned entry by entry.
     */
    private static void loadCountryPrefixes() {
        KeyValueStore translations = Translator.getTable();
        ItemList prefixes = translations.keysVector();
        ItemList sortedNames = new ItemList();
        ItemList sortedPrefixes = new ItemList();
        // keep the prefixes ordered by their names
        for (int i = 0; i < prefixes.size(); ++i) {
            String prefix = (String)prefixes.elementAt(i);
            String name = (String)translations.getValue(prefix);
            int pos = StringUtil.findSortedPosition(sortedNames, name);
            sortedNames.insertElementAt(name, pos);
            sortedPrefixes.insertElementAt(prefix, pos);
        }
        countryPrefixes = sortedPrefixes;
    }

    /**
     * A prefix such as 44 becomes the translator's name for it followed by " (+44)"; an empty
     * prefix gives a fixed localized text.
     */
    private static String formatNumber(String number) {
        if (number.length() > 0) {
            String name = Translator.lookup(number);
            return name + " (+" + number + ")";
        }
        return Localizer.get(278);
    }

    public final String getContactName() {
        return this.nameField.getString();
    }

    public final boolean isAddContactChecked() {
        return this.addContactCheck.isChecked();
    }

    public final String getNumber() {
        return this.numberField.getString();
    }
}
