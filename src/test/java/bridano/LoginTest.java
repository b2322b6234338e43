package bridano;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 5: log in, wrong password, reconnect and keep-alive, log out / minimize. */
public class LoginTest {
	static String text(Object canvas, String bar) throws Exception {
		return ((ScrollableTextField) App.get(canvas, bar)).getText();
	}

	@Test
	public void logsInThroughTheWaitScreenAndShowsTheRoster() throws Exception {
		// The first login only gets alice onto the server so bob can be added before the login
		// that is checked.
		ChatScreen cs = App.login("alice");
		App.Peer bob = new App.Peer("bob");
		((XmppSession2) App.get(cs, "session")).addContact("bob@localhost");
		bob.session.sendSubscribeBoth("alice@localhost");
		bob.session.goOnline(1, "", 0);
		App.sleep(500);
		// This second login starts with bob already subscribed both ways and online.
		cs = App.login("alice");
		// the wait screen went through the connection states: its title ends at "authenticated"
		assertEquals(Localizer.get(120), text(MainFlow.waitScreen, "headerBar"));
		RosterList list = (RosterList) App.get(cs, "rosterList");
		// Polls up to 50 × 100 ms = 5 s for bob's roster row.
		for (int i = 0; i < 50 && list.indexOfName("bob@localhost") < 0; i++) App.sleep(100);
		// Closes bob before the asserts so a failure does not leave the peer connected.
		bob.close();
		assertTrue(list.indexOfName("bob@localhost") >= 0);
		assertSame(cs, App.current());
	}

	@Test
	public void wrongPasswordGoesBackToTheSetupFormWithTheError() throws Exception {
		App.login("alice").disconnect();
		Object before = App.current();
		SettingsStore.password = "wrong";
		MainFlow.startConnection();
		// Waits up to 10 s for a screen other than the one shown before that is also an
		// AccountSetupForm.
		for (int i = 0; i < 100 && (App.current() == before || !(App.current() instanceof AccountSetupForm)); i++) App.sleep(100);
		AccountSetupForm form = (AccountSetupForm) App.current();
		assertEquals(Localizer.get(119), ((StyledText) App.get(form, "statusText")).getText());
		// State -1 is the same value the logout case checks.
		assertEquals(new Integer(-1), App.get(MainFlow.chatScreen, "state"));
	}

	@Test
	public void reconnectsWithACountdownAndPingsWhileIdle() throws Exception {
		ChatScreen cs = App.login("alice");
		XmppSession2 session = (XmppSession2) App.get(cs, "session");
		// keep-alive: the first tick arms, the second sends a ping, the server's answer clears it
		App.sleep(1000);
		cs.onSizeChanged(2);
		assertEquals(1, session.getPingState());
		cs.onSizeChanged(2);
		for (int i = 0; i < 50 && session.getPingState() != 0; i++) App.sleep(100);
		assertEquals(0, session.getPingState());
		// the server goes away: the socket drops and new connections are refused
		SettingsStore.port = "1";
		((XmppSession) App.get(session, "stream")).cancel();
		for (int i = 0; i < 50 && !text(cs, "topBar").startsWith(Localizer.get(253) + " - "); i++) App.sleep(100);
		assertTrue(text(cs, "topBar"), text(cs, "topBar").endsWith(" sec."));
		// Restores the real port; the next attempt must reach state 4 within 15 s.
		SettingsStore.port = App.PORT;
		for (int i = 0; i < 150 && !new Integer(4).equals(App.get(cs, "state")); i++) App.sleep(100);
		assertEquals(new Integer(4), App.get(cs, "state"));
		for (int i = 0; i < 10 && text(cs, "topBar").length() > 0; i++) App.sleep(100); // onOnline clears it after state 4
		assertEquals("", text(cs, "topBar"));
	}

	@Test
	public void logsOutAndMinimizesFromTheMainMenu() throws Exception {
		ChatScreen cs = App.login("alice");
		// minimize: MicroEmulator has no background, the screen stays
		// roster menu (51130) > main (row 8) > minimize (row 2), log out (row 3)
		App.menu(cs, 51130, 8, 2);
		App.sleep(300);
		assertSame(cs, App.current());
		App.menu(cs, 51130, 8, 3);
		for (int i = 0; i < 50 && !(App.current() instanceof AccountSetupForm); i++) App.sleep(100);
		assertTrue(App.current() instanceof AccountSetupForm);
		assertEquals(new Integer(-1), App.get(cs, "state"));
	}
}
