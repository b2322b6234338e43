/*
 * Builds an update dialog from a version-server response. When the response begins with
 * "need_update", the version and jar size are cut from the descriptor block, and any release notes
 * are shown with them. Command 255 is then offered, which opens a download page carrying the
 * stored phone value and exits the app. Any other response shows a single message. The
 * caller-supplied back command is passed to the listener.
 */
package bridano;

/**
 * Software update dialog.
 */
final class UpdateScreen extends ChatCanvas {
    /** Command identifier. */
    private int backCommandId;
    /** Upper layer listener for updates. */
    private ResultListener listener;
    /** Main message. */
    private StyledText messageLabel;
    /** Release notes. */
    private StyledText extraLabel;

    /**
     * Constructor.
     *
     * @param displayManager Display manager.
     * @param response Version server response with version information
     * @param listener Result listener that accepts user's choice
     * @param backCommandId Cancel button id
     */
    public UpdateScreen(DisplayManager displayManager, String response, ResultListener listener, int backCommandId) {
        super(displayManager);
        this.setFullScreenMode(true);
        this.backCommandId = backCommandId;
        this.listener = listener;
        this.setContentAlignment(1);
        this.setHeader(Localizer.get(47));
        this.messageLabel = new StyledText(this, "", 1, false);
        this.extraLabel = new StyledText(this, "", 0, false);
        int labelId;
        if (response.startsWith("need_update")) {
            // substringBetween returns "" when either marker is missing, so a malformed response
            // yields an empty version, size and notes rather than an exception.
            String descriptor = StringUtil.substringBetween(response, "<pre id=jad>", "</pre>");
            String version = StringUtil.substringBetween(descriptor, "MIDlet-Version: ", "\r\n");
            String jarSize = StringUtil.substringBetween(descriptor, "MIDlet-Jar-Size: ", "\r\n");
            String releaseNotes = StringUtil.substringBetween(response, "<pre id=version>", "</pre>");
            // Integer division truncates, so a jar size of 153600 bytes shows as 150 Kb and 1500
            // bytes shows as 1 Kb.
            int sizeKb = Platform.parseIntSafe(jarSize) / 1024;
            String message = new StringBuffer().append(Localizer.get(48)).append("\n").append("\n").append(Localizer.get(28))
                    .append(": ").append(version).append("\n").append(Localizer.get(29)).append(": ").append(sizeKb)
                    .append(" Kb\n").append("\n").append(Localizer.get(49)).append("\n").toString();
            this.messageLabel.setText(message);
            this.addItem(this.messageLabel);
            // The notes label is added only when notes were found, so no empty heading appears.
            if (releaseNotes.length() > 0) {
                this.extraLabel.setText(new StringBuffer().append("\n").append(Localizer.get(50)).append(":\n\n")
                        .append(releaseNotes).toString());
                this.addItem(this.extraLabel);
            }

            this.addCommand(255, 26, 1);
            labelId = 27;
        } else {
            this.messageLabel.setText(Localizer.get(51));
            this.addItem(this.messageLabel);
            labelId = 1;
        }

        // The back button's label depends on the branch: label 27 beside the update offer, and
        // label 1 when no update is needed.
        this.addCommand(this.backCommandId, labelId, 2);
        this.selectItem(0);
    }

    /** Handles commands. */
    public final void onResult(int commandId) {
        if (commandId == 255) {
            Platform.openUrl(new StringBuffer().append("http://get.messenger.example/?m=").append(SettingsStore.phone)
                    .toString());
            Platform.exitApp();
        } else if (commandId == this.backCommandId) {
            this.listener.onResult(commandId);
        } else {
            super.onResult(commandId);
        }
    }
}
