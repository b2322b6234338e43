/*
 * Restarts the program's start-up flow and drives the first-launch setup form with key codes and
 * command ids, checking its labels, validation messages, language switch, options menu and what
 * ends up in stored settings. restart stores a user name, builds a new MainFlow and waits past the
 * splash screen for the expected screen; shown polls because lcdui changes screens on its own
 * thread. fill sets the three account fields and focus selects a form item by identity, so keys
 * typed afterwards go to that item.
 */
package bridano;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4: start-up and the first-launch account setup form, driven through the form's own commands. */
public class StartupTest {
	/** Starts the program's flow again as Main does, with the given account stored in RMS. */
	static Object restart(String user, Class until) throws Exception {
		App.start();
		// Disconnects a chat screen left by an earlier test so its session is not still connected
		// while the new flow starts.
		if (MainFlow.chatScreen != null) MainFlow.chatScreen.disconnect();
		// An empty name leads to the setup form, a stored one to the login wait screen.
		SettingsStore.username = user;
		SettingsStore.saveSettings();
		new MainFlow(Settings.displayManager);
		// Waiting for the splash first keeps shown(until) from matching a screen of the same class
		// left over from the previous run.
		shown(SplashCanvas.class);
		return shown(until);
	}

	/** Waits for the display to show a screen of that class (lcdui switches screens on its event thread). */
	static Object shown(Class c) throws Exception {
		// At most 500 polls of 10 ms, about five seconds, before the assertion reports the screen
		// actually shown.
		for (int i = 0; i < 500 && !c.isInstance(App.current()); i++) Thread.sleep(10);
		assertTrue(String.valueOf(App.current()), c.isInstance(App.current()));
		return App.current();
	}

	static String footer(Object form, String field) throws Exception {
		// The error or hint text is held in the field's own footer, reached by a second App.get on
		// the field object.
		return ((StyledText) App.get(App.get(form, field), "footerField")).getText();
	}

	static void fill(Object form, String user, String password, String phone) throws Exception {
		((TextField) App.get(form, "usernameField")).setText(user);
		((TextField) App.get(form, "passwordField")).setText(password);
		((TextField) App.get(form, "phoneField")).setText(phone);
	}

	static void focus(ChatCanvas form, FormItem item) {
		// Compares by reference; an item not on the form changes nothing.
		for (int i = 0; i < form.getItemCount(); i++)
			if (form.getItem(i) == item) form.selectItem(i);
	}

	@Test
	public void firstStartShowsTheSetupFormWithLabelsFromTheStringTable() throws Exception {
		AccountSetupForm form = (AccountSetupForm) restart("", AccountSetupForm.class);
		assertEquals("Account type", ((StyledText) App.get(App.get(form, "accountChoice"), "labelField")).getText());
		assertEquals("Jabber ID", ((TextField) App.get(form, "usernameField")).getHint());
		assertEquals("Your phone number", ((TextField) App.get(form, "phoneField")).getHint());
		assertEquals("English", ((SelectField) App.get(form, "languageChoice")).getSelectedText());
	}

	@Test
	public void savingWithAMistakeMarksTheFieldAndSavesNothing() throws Exception {
		AccountSetupForm form = (AccountSetupForm) restart("", AccountSetupForm.class);
		// Each row holds user, password, phone, the field that should carry the error, and the
		// string id of that error.
		String[][] cases = {{"", "secret", "+44 20 7946 0000", "usernameField", "60"},
				{"alice@", "secret", "+44 20 7946 0000", "usernameField", "62"},
				{"alice@localhost", "", "+44 20 7946 0000", "passwordField", "65"},
				{"alice@localhost", "secret", "+999 123", "phoneField", "68"}};
		for (int i = 0; i < cases.length; i++) {
			fill(form, cases[i][0], cases[i][1], cases[i][2]);
			// -7 is the key that saves; on each mistake the form must stay shown.
			form.keyPressed(-7);
			assertEquals(Localizer.get(Integer.parseInt(cases[i][4])), footer(form, cases[i][3]));
			assertSame(form, App.current());
			// Reloading stored settings proves nothing was saved: the user name is still empty.
			SettingsStore.loadSettings();
			assertEquals("", SettingsStore.username);
		}
		// typing a number shows its country under the field
		TextField phone = (TextField) App.get(form, "phoneField");
		phone.setText("");
		focus(form, phone);
		// Two presses of '4' type "44" into the focused phone field, and its footer then names
		// that country code.
		form.keyPressed('4');
		form.keyPressed('4');
		assertEquals("Country (44) " + Translator.lookup("44"), footer(form, "phoneField"));
		form.keyPressed(-8); // clear
		assertEquals(Localizer.get(68), footer(form, "phoneField"));
	}

