package bridano;

/**
 * Main application screen flow for initial startup. Checks for updates and then
 * the login.
 */
public final class MainFlow implements SizeListener, ResultListener
{
	/**
	 * Scheduler that fires the startup step shortly after launch
	 */
	private Scheduler startTimer = new Scheduler();
	/**
	 * Each timer fires onSizeChanged with its own id: 1 for start, 2 for login, 3 for update
	 * polling.
	 */
	private Scheduler loginTimer = new Scheduler();
	private Scheduler updateTimer = new Scheduler();

	public static String updateMessage = "";
	public static boolean updateChecked = false;
	public static ChatScreen chatScreen;

	public static TextInputForm waitScreen;

	private DisplayManager navigator;

	public MainFlow(DisplayManager navigator)
	{
		instance = this;

		this.navigator = navigator;
		this.navigator.show(new SplashCanvas());

		// wait a fraction of a second and then start up

		startTimer.scheduleOnce(this, 1, 200);
	}

	private static void showAlert(String title, String message, int actionCode, int softKey)
	{
		waitScreen.setHeader(title);
		waitScreen.setText(message);
		waitScreen.setListenerWithCommand(instance, actionCode, softKey);
		waitScreen.setBottomText("");
		waitScreen.show(waitScreen);
	}

	private static void resetDisplay()
	{
		waitScreen.stopCycle();
		waitScreen.setHeader("");
	}

	/**
	 * Used as the timer callback; the id chooses the startup step and is not a size.
	 */
	public final void onSizeChanged(int timerId)
	{
		if (timerId == 1)
		{
			// Starting up - check whether we have the updated version.
			startUpdateCheck();
		}
		else if (timerId == 2)
		{
			startConnection();
		}
		else if (timerId == 3)
		{
			// Poll for the result of the update check
			handleUpdateNeeded();
		}
	}

	private void startUpdateCheck()
	{
		SettingsStore.loadSettings();

		// Gives the install a random 8-character id the first time.
		if (SettingsStore.uniqId.length() == 0)
		{
			SettingsStore.uniqId = StringUtil.randomAlphanumeric(8);
		}

		String language = SettingsStore.language;

		// Old language codes are mapped to current ones before the right-to-left flag and the
		// strings are worked out.
		if (language.equals("ab"))
		{
			language = "ar";
		}
		else if (language.equals("cz"))
		{
			language = "cs";
		}
		else if (language.equals("cn"))
		{
			language = "zh";
		}
		else if (language.equals("ua"))
		{
			language = "uk";
		}
		SettingsStore.language = language;
		SettingsStore.rightToLeft = SettingsStore.language.equals("ar") || SettingsStore.language.equals("he");

		Localizer.load(SettingsStore.language);

		waitScreen = new TextInputForm(navigator, "", "", null, 0);

		// Check for an update at most every five days.

		if (SettingsStore.lastUpdate == 0)
		{
			SettingsStore.lastUpdate = new Timestamp().getSeconds();
		}
		else if ((new Timestamp().getSeconds() - SettingsStore.lastUpdate) >= (60 * 60 * 24 * 5))
		{
			SettingsStore.lastUpdate = new Timestamp().getSeconds();
			SettingsStore.saveSettings();

			showAlert(Localizer.get(142), Localizer.get(105), 251, 3);

			updateChecked = false;

			// The check runs off the UI thread; handleUpdateNeeded polls updateChecked every 500
			// ms until checkForUpdate sets it.
			new StartupThread().start();

			updateTimer.scheduleRepeating(this, 3, 500, 500);

			return;
		}

		if (SettingsStore.username.equals(""))
		{
			showLogin("");
		}
		else
		{
			showAlert(Localizer.get(138), Localizer.get(105), 254, 24);

			// After 3 s, timer id 2 continues into startConnection unless command 254 cancels it.
			loginTimer.scheduleOnce(instance, 2, 3000);
		}
	}

	public static void startConnection()
	{
		showAlert(Localizer.get(107), Localizer.get(105), 255, 24);

		chatScreen = new ChatScreen(instance.navigator);
		chatScreen.connect();
	}

	/**
	 * 255 stops a running connection, 254 skips the login wait, 251 leaves polling and goes on to
	 * connect; all except 251 end on the account form.
	 */
	public final void onResult(int commandId)
	{
		if (commandId == 255)
		{
			if (chatScreen != null) chatScreen.disconnect();

			resetDisplay();
			showLogin("");
		}
		else if (commandId == 254)
		{
			loginTimer.cancel();
			resetDisplay();
			showLogin("");
		}
		else if (commandId == 251)
		{
			updateTimer.cancel();
			resetDisplay();

			startConnection();
		}
	}

	/**
	 * An empty message shows the form with no error.
	 */
	public static void showLogin(String errorMessage)
	{
		AccountSetupForm form = new AccountSetupForm(instance.navigator);

		if (errorMessage.length() > 0)
		{
			form.showError(errorMessage);
		}

		instance.navigator.show(form);
	}

	private void handleUpdateNeeded()
	{
		if (updateChecked)
		{
			updateTimer.cancel();

			resetDisplay();

			if (updateMessage.startsWith("need_update"))
			{
				// The notice reports 251 back to onResult, which starts the download.
				navigator.show(new UpdateScreen(navigator, updateMessage, this, 251));
			}
			else
			{
				startConnection();
			}
		}
	}

	public static String fetchVersionInfo()
	{
		return HttpRequest.send("https://www.voicechat.example/needupdate.cgi", "version=5.70.02", "POST");
	}

	public static void checkForUpdate()
	{
		// Must be set before updateChecked, because the poller reads the message as soon as the
		// flag turns true.
		updateMessage = fetchVersionInfo();

		updateChecked = true;
	}

	private static MainFlow instance;
}
