package bridano;

final class AccountForm extends ChatCanvas {
	private TextField serverField;
	private SelectField portChoice;
	private TextField priorityField;
	private ResultListener accountType;
	private int accountIndex;


	/**
	 * port must match one of the option values "1" to "6"; the priority is shown as text and
	 * clamped again when read back.
	 */
	public AccountForm(DisplayManager displayManager, ResultListener accountType, int accountIndex, int port, String server, int priority) {
		super(displayManager);

		this.accountType = accountType;
		this.accountIndex = accountIndex;

		setHeader(Localizer.get(149));
		addCommand(255, 2, 1);
		addCommand(254, 1, 2);

		portChoice = new SelectField(this, Localizer.get(54));
			portChoice.addOptionWithIcon("1", Localizer.get(144), TitledRow.getKindIcon(1));
			portChoice.addOptionWithIcon("4", Localizer.get(145), TitledRow.getKindIcon(4));
			portChoice.addOptionWithIcon("3", Localizer.get(147), TitledRow.getKindIcon(3));
			portChoice.addOptionWithIcon("5", Localizer.get(148), TitledRow.getKindIcon(5));
			portChoice.addOptionWithIcon("2", Localizer.get(146), TitledRow.getKindIcon(2));
			portChoice.addOptionWithIcon("6", Localizer.get(220), TitledRow.getKindIcon(6));
			// Selection is by string value, so the int port is converted to text first.
			portChoice.selectByName(port + "");
		this.addItem(portChoice);

		serverField = new TextField(this, Localizer.get(150), server, 0, 3);
		this.addItem(serverField);

		priorityField = new TextField(this, Localizer.get(151), priority + "", 5);
		this.addItem(priorityField);

		selectItem(0);
	}


	public final void onResult(int id) {
		// OK passes the stored account index back to the listener; the form does not save the
		// values itself.
		if (id == 255) accountType.onResult(accountIndex);
		else if (id == 254) goBack();
		else super.onResult(id);
	}


	public final int getPort() {
		int port = 0;
		// The selected value is one of the option strings, parsed back to an int.
		port = Platform.parseIntSafe(portChoice.getSelectedValue());
		return port;
	}


	public final String getServer() {
		return serverField.getString();
	}


	public final int getPriority() {
		int priority = 0;
		priority = Platform.parseIntSafe(priorityField.getString());
		// Clamped to -128..127, so 500 gives 127 and -300 gives -128.
		if (priority < -128) priority = -128;
		if (priority > 127) priority = 127;
		return priority;
	}
}
