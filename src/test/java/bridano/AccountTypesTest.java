package bridano;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;

import javax.net.ssl.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 13: the setup form's "Google Talk" and third account types. Both always connect over ssl://, whose data the
 * emulator never hands to the program's polling reads (SocketBase.read waits for available() > 0), so the X-GOOGLE-TOKEN
 * sign-in and the shared statuses run here over plain TCP against stubs/GoogleTalk.java (the sign-in service on
 * www.google.com:443, through a hosts entry, and the XMPP server for gmail.com).
 */
public class AccountTypesTest {
	static Process google;
	static PrintStream toGoogle;
	static String port;
	static SSLSocketFactory factory;

	@BeforeClass
	public static void startGoogle() throws Exception {
		port = "" + ((App.PORT.length() == 0 ? 5222 : Integer.parseInt(App.PORT)) + 150);
		File keys = File.createTempFile("google", ".p12");
		keys.delete();
		google = App.stub(new String[] {"GoogleTalk.java", port, keys.getPath(), "alice@gmail.com", "secret"});
		toGoogle = new PrintStream(google.getOutputStream(), true);
		// www.google.com is this machine, and the stand-in's certificate is trusted
		factory = App.trust("127.0.0.13 www.google.com", keys);
	}

	@AfterClass
	public static void stopGoogle() {
		// trust replaced the process-wide default factory; the saved one is put back here.
		HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		google.destroy();
		if (MainFlow.chatScreen != null) MainFlow.chatScreen.disconnect();
		// The account type goes back to "Jabber" so that later logins in this JVM do not inherit
		// it.
		SettingsStore.account = "Jabber";
	}

	static Object screen(Class c) {
		// This waits up to 10 s, then fails with the screen actually shown.
		for (int i = 0; i < 100 && !c.isInstance(App.current()); i++) App.sleep(100);
		assertTrue(String.valueOf(App.current()), c.isInstance(App.current()));
		return App.current();
	}

	/** Saves an account of the type at this place of the setup form's list as a user does; gives the session the program then starts. */
	static XmppSession2 setUp(int index) throws Exception {
		App.start();
		if (MainFlow.chatScreen != null) MainFlow.chatScreen.disconnect();
		// Empty host and port leave the server to the account type, which the first test checks.
		SettingsStore.host = "";
		SettingsStore.port = "";
		MainFlow.showLogin("");
		AccountSetupForm form = (AccountSetupForm) screen(AccountSetupForm.class);
		SelectField choice = (SelectField) App.get(form, "accountChoice");
		String type = ((MenuEntry) choice.options.elementAt(index)).name;
		choice.selectByValue(type);
		form.onResult(252);
		((TextField) App.get(form, "usernameField")).setText("alice");
		((TextField) App.get(form, "passwordField")).setText("secret");
		((TextField) App.get(form, "phoneField")).setText("442079460000");
		// A save that connects replaces MainFlow.chatScreen. An unchanged one means a notice
		// screen came first.
		ChatScreen before = MainFlow.chatScreen;
		form.onResult(254);
		if (MainFlow.chatScreen == before) form.onResult(244); // the first run's notice, then on
		assertEquals(type, SettingsStore.account);
		return (XmppSession2) App.get(MainFlow.chatScreen, "session");
	}

	/** What ChatScreen.connect() started for this account, but over plain TCP to the stand-in, once the ssl:// try has ended. */
	static XmppSession2 plain(ChatScreen cs) throws Exception {
		XmppSession2 ssl;
		do { // a failed ssl:// try schedules a retry, which may already have started another
			(ssl = (XmppSession2) App.get(cs, "session")).shutdown();
			ssl.join(20000);
			((Scheduler) App.get(cs, "reconnectTimer")).cancel();
		} while (App.get(cs, "session") != ssl);
		XmppSession2 s = new XmppSession2(cs, SettingsStore.account, SettingsStore.username, SettingsStore.password, "127.0.0.1", port,
				"no_encryption", false, false, (String) App.get(ssl, "loginToken"), (String) App.get(ssl, "loginCaptcha"), "", "", false, "", "", "en");
		// The field is set directly so that the screen treats the plain session as its own.
		Field f = ChatScreen.class.getDeclaredField("session");
		f.setAccessible(true);
		f.set(cs, s);
		s.start();
		return s;
	}

	@Test
	public void theOtherTwoTypesGoOverSslToTheirOwnServers() throws Exception {
		String[][] types = {{"0", "gmail.com", "talk.google.com"}, {"2", "chat.example", "chat.example"}};
		for (int i = 0; i < types.length; i++) {
			XmppSession2 s = setUp(Integer.parseInt(types[i][0]));
			assertEquals(types[i][1], App.get(s, "domain"));
			assertEquals("ssl_always", App.get(s, "tlsMode"));
			// This waits for the port because the session sets it only after it has started.
			assertTrue(App.waitFor(s, "port", "5223"));
			assertEquals(types[i][2], App.get(s, "host"));
		}
		assertFalse(StringUtil.isValidAccount("bob@other.org", SettingsStore.account)); // the third type takes no other domain
	}

	@Test
	public void aCaptchaIsAnsweredAndTheSignInRetriedWithTheAnswer() throws Exception {
		setUp(0);
		ChatScreen cs = MainFlow.chatScreen;
		toGoogle.println("captcha x7k2");
		plain(cs);
		TitledInputForm form = (TitledInputForm) screen(TitledInputForm.class);
		App.line("captcha image ctoken=" + form.getTitle(), 100);
		((TextField) App.get(form, "inputField")).setText("x7k2");
		form.onResult(51078);
		plain(cs);
		// State 4 is the one App.login waits for.
		assertTrue(App.waitFor(cs, "state", new Integer(4)));
		App.line("captcha " + form.getTitle() + "=x7k2 -> SID=", 10);
		App.line("auth X-GOOGLE-TOKEN alice ok", 10);
	}

	@Test
	public void aSharedStatusIsPickedAndAnUpdateReceived() throws Exception {
		setUp(0);
		ChatScreen cs = MainFlow.chatScreen;
		XmppSession2 s = plain(cs);
		assertTrue(App.waitFor(cs, "state", new Integer(4)));
		for (int i = 0; i < 100 && s.getDndStatuses().size() == 0; i++) App.sleep(100); // the lists come just after
		cs.onResult(51135);
		ListPickerScreen picker = (ListPickerScreen) screen(ListPickerScreen.class);
		for (int i = 0; i < picker.getItemCount(); i++)
			if (((ItemWithNumber) picker.getItem(i)).getLabel().equals("In a meeting")) picker.selectItem(i);
		picker.onResult(254); // the editor opens with the status
		picker.onResult(253); // and keeps it
		App.line("shared status set dnd In a meeting default=[At lunch, Working] dnd=[In a meeting]", 50);
		assertEquals(2, s.getPresenceShow());
		toGoogle.println("status default Back at my desk");
		assertTrue(App.waitFor(App.get(cs, "headerBar"), "plainText", "Back at my desk"));
		assertEquals(1, s.getPresenceShow());
		cs.onResult(51135); // the picker then offers the new status as the current one, among the available ones
		picker = (ListPickerScreen) App.get(cs, "sharedStatusPicker");
		ItemWithNumber current = (ItemWithNumber) picker.getItem(picker.getSelectedIndex());
		assertEquals("Back at my desk", current.getLabel());
		assertEquals(1, current.getNumber());
		picker.onResult(255);
	}
}
