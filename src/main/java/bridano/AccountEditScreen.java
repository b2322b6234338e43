package bridano;

final class AccountEditScreen extends ChatCanvas {

	private StyledText questionText;
	private StyledText jidField;
	private ImageItem iconItem;

	/**
	 * The contact's JID pre-fills the JID field and the question field starts with a localized
	 * hint.
	 */
	public AccountEditScreen(DisplayManager display, ResultListener listener, Contact contact, int okCommand, int cancelCommand) {
		super(display);

		setListener(listener);

		setContentAlignment(1);
		setHeader(Localizer.get(45));
		addCommand(okCommand, 26, 1);
		addCommand(cancelCommand, 27, 2);

		iconItem = new ImageItem(this, IconSet.getIcon(37));
		addItem(iconItem);

		jidField = new StyledText(this, contact.jid, getBoldFont(), 1);
		addItem(jidField);

		questionText = new StyledText(this, Localizer.get(46), 1);
		addItem(questionText);
	}
}
