/*
 * Form for editing a status choice, a free status text and a numeric priority, with the fields
 * filled from the constructor arguments. Command 255 passes only the stored result code to the
 * listener, and command 254 goes back. The entered values stay in the fields and are read
 * afterwards through getStatus, getStatusText and getPriority.
 */
package bridano;

final class AccountForm extends ChatCanvas {
	private TextField statusTextField;
	private SelectField statusChoice;
	private TextField priorityField;
	private ResultListener resultListener;
	private int resultCode;


	public AccountForm(DisplayManager displayManager, ResultListener resultListener, int resultCode, int status, String statusText, int priority) {
		super(displayManager);

		this.resultListener = resultListener;
		this.resultCode = resultCode;

		setHeader(Localizer.get(149));
		addCommand(255, 2, 1);
		addCommand(254, 1, 2);

		// Each option value is the status number as text, matching the icon kind it shows; the
		// display order differs from numeric order.
		statusChoice = new SelectField(this, Localizer.get(54));
			statusChoice.addOptionWithIcon("1", Localizer.get(144), TitledRow.getKindIcon(1));
			statusChoice.addOptionWithIcon("4", Localizer.get(145), TitledRow.getKindIcon(4));
			statusChoice.addOptionWithIcon("3", Localizer.get(147), TitledRow.getKindIcon(3));
			statusChoice.addOptionWithIcon("5", Localizer.get(148), TitledRow.getKindIcon(5));
			statusChoice.addOptionWithIcon("2", Localizer.get(146), TitledRow.getKindIcon(2));
			statusChoice.addOptionWithIcon("6", Localizer.get(220), TitledRow.getKindIcon(6));
			// Selection is by string value, so the int status is converted to text first.
			statusChoice.selectByName(status + "");
		this.addItem(statusChoice);

		statusTextField = new TextField(this, Localizer.get(150), statusText, 0, 3);
		this.addItem(statusTextField);

		priorityField = new TextField(this, Localizer.get(151), priority + "", 5);
		this.addItem(priorityField);

		selectItem(0);
	}


	public final void onResult(int id) {
		if (id == 255) resultListener.onResult(resultCode);
		else if (id == 254) goBack();
		else super.onResult(id);
	}


	public final int getStatus() {
		int status = 0;
		status = Platform.parseIntSafe(statusChoice.getSelectedValue());
		return status;
	}


	public final String getStatusText() {
		return statusTextField.getString();
	}


	/**
	 * Clamps to the signed byte range, so an entry of 300 yields 127 and -500 yields -128.
	 */
	public final int getPriority() {
		int priority = 0;
		priority = Platform.parseIntSafe(priorityField.getString());
		if (priority < -128) priority = -128;
		if (priority > 127) priority = 127;
		return priority;
	}
}
