package bridano;

/**
 * The main settings screen.
 * Listener will be notified after the user saved the settings.
 */
final class SettingsScreen extends ChatCanvas {
    /**
     * The font size selector.
     **/
    private SelectField fontSizeChoice;
    
    /**
     * The volume slider.
     **/
    private Slider volumeSlider;
    
    /**
     * The vibrate yes/no checkbox.
     **/
    private CheckBoxItem vibrateCheck;
    
    /**
     * The listener notified after saving.
     **/
    private ResultListener listener;
    
    private int resultCode;
    
    /**
     * Generates a new settings canvas.
     *
     * @param processor  listener notified after saving
     * @param reply  result sent to the listener
     */
    public SettingsScreen(
        DisplayManager navigator, ResultListener processor, final int reply) {
        super(navigator);
        listener = processor;
        resultCode = reply;
        setHeader(Localizer.get(24));
        addCommand(255, 5,
            1);
        addCommand(
            7566134, 3, 2);
        
        fontSizeChoice = new SelectField(
            this, Localizer.get(41));
        fontSizeChoice.addOption(Localizer.get(139),
            IconSet.getIcon(27));
        fontSizeChoice.addOption(Localizer.get(140),
            IconSet.getIcon(27));
        fontSizeChoice.addOption(Localizer.get(141),
            IconSet.getIcon(27));
        // Find out, which item shall be selected
        String selected = "";
        // Font sizes 8, 0 and 16 map to the three options; any other size leaves nothing selected.
        if (SettingsStore.defaultFontSize == 8) {
            selected = Localizer.get(139);
        } else if (SettingsStore.defaultFontSize == 0) {
            selected = Localizer.get(140);
        } else if (SettingsStore.defaultFontSize == 16) {
            selected = Localizer.get(141);
        }
        // Select the current font size
        fontSizeChoice.selectByValue(selected);
        addItem(fontSizeChoice);
        
        volumeSlider = new Slider(this,
            Localizer.get(42),
            SettingsStore.notifyVolume);
        addItem(volumeSlider);
        
        vibrateCheck = new CheckBoxItem(
            this, Localizer.get(43),
            SettingsStore.notifyVibrate);
        addItem(vibrateCheck);
        
        selectItem(0);
    }
    
    /**
     * Save the settings on result 255, pass all others on.
     */
    public final void onResult(int result) {
        if (result == 255) {
            // Eventually update font size
            String size = fontSizeChoice.getSelectedText();
            // The choice is matched by its localized text, so the labels must stay distinct; no
            // match keeps the old size.
            if (size.equals(Localizer.get(139))) {
                SettingsStore.defaultFontSize = 8;
            } else if (size.equals(Localizer.get(140))) {
                SettingsStore.defaultFontSize = 0;
            } else if (size.equals(Localizer.get(141))) {
                SettingsStore.defaultFontSize = 16;
            }
            
            SettingsStore.notifyVolume = volumeSlider.getPercent();
            SettingsStore.notifyVibrate = vibrateCheck.isChecked();
            // Settings are saved before the listener is told, so it sees the stored values.
            SettingsStore.saveSettings();
            if (listener != null) {
                listener.onResult(resultCode);
            }
            goBack();
        } else {
            super.onResult(result);
        }
    }
}
