/*
 * Drives the program's phone calls, texts and update check against a gateway process that is
 * started once for the whole class and fed events through its standard input. Each test logs alice
 * in with a phone number, opens a screen through a command, and then polls for screens and texts,
 * because the program answers on other threads. App.line waits for a line that contains its
 * argument and returns the whole line, so the gateway's output shows what it received. The update
 * test rebuilds the whole flow with start, against a local HTTPS server whose certificate is
 * trusted only while it runs.
 */
package bridano;

import static org.junit.Assert.*;

import java.io.*;

import javax.net.ssl.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 12: calls and texts through the phone gateway (stubs/Gateway.java) and the update check (stubs/UpdateServer.java). */
public class GatewayTest {
	static final String PHONE = "442079460000";
	static Process gateway;
	static PrintStream toGateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// An empty App.PORT means the default client port, so the gateway listens on 5222 + 125 =
		// 5347; with PORT "6000" it would use 6125.
		int c2s = App.PORT.length() == 0 ? 5222 : Integer.parseInt(App.PORT);
		// Credit is given only to PHONE, and rates only to the "test:" prefix and to "+44"
		// numbers; the refusal test relies on both of these limits.
		gateway = App.stub(new String[] {"Gateway.java", "" + (c2s + 125), "credit:" + PHONE + "=5", "rate:test:=0.05", "rate:phone:+44=0.02"});
		// Autoflush is on, so each println reaches the gateway at once and does not sit in a
		// buffer.
		toGateway = new PrintStream(gateway.getOutputStream(), true);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	/** Logs alice in with this phone number; the program then tells the call bot its number. */
	static ChatScreen login(String phone) throws Exception {
		// Lines kept from earlier tests are dropped, so the setmobile wait below can only match
		// this login.
		App.lines.clear();
		SettingsStore.phone = phone;
		ChatScreen cs = App.login("alice");
		App.line("setmobile " + phone, 100);
		return cs;
	}

	/** Calls the call bot (a roster contact, online with voice) from the contact menu; gives the call dialog. */
	static OptionsScreen callBot(ChatScreen cs) throws Exception {
		KeyValueStore roster = (KeyValueStore) App.get(cs, "roster");
		Contact bot = null;
		// Polls for up to about 10 seconds, until the bot is in the roster and has a nonzero
		// status.
		for (int i = 0; i < 100 && (bot == null || bot.status == 0); i++, App.sleep(100)) bot = (Contact) roster.get("callbot@voice.example");
		RosterList list = (RosterList) App.get(cs, "rosterList");
		list.selectItem(list.indexOfName("callbot@voice.example"));
		cs.onResult(51181);
		return (OptionsScreen) screen(OptionsScreen.class);
	}

	static Object screen(Class c) {
		// Gives up after 200 polls of 100 ms and returns whatever screen is current, so a wrong
		// screen surfaces as a failing cast in the caller.
		for (int i = 0; i < 200 && !c.isInstance(App.current()); i++) App.sleep(100);
		return App.current();
	}

	static String text(Object screen, String field, String expected) throws Exception {
		// The expected value is used as a regular expression, so a localized string with regex
		// characters in it would need quoting. The last text is returned even when it never
		// matched, so the assertion shows what was actually displayed.
		for (int i = 0; i < 100 && !((StyledText) App.get(screen, field)).getText().matches(expected); i++) App.sleep(100);
		return ((StyledText) App.get(screen, field)).getText();
	}

	@Test
	public void callingAContactShowsTalkingWithCostThenTheChargedTime() throws Exception {
		ChatScreen cs = login(PHONE);
		OptionsScreen call = callBot(cs);
		// Waits until the gateway reports the callback from PHONE to the bot's "test:" route,
		// which is billed at 0.05.
		App.line("callback phone:" + PHONE + " test:test empty", 100);
		assertEquals(Localizer.get(121), text(call, "valueField", Localizer.get(121)));
		// Holding the call for 1.5 s makes the charged duration 1 or 2 seconds, which the pattern
		// below accepts.
		App.sleep(1500);
		toGateway.println("hangup alice@localhost"); // the far end hangs up
		String summary = text(call, "valueField", "Call finished.*");
		assertTrue(summary, summary.matches("Call finished\nCost: 0.05 USD\nDuration: [12] sec."));
		call.keyPressed(-7); // hang up closes the dialog
		assertSame(cs, screen(ChatScreen.class));
	}

