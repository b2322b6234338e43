package bridano;

/**
 * Room join / bookmark form: room, server, nick, password, whether joins and leaves are shown,
 * and whether to join right away.
 */
final class AccountEditScreen2 extends ChatCanvas {

	private RoomBookmark room;
	private TextField roomField;
	private TextField serverField;
	private TextField nickField;
	private TextField passwordField;
	private CheckBoxItem presenceCheck;
	private CheckBoxItem joinCheck;
	/**
	 * Kept so onResult can tell OK apart from every other command.
	 */
	private int okCommand;

	/**
	 * Edits a stored bookmark; the form starts with "join now" off.
	 */
	public AccountEditScreen2(DisplayManager display, RoomBookmark room, ResultListener listener, int okCommand) {
		this(display, room, listener, okCommand, false);
	}

	/**
	 * joinNow is the starting value of the "join now" box; true for a new room.
	 */
	public AccountEditScreen2(DisplayManager display, RoomBookmark room, ResultListener listener, int okCommand, boolean joinNow) {
		super(display);
		this.room = room;

		setListener(listener);

		// The header text depends on joinNow, so a new room and a stored bookmark get different
		// titles.
		setHeader(Localizer.get(joinNow ? 96 : 97));
		this.okCommand = okCommand;
		addCommand(okCommand, 5, 1);
		addCommand(7566134, 3, 2);

		roomField = new TextField(this, Localizer.get(238), room.room);
		addItem(roomField);
		serverField = new TextField(this, Localizer.get(269), room.server, 4);
		addItem(serverField);
		nickField = new TextField(this, Localizer.get(154), room.nick);
		addItem(nickField);
		// Constraint 65536 makes the field draw the password masked with '*'.
		passwordField = new TextField(this, Localizer.get(58), room.password, 65536);
		addItem(passwordField);
		presenceCheck = new CheckBoxItem(this, Localizer.get(37), room.showPresence);
		addItem(presenceCheck);
		joinCheck = new CheckBoxItem(this, Localizer.get(195), joinNow);
		addItem(joinCheck);

		selectItem(0);
	}

	/**
	 * OK is refused while the room name or the nick is empty.
	 */
	public void onResult(int result) {
		// && binds tighter than ||, so every other command always passes; OK passes only with a
		// room and a nick that are non-empty after trimming.
		if (result != okCommand || roomField.getString().trim().length() > 0 && nickField.getString().trim().length() > 0) {
			super.onResult(result);
		}
	}

	/**
	 * The bookmark given to the constructor, updated from the fields.
	 */
	public final RoomBookmark getRoom() {
		// Writes into the bookmark passed in rather than a copy; all fields but the password are
		// trimmed, so spaces in a password are kept.
		room.room = roomField.getString().trim();
		room.server = serverField.getString().trim();
		room.nick = nickField.getString().trim();
		room.password = passwordField.getString();
		room.showPresence = presenceCheck.isChecked();
		return room;
	}

	public final boolean joinNow() {
		return joinCheck.isChecked();
	}
}
