package bridano;

/** File sending form. */
final class FilePickerForm extends ChatCanvas {
    /** File sending listener */
    private ResultListener listener;
    /** OK button identifier */
    private int okCommandId;
    /** Cancel button identifier */
    private int cancelCommandId;
    /** File Transfer task */
    private TransferTask task;
    /** Path input field */
    private TextField pathField;
    /** Sender's name label */
    private StyledText nameLabel;
    /** File name and size label */
    private StyledText sizeLabel;
    /** File icon */
    private ImageItem iconItem;
    /** File browser form instance */
    private FileBrowserForm fileBrowser = null;

    /**
     * Constructs file picker form.
     *
     * @param displayManager  Display manager instance.
     * @param task            File transfer (task).
     * @param path            File path to pre-enter.
     * @param listener        Picker listener.
     * @param okCommandId     Identifier for OK button that is returned in the onResult.
     * @param cancelCommandId Identifier for Cancel button that is returned in
     *                        the onResult
     */
    public FilePickerForm(DisplayManager displayManager, TransferTask task, String path, ResultListener listener, int okCommandId, int cancelCommandId) {
        super(displayManager);
        this.setContentAlignment(1);
        this.task = task;
        this.setHeader(Localizer.get(197));
        this.listener = listener;
        this.okCommandId = okCommandId;
        this.cancelCommandId = cancelCommandId;
        this.addCommand(this.okCommandId, 94, 1);
        this.addCommand(this.cancelCommandId, 199, 2);
        this.iconItem = new ImageItem(this, IconSet.getIcon(37));
        this.addItem(this.iconItem);
        this.nameLabel = new StyledText(this, this.task.getContact().name + " " + Localizer.get(196), 1);
        this.addItem(this.nameLabel);
        this.sizeLabel = new StyledText(this, this.task.getFileName() + " (" + StringUtil.formatKilobytes(this.task.getSize()) + " KB)", this.getSmallFont(), 1);
        this.addItem(this.sizeLabel);
        this.pathField = new TextField(this, Localizer.get(198), path);
        // Action keys 1, 4, 5 and 30 on the path field all raise command 255, which opens the file
        // browser.
        this.pathField.mapAction(1, 255);
        this.pathField.mapAction(4, 255);
        this.pathField.mapAction(5, 255);
        this.pathField.mapAction(30, 255);
        this.addItem(this.pathField);
        // The path field is added last and starts selected.
        this.selectItem(this.getItemCount() - 1);
    }

    /**
     * Handles commands.
     *
     * @param commandId Command identifier.
     */
    public final void onResult(int commandId) {
        if (commandId == 255) {
            String path = this.getPath();
            String fileName = "";
            String directory = "";
            if (path.length() > 0) {
                // Searching from length - 2 skips a trailing slash, so "a/b/" splits into
                // directory "a/" and name "b/". With no slash, the whole path becomes the name and
                // the directory is empty.
                int slashIndex = path.lastIndexOf(47, path.length() - 2);
                fileName = path.substring(slashIndex + 1);
                directory = path.substring(0, slashIndex + 1);
            }
            // The browser reports its choice back to this form as command 254.
            this.fileBrowser = new FileBrowserForm(this.getNavigator(), directory, fileName, true, this, 254, 5);
            this.fileBrowser.show(this);
        } else if (commandId == 254) {
            // The selected path from the browser replaces the field text, and this form is shown
            // again.
            this.pathField.setText(this.fileBrowser.getSelectedName());
            this.getNavigator().show(this);
        } else if (commandId == this.okCommandId) {
            // OK and Cancel only forward their id. The listener can read the entered path through
            // getPath.
            this.listener.onResult(commandId);
        } else if (commandId == this.cancelCommandId) {
            this.listener.onResult(commandId);
        } else {
            super.onResult(commandId);
        }
    }

    /** Returns entered path. */
    public final String getPath() {
        return this.pathField.getString();
    }

    /** Returns transfer task. */
    public final TransferTask getTask() {
        return this.task;
    }
}