	@Test
	public void aCallTheGatewayCannotPlaceShowsWhy() throws Exception {
		ChatScreen cs = login("15550100"); // no credit given for this number
		OptionsScreen call = callBot(cs);
		assertEquals(Localizer.get(127), text(call, "valueField", Localizer.get(127)));
		call.keyPressed(-6); // close
		assertSame(cs, screen(ChatScreen.class));
		cs = login(PHONE);
		cs.onResult(51191);
		CallerNumberScreen form = (CallerNumberScreen) screen(CallerNumberScreen.class);
		((TextField) App.get(form, "numberField")).setText("+12125550100"); // no rate given for +1
		form.onResult(252);
		call = (OptionsScreen) screen(OptionsScreen.class);
		assertEquals(Localizer.get(128), text(call, "valueField", Localizer.get(128)));
		call.keyPressed(-7);
	}

	@Test
	public void callingANumberChecksItAndMayAddItToTheRoster() throws Exception {
		ChatScreen cs = login(PHONE);
		SettingsStore.lastPhoneNumber = "+442079460001"; // as a call saves it: the form opens on its country
		cs.onResult(51191);
		CallerNumberScreen form = (CallerNumberScreen) screen(CallerNumberScreen.class);
		assertEquals("44", ((SelectField) App.get(form, "countryChoice")).getSelectedValue());
		TextField number = (TextField) App.get(form, "numberField");
		// An empty number and one with the unknown code +999 must both be rejected: the form stays
		// on screen and shows the error in its footer.
		String[] refused = {"", "+999 1"};
		for (int i = 0; i < refused.length; i++) {
			number.setText(refused[i]);
			form.onResult(252);
			assertSame(form, App.current());
			assertEquals(Localizer.get(251), ((StyledText) App.get(number, "footerField")).getText());
		}
		number.setText("+442079460001");
		((CheckBoxItem) App.get(form, "addContactCheck")).handleKey(8);
		((TextField) App.get(form, "nameField")).setText("Office");
		form.onResult(252);
		// After the submit, the country choice follows the number's +44 prefix.
		assertEquals(Translator.lookup("44") + " (+44)", ((SelectField) App.get(form, "countryChoice")).getSelectedText());
		App.line("callback phone:" + PHONE + " phone:+442079460001 empty", 100);
		// The checked add-contact box makes the program subscribe to the gateway contact before
		// the call starts.
		App.line("subscribe alice@localhost", 100);
		OptionsScreen call = (OptionsScreen) screen(OptionsScreen.class);
		assertEquals(Localizer.get(121), text(call, "valueField", Localizer.get(121)));
		call.keyPressed(-7);
		App.line(": hangup", 100);
		KeyValueStore roster = (KeyValueStore) App.get(cs, "roster");
		// The contact is added to the roster asynchronously, so this polls for up to about 10
		// seconds.
		for (int i = 0; i < 100 && !roster.containsKey("+442079460001@gtalk2voip.com"); i++) App.sleep(100);
		assertEquals("Office", ((Contact) roster.get("+442079460001@gtalk2voip.com")).name);
		((XmppSession2) App.get(cs, "session")).removeRosterItem("+442079460001@gtalk2voip.com");
	}

	@Test
	public void textingANumberSendsTheMessageThroughTheTransport() throws Exception {
		ChatScreen cs = login(PHONE);
		cs.onResult(51189);
		AccountSelectScreen form = (AccountSelectScreen) screen(AccountSelectScreen.class);
		((TextField) App.get(form, "numberField")).setText("+442079460002");
		((TextField) App.get(form, "messageField")).setText("Running late");
		form.onResult(252);
		// The gateway receives the text as a message addressed to the number at the transport
		// domain, sent from one of alice's full JIDs.
		assertTrue(App.line("+442079460002@gtalk2voip.com: Running late", 100).startsWith("text alice@localhost/"));
		assertSame(cs, screen(ChatScreen.class));
		assertEquals("+442079460002@gtalk2voip.com", ((Contact) App.get(cs, "activeContact")).jid);
	}

