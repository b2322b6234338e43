/*
 * Connection settings screen that loads encryption, compression, host, port, ping interval and
 * reconnect choices from SettingsStore. Command 255 writes them back, saves and returns; command
 * 254 returns without saving. networkName must be non-null, because both the constructor and
 * onResult compare it with equals.
 */
package bridano;

final class ConnectionForm extends ChatCanvas {
	private TextField hostField;
	private TextField portField;
	private SelectField sslChoice;
	private CheckBoxItem compressionCheck;
	private CheckBoxItem reconnectCheck;
	private SelectField pingIntervalChoice;
	private String networkName;


	public ConnectionForm(DisplayManager displayManager, String networkName) {
		super(displayManager);

		setHeader(Localizer.get(56));
		addCommand(255, 5, 1);
		addCommand(254, 3, 2);
		this.networkName = networkName;

		sslChoice = new SelectField(this, Localizer.get(267));
		// For two specific network names, only the always-encrypt option is offered and it is
		// preselected.
		if (this.networkName.equals("Google Talk") || this.networkName.equals("SyriaMoon")) {
			sslChoice.addOptionWithIcon("ssl_always", Localizer.get(265), IconSet.getIcon(27));
			sslChoice.selectByName("ssl_always");
		} else {
			sslChoice.addOptionWithIcon("ssl_always", Localizer.get(265), IconSet.getIcon(27));
			sslChoice.addOptionWithIcon("no_encryption", Localizer.get(266), IconSet.getIcon(27));
			sslChoice.selectByName(SettingsStore.encryption);
		}
		addItem(sslChoice);

		compressionCheck = new CheckBoxItem(this, Localizer.get(215), SettingsStore.compression);
		addItem(compressionCheck);

		hostField = new TextField(this, Localizer.get(71), SettingsStore.host);
		addItem(hostField);
		portField = new TextField(this, Localizer.get(72), SettingsStore.port, 5);
		addItem(portField);

		pingIntervalChoice = new SelectField(this, Localizer.get(262));
			// Option values are milliseconds, as the labels show: 20000 is listed as 20 sec.
			pingIntervalChoice.addOptionWithIcon("20000", "20 sec.", IconSet.getIcon(27));
			pingIntervalChoice.addOptionWithIcon("40000", "40 sec.", IconSet.getIcon(27));
			pingIntervalChoice.addOptionWithIcon("60000", "60 sec.", IconSet.getIcon(27));
			pingIntervalChoice.addOptionWithIcon("100000", "100 sec.", IconSet.getIcon(27));
			pingIntervalChoice.addOptionWithIcon("180000", "3 min.", IconSet.getIcon(27));
			pingIntervalChoice.addOptionWithIcon("200000", "200 sec.", IconSet.getIcon(27));
			pingIntervalChoice.addOptionWithIcon("300000", "5 min.", IconSet.getIcon(27));
			pingIntervalChoice.addOptionWithIcon("600000", "10 min.", IconSet.getIcon(27));
			pingIntervalChoice.addOptionWithIcon("1200000", "20 min.", IconSet.getIcon(27));
			pingIntervalChoice.selectByName(SettingsStore.pingInterval + "");
		addItem(pingIntervalChoice);

		reconnectCheck = new CheckBoxItem(this, Localizer.get(261), SettingsStore.pingReconnect);
		addItem(reconnectCheck);
	}


	public final void onResult(int id) {
		if (id == 255) {
			// The same two networks never write the encryption setting, so their forced choice is
			// not stored.
			if (!networkName.equals("Google Talk") && !networkName.equals("SyriaMoon")) {
				SettingsStore.encryption = sslChoice.getSelectedValue();
			}
			SettingsStore.compression = compressionCheck.isChecked();
			// Host and port are stored trimmed, and the port stays a string.
			SettingsStore.host = hostField.getString().trim();
			SettingsStore.port = portField.getString().trim();
			SettingsStore.pingReconnect = reconnectCheck.isChecked();
			// The interval is parsed from the chosen option value, so "180000" gives 180000 ms (3
			// min.).
			SettingsStore.pingInterval = Platform.parseIntSafe(pingIntervalChoice.getSelectedValue());
			// All fields are applied to SettingsStore first and then persisted in one call.
			SettingsStore.saveSettings();
			goBack();
		} else if (id == 254) {
			goBack();
		} else {
			super.onResult(id);
		}
	}
}
