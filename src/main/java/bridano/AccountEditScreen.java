package bridano;

final class AccountEditScreen extends ChatCanvas {

	private StyledText hostField;
	private StyledText jidField;
	private ImageItem passwordField;

	/**
	 * The currentJid value pre-fills the JID field and the host field starts with a localized
	 * hint.
	 */
	public AccountEditScreen(DisplayManager display, ResultListener listener, GroupKey currentJid, int okCommand, int cancelCommand) {
		super(display);

		setListener(listener);

		setContentAlignment(1);
		setHeader(Localizer.get(45));
		addCommand(okCommand, 26, 1);
		addCommand(cancelCommand, 27, 2);

		passwordField = new ImageItem(this, IconSet.getIcon(37));
		addItem(passwordField);

		jidField = new StyledText(this, currentJid.jid, getStyle(), 1);
		addItem(jidField);

		hostField = new StyledText(this, Localizer.get(46), 1);
		addItem(hostField);
	}
}