	@Test
	public void anIncomingGatewayCallIsRedirectedToMyPhone() throws Exception {
		login(PHONE);
		// A ring for alice must be answered by redirecting the call to the number set at login.
		toGateway.println("ring alice@localhost");
		assertTrue(App.line("redirect ", 100).endsWith(" " + PHONE + "@gtalk2voip.com/GTalk2VoIP"));
	}

	@Test
	public void everyFiveDaysTheStartChecksForAnUpdate() throws Exception {
		App.start();
		// Deleting the temp file and creating a directory under the same name gives a fresh,
		// unique directory.
		File dir = File.createTempFile("update", "");
		dir.delete();
		dir.mkdirs();
		File jad = new File(dir, "bridano.jad"), keys = new File(dir, "keys.p12");
		// The JAR size is 204800 bytes, and 204800 / 1024 gives the "200 Kb" asserted below.
		write(jad, "MIDlet-Name: bridano\r\nMIDlet-Version: 5.80.1\r\nMIDlet-Jar-Size: 204800\r\n");
		Process server = App.stub(new String[] {"UpdateServer.java", jad.getPath(), keys.getPath(), "443", "Faster", "login."});
		// www.voicechat.example is this machine, and its certificate is trusted
		SSLSocketFactory old = App.trust("127.0.0.1 www.voicechat.example", keys);
		try {
			UpdateScreen update = (UpdateScreen) start(UpdateScreen.class);
			String message = text(update, "messageLabel", ".*");
			// The assertion requires index > 0, so the version and size lines must come after some
			// leading text.
			assertTrue(message, message.indexOf(Localizer.get(28) + ": 5.80.1\n" + Localizer.get(29) + ": 200 Kb") > 0);
			// The last two server arguments show up together as the note "Faster login.".
			assertTrue(text(update, "extraLabel", ".*").endsWith("\n\nFaster login."));
			update.keyPressed(-7); // later: on to the login
			assertTrue(App.waitFor(MainFlow.chatScreen, "state", new Integer(4)));
			// A version no newer than the installed one must make the check end with no_update and
			// go straight on to a new login.
			write(jad, "MIDlet-Version: 5.70.02\r\nMIDlet-Jar-Size: 204800\r\n");
			ChatScreen before = MainFlow.chatScreen;
			start(TextInputForm.class);
			App.line("version=5.70.02 -> no_update", 100);
			// Waits for the restarted flow to replace the chat screen, so the state check below
			// looks at the new screen and not the old one.
			for (int i = 0; i < 100 && MainFlow.chatScreen == before; i++) App.sleep(100);
			assertTrue(App.waitFor(MainFlow.chatScreen, "state", new Integer(4)));
		} finally {
			// The default socket factory is restored even when an assertion fails, so later HTTPS
			// use does not keep trusting the test certificate.
			HttpsURLConnection.setDefaultSSLSocketFactory(old);
			server.destroy();
		}
	}

	/** Starts the program's flow again as Main does, with the last update check five days ago. */
	static Object start(Class until) throws Exception {
		// The old session is closed before a second MainFlow logs in again.
		if (MainFlow.chatScreen != null) MainFlow.chatScreen.disconnect();
		// Five days is 5 × 24 × 3600 = 432000 seconds before now, so the start decides that a
		// check is due.
		SettingsStore.lastUpdate = new Timestamp().getSeconds() - 5 * 24 * 3600;
		// The value is saved before the flow is built, so the new flow sees it.
		SettingsStore.saveSettings();
		new MainFlow(Settings.displayManager);
		return screen(until);
	}

	static void write(File f, String s) throws IOException {
		FileOutputStream o = new FileOutputStream(f);
		o.write(s.getBytes("UTF-8"));
		o.close();
	}
}
