package bridano;

final class ConnectionForm extends ChatCanvas {
	private TextField hostField;
	private TextField portField;
	private SelectField sslChoice;
	private CheckBoxItem proxyField;
	private CheckBoxItem timeoutField;
	private SelectField timeoutChoice;
	private String networkName;


	public ConnectionForm(DisplayManager displayManager, String networkName) {
		super(displayManager);

		setHeader(Localizer.get(56));
		addCommand(255, 5, 1);
		addCommand(254, 3, 2);
		this.networkName = networkName;

		sslChoice = new SelectField(this, Localizer.get(267));
		// For these two networks only the encrypted option is offered, and onResult never writes
		// the encryption setting for them.
		if (this.networkName.equals("Google Talk") || this.networkName.equals("SyriaMoon")) {
			sslChoice.addOptionWithIcon("ssl_always", Localizer.get(265), IconSet.getIcon(27));
			sslChoice.selectByName("ssl_always");
		} else {
			sslChoice.addOptionWithIcon("ssl_always", Localizer.get(265), IconSet.getIcon(27));
			sslChoice.addOptionWithIcon("no_encryption", Localizer.get(266), IconSet.getIcon(27));
			sslChoice.selectByName(SettingsStore.encryption);
		}
		addItem(sslChoice);

		// This checkbox edits SettingsStore.compression even though the field is named proxyField.
		proxyField = new CheckBoxItem(this, Localizer.get(215), SettingsStore.compression);
		addItem(proxyField);

		hostField = new TextField(this, Localizer.get(71), SettingsStore.host);
		addItem(hostField);
		portField = new TextField(this, Localizer.get(72), SettingsStore.port, 5);
		addItem(portField);

		timeoutChoice = new SelectField(this, Localizer.get(262));
			// Option values are milliseconds, and the saved pingInterval must equal one of them to
			// be preselected.
			timeoutChoice.addOptionWithIcon("20000", "20 sec.", IconSet.getIcon(27));
			timeoutChoice.addOptionWithIcon("40000", "40 sec.", IconSet.getIcon(27));
			timeoutChoice.addOptionWithIcon("60000", "60 sec.", IconSet.getIcon(27));
			timeoutChoice.addOptionWithIcon("100000", "100 sec.", IconSet.getIcon(27));
			timeoutChoice.addOptionWithIcon("180000", "3 min.", IconSet.getIcon(27));
			timeoutChoice.addOptionWithIcon("200000", "200 sec.", IconSet.getIcon(27));
			timeoutChoice.addOptionWithIcon("300000", "5 min.", IconSet.getIcon(27));
			timeoutChoice.addOptionWithIcon("600000", "10 min.", IconSet.getIcon(27));
			timeoutChoice.addOptionWithIcon("1200000", "20 min.", IconSet.getIcon(27));
			timeoutChoice.selectByName(SettingsStore.pingInterval + "");
		addItem(timeoutChoice);

		timeoutField = new CheckBoxItem(this, Localizer.get(261), SettingsStore.pingReconnect);
		addItem(timeoutField);
	}


	public final void onResult(int id) {
		if (id == 255) {
			if (!networkName.equals("Google Talk") && !networkName.equals("SyriaMoon")) {
				SettingsStore.encryption = sslChoice.getSelectedValue();
			}
			SettingsStore.compression = proxyField.isChecked();
			// Host and port are trimmed before saving; the port stays a string.
			SettingsStore.host = hostField.getString().trim();
			SettingsStore.port = portField.getString().trim();
			SettingsStore.pingReconnect = timeoutField.isChecked();
			// The millisecond value is parsed back from the selected option.
			SettingsStore.pingInterval = Platform.parseIntSafe(timeoutChoice.getSelectedValue());
			SettingsStore.saveSettings();
			goBack();
		} else if (id == 254) {
			goBack();
		} else {
			super.onResult(id);
		}
	}
}