	@Test
	public void choosingTheLanguageReloadsTheLabels() throws Exception {
		AccountSetupForm form = (AccountSetupForm) restart("", AccountSetupForm.class);
		String[] table = (String[]) App.get(Localizer.class, "strings");
		// Entry 58 and the hint are overwritten so that getting "Password" back proves choosing
		// the language really reloaded the labels.
		table[58] = "Kennwort";
		TextField password = (TextField) App.get(form, "passwordField");
		password.setHint(Localizer.get(58));
		SelectField language = (SelectField) App.get(form, "languageChoice");
		focus(form, language);
		form.keyPressed(-5); // fire
		OptionList picker = (OptionList) shown(OptionList.class);
		picker.selectItem(0);
		picker.keyPressed(-6); // select
		shown(AccountSetupForm.class);
		assertEquals("Password", password.getHint());
	}

	@Test
	public void optionsMenuOpensConnectionSettingsAndAbout() throws Exception {
		AccountSetupForm form = (AccountSetupForm) restart("", AccountSetupForm.class);
		// -6 opens the options menu, and 100215 then runs the selected row.
		form.keyPressed(-6);
		KeypadMenu menu = (KeypadMenu) App.get(form, "mainList");
		assertEquals(3, menu.getItemCount());
		assertEquals(251, ((SelectableRow) menu.getItem(2)).getItemId()); // exit
		SettingsStore.pingInterval = 180000; // the default before anything is stored
		menu.selectItem(0);
		form.onResult(100215);
		ConnectionForm connection = (ConnectionForm) shown(ConnectionForm.class);
		((SelectField) App.get(connection, "sslChoice")).selectByName("no_encryption");
		((TextField) App.get(connection, "portField")).setText(App.PORT);
		connection.onResult(255);
		shown(AccountSetupForm.class);
		assertTrue(SettingsStore.pingInterval > 0); // the roster's ping timer takes it as its period
		SettingsStore.loadSettings();
		assertEquals("no_encryption", SettingsStore.encryption);
		assertEquals(App.PORT, SettingsStore.port);
		form.keyPressed(-6);
		menu.selectItem(1);
		form.onResult(100215);
		CreditsForm about = (CreditsForm) shown(CreditsForm.class);
		about.keyPressed(-7);
		shown(AccountSetupForm.class);
	}

	@Test
	public void savingGoodValuesStoresThemShowsTheNoticeOnceThenConnects() throws Exception {
		AccountSetupForm form = (AccountSetupForm) restart("", AccountSetupForm.class);
		// firstRun set true makes the save show the notice before connecting.
		SettingsStore.firstRun = true;
		SettingsStore.port = App.PORT;
		fill(form, "alice@localhost", "secret", "+44 20 7946 0000");
		form.onResult(254);
		SettingsStore.username = "";
		SettingsStore.loadSettings();
		assertEquals("alice@localhost", SettingsStore.username);
		// Only the digits of the phone number are stored: "+44 20 7946 0000" becomes
		// "442079460000".
		assertEquals("442079460000", SettingsStore.phone);
		DisclaimerForm notice = (DisclaimerForm) shown(DisclaimerForm.class);
		notice.keyPressed(-6);
		// Accepting the notice starts the connection; the chat screen must reach state 4, and
		// firstRun must then be cleared.
		assertTrue(App.waitFor(MainFlow.chatScreen, "state", new Integer(4)));
		assertFalse(SettingsStore.firstRun);
		// the next start logs in with the stored account after a wait screen that can be cancelled
		TextInputForm wait = (TextInputForm) restart("alice@localhost", TextInputForm.class);
		assertEquals(Localizer.get(138), ((ListItem) App.get(wait, "headerBar")).getText());
		// The login timer of the flow's instance is read by reflection and awaited until its timer
		// exists, so the cancel below hits an armed timer.
		Object login = App.get(App.get(MainFlow.class, "instance"), "loginTimer");
		for (int i = 0; i < 100 && App.get(login, "timer") == null; i++) Thread.sleep(10); // armed
		wait.keyPressed(-7);
		form = (AccountSetupForm) shown(AccountSetupForm.class);
		assertEquals("alice@localhost", ((TextField) App.get(form, "usernameField")).getString());
		// after the first login a save connects at once, with no notice
		form.keyPressed(-7);
		assertTrue(App.waitFor(MainFlow.chatScreen, "state", new Integer(4)));
	}
}
