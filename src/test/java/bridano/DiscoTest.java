/*
 * Drives discovery, registration, commands and search through the real screens, as a user would. A
 * test logs in through App.login, then moves from screen to screen. choose selects a list row and
 * fires a command code, and next polls the emulator's current screen until a different one of the
 * wanted class appears. Errors are checked through the text of the ErrorAlert that shows, read by
 * reflection. The automatic-answer test uses bob's own session to send raw iq queries, and his
 * listener's events record the replies.
 */
package bridano;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Issue 9: service discovery, registration with a service, ad-hoc commands, search, automatic answers, new accounts. */
public class DiscoTest {
	/**
	 * Set only by the tests that need a second account; tearDown closes it so that its session
	 * does not outlive the test.
	 */
	App.Peer bob;

	@After
	public void tearDown() {
		if (bob != null) bob.close();
	}

	/** Waits for a screen of class c other than old, and returns it. */
	static Object next(Object old, Class c) {
		// Polls up to 10 s. On a timeout, cast throws ClassCastException if the screen is of
		// another class, or gives null if there is no screen.
		for (int i = 0; i < 100 && (App.current() == old || !c.isInstance(App.current())); i++) App.sleep(100);
		return c.cast(App.current());
	}

	/** Selects the row named or labelled s and fires it, as the select key does; returns the next screen. */
	static Object choose(OptionList l, int action, String s, Class c) {
		// Stops at the first row that matches. With no match the selection stays on the last row,
		// and the assert below fails with s as its message.
		for (int i = 0; i < l.getItemCount(); i++) {
			l.selectItem(i);
			// Matching the name or the shown text lets callers pass either a JID or a label, such
			// as Localizer.get(193).
			if (l.getSelectedName().equals(s) || l.getSelectedText().equals(s)) break;
		}
		assertTrue(s, l.getSelectedName().equals(s) || l.getSelectedText().equals(s));
		// The list itself is the old screen next waits to leave.
		l.onResult(action);
		return next(l, c);
	}

	/** Opens the browse screen (options, services) and browses the server named s. */
	static Object browse(ChatScreen cs, String s, Class c) {
		// This command opens the list of known servers, where choose then browses the one named.
		cs.onResult(51093);
		return choose((DiscoServerListScreen) next(cs, DiscoServerListScreen.class), 51147, s, c);
	}

	static String error(Object alert) throws Exception {
		// Reads the alert's private text, since the tests judge an error by its wording.
		return ((StyledText) App.get(alert, "errorText")).getText();
	}

	/** Sets a field of a data form (by var) or of a plain form (by element name). */
	static void set(DataFormScreen f, String var, String value) {
		for (int i = 0; i < f.getItemCount(); i++) {
			Object it = f.content.getItem(i);
			// Data-form fields match by their var and plain text fields by their hint. An
			// unmatched name leaves the form unchanged without any error.
			if (it instanceof FormField ? ((FormField) it).getVariable().equals(var) : it instanceof TextField && ((TextField) it).getHint().equals(var))
				((TextField) f.getItem(i)).setText(value);
		}
	}

	@Test
	public void browsesServicesAndJoinsARoom() throws Exception {
		// bob joins first so that the room exists and is listed when alice browses the conference
		// service.
		bob = new App.Peer("bob");
		bob.session.joinRoom("lounge@conference.localhost", "bob");
		ChatScreen cs = App.login("alice");
		DiscoveryScreen server = (DiscoveryScreen) browse(cs, "localhost", DiscoveryScreen.class);
		// The header shows the name the server reports for itself.
		assertEquals("Prosody", server.headerBar.getText());
		DiscoveryScreen muc = (DiscoveryScreen) choose(server, 51164, "conference.localhost", DiscoveryScreen.class);
		assertEquals("Prosody Chatrooms", muc.headerBar.getText());
		DiscoveryScreen room = (DiscoveryScreen) choose(muc, 51164, "lounge@conference.localhost", DiscoveryScreen.class);
		room.onResult(224);
		// Going back gives the same muc screen object, not a rebuilt one.
		assertSame(muc, next(room, DiscoveryScreen.class));
		room = (DiscoveryScreen) choose(muc, 51164, "lounge@conference.localhost", DiscoveryScreen.class);
		AccountEditScreen2 join = (AccountEditScreen2) choose(room, 51164, "join", AccountEditScreen2.class);
		join.onResult(51081);
		JoinedRoom lounge = (JoinedRoom) ((KeyValueStore) App.get(cs, "rooms")).get("lounge@conference.localhost");
		// joinedAt stays 0 until the join completes, so it is polled for up to 5 s.
		for (int i = 0; i < 50 && lounge.joinedAt == 0; i++) App.sleep(100);
		assertTrue(lounge.joinedAt > 0);
	}

	@Test
	public void keepsServersAndShowsTheErrorOfAnUnknownOne() throws Exception {
		ChatScreen cs = App.login("alice");
		cs.onResult(51093);
		DiscoServerListScreen servers = (DiscoServerListScreen) next(cs, DiscoServerListScreen.class);
		servers.onResult(254);
		((TextInputBox) next(servers, TextInputBox.class)).setString("nowhere.invalid");
		servers.onResult(252);
		// Emptying the list in memory before loadSettings shows that the added server was written
		// to the record.
		SettingsStore.discoServers.clearAll();
		SettingsStore.loadSettings();
		assertTrue(SettingsStore.discoServers.containsKey("nowhere.invalid"));
		Object alert = choose(servers, 51147, "nowhere.invalid", ErrorAlert.class);
		// The lookup of an unresolvable host fails, and the alert text opens with the error
		// caption, Localizer string 208.
		assertTrue(error(alert), error(alert).startsWith(Localizer.get(208)));
		((ErrorAlert) alert).onResult(255);
		servers.onResult(253);
		// The command fired on the list deleted the selected server from the settings as well.
		assertFalse(SettingsStore.discoServers.containsKey("nowhere.invalid"));
	}

	@Test
	public void registersWithAService() throws Exception {
		ChatScreen cs = App.login("alice");
		DiscoveryScreen server = (DiscoveryScreen) browse(cs, "localhost", DiscoveryScreen.class);
		DataFormScreen form = (DataFormScreen) choose(server, 51164, "register", DataFormScreen.class);
		// The register form comes with alice's own username already filled in.
		assertEquals("alice", form.getValue("username"));
		form.onResult(51146);
		// The first command leaves the form without submitting, back on the same server screen.
		assertSame(server, next(form, DiscoveryScreen.class));
		form = (DataFormScreen) choose(server, 51164, "register", DataFormScreen.class);
		set(form, "username", "bob");
		// Submitting another user's name without a password is refused with bad-request.
		form.onResult(51096);
		Object alert = next(form, ErrorAlert.class);
		assertTrue(error(alert), error(alert).indexOf("[bad-request]") > 0);
		((ErrorAlert) alert).onResult(255);
		set(form, "username", "alice");
		set(form, "password", "secret");
		form.onResult(51096);
		assertSame(server, next(form, DiscoveryScreen.class));
	}

	@Test
	public void runsAnAdminCommand() throws Exception {
		// Prosody's admin commands are offered only to an admin account.
		ChatScreen cs = App.login("admin");
		DiscoveryScreen server = (DiscoveryScreen) browse(cs, "localhost", DiscoveryScreen.class);
		DiscoveryScreen commands = (DiscoveryScreen) choose(server, 51164, Localizer.get(193), DiscoveryScreen.class);
		DataFormScreen form = (DataFormScreen) choose(commands, 51164, "Load module", DataFormScreen.class);
		form.onResult(51146);
		assertSame(commands, next(form, DiscoveryScreen.class));
		form = (DataFormScreen) choose(commands, 51164, "Load module", DataFormScreen.class);
		set(form, "module", "ping");
		form.onResult(51105);
		// Loading a module the server already runs gives Prosody's exact error text.
		assertEquals("Module already loaded", error(next(form, ErrorAlert.class)));
	}

	/** Needs a jabber:iq:search service: search.localhost (mod_vjud) in prosody.cfg.lua. */
	@Test
	public void searchesTheDirectory() throws Exception {
		ChatScreen cs = App.login("alice");
		DiscoveryScreen server = (DiscoveryScreen) browse(cs, "localhost", DiscoveryScreen.class);
		DataFormScreen form = (DataFormScreen) choose((DiscoveryScreen) choose(server, 51164, "search.localhost", DiscoveryScreen.class), 51164, "search", DataFormScreen.class);
		// An empty search is refused with not-acceptable; once an email is set, the result screen
		// carries title string 213.
		form.onResult(51102);
		Object alert = next(form, ErrorAlert.class);
		assertTrue(error(alert), error(alert).indexOf("[not-acceptable]") > 0);
		((ErrorAlert) alert).onResult(255);
		set(form, "email", "bob@localhost");
		form.onResult(51102);
		assertEquals(Localizer.get(213), ((DataFormScreen) next(form, DataFormScreen.class)).headerBar.getText());
	}

	@Test
	public void answersDiscoVersionPingAndTime() throws Exception {
		ChatScreen cs = App.login("alice");
		bob = new App.Peer("bob");
		// The full JID with its resource is needed, because the iq goes to alice's client and not
		// to her account.
		String me = ((XmppSession2) App.get(cs, "session")).getFullJid();
		assertTrue(ask(me, "<query xmlns='http://jabber.org/protocol/disco#info'/>").indexOf("<feature var='jabber:iq:version'/>") > 0);
		assertTrue(ask(me, "<query xmlns='jabber:iq:version'/>").indexOf("<name>ChatClient</name>") > 0);
		// A ping answer has no payload, so the event ends in the space after the JID.
		assertEquals("onSearchResult " + me + " ", ask(me, "<ping xmlns='urn:xmpp:ping'/>"));
		// Only the part before the 'T' is compared, so the check does not depend on the clock's
		// exact time.
		assertTrue(ask(me, "<query xmlns='jabber:iq:time'/>").indexOf("<utc>" + new Timestamp().formatIso().substring(0, 8)) > 0);
	}

	/** Sends an iq get from bob; his session takes its answer as a search result (any result or error is recorded). */
	private String ask(String to, String payload) throws Exception {
		String id = "q" + bob.session.nextId();
		((KeyValueStore) App.get(bob.session, "pendingRequests")).putValue(id, new Integer(11));
		bob.session.sendRaw("<iq type='get' id='" + id + "' to='" + to + "'>" + payload + "</iq>");
		assertTrue(bob.waitEvent("onSearch"));
		String r = bob.find("onSearch");
		// Clearing the events leaves the next ask to find only its own answer.
		bob.events.removeAllElements();
		return r;
	}

	/** The setup form's register path: the server's form, submit, then the account logs in; a taken name shows its error. */
	@Test
	public void createsAnAccountInBand() throws Exception {
		// Registered accounts stay on the server, so a per-run suffix of up to six digits keeps
		// the name free.
		String name = "carol" + System.currentTimeMillis() % 1000000;
		AccountSetupForm setup = register(name);
		assertEquals(name + "@localhost", SettingsStore.username);
		// After the server accepts the form, the setup form shows a status line.
		assertTrue(((StyledText) App.get(setup, "statusText")).getText().length() > 0);
		((TextField) App.get(setup, "phoneField")).setText("+4915112345678");
		boolean first = SettingsStore.firstRun;
		setup.onResult(254);
		// The disclaimer appears only on the first run, so it is confirmed only when firstRun was
		// set.
		if (first) ((DisclaimerForm) next(setup, DisclaimerForm.class)).onResult(244);
		assertTrue(App.waitFor(MainFlow.chatScreen, "state", new Integer(4)));
		// The roster is shown only after state 4, so this waits for the chat screen too.
		next(setup, ChatScreen.class); // the roster shows after state 4
		setup = register("alice");
		// Reset so that the registration request is not carried into later logins.
		SettingsStore.registerNew = false;
		// alice already exists, so registering her again is refused with conflict.
		assertTrue(((StyledText) App.get(setup, "statusText")).getText().indexOf("[conflict]") > 0);
	}

	/** From the setup form (logged out): "register", the server, the server's form filled with name and a password. */
	private AccountSetupForm register(String name) throws Exception {
		App.start();
		// This command logs out, which brings back the setup form.
		if (MainFlow.chatScreen != null) MainFlow.chatScreen.onResult(51013);
		for (int i = 0; i < 100 && !(App.current() instanceof AccountSetupForm); i++) App.sleep(100);
		AccountSetupForm setup = (AccountSetupForm) App.current();
		// Points registration at the CI server's port; "" means the program's default.
		SettingsStore.port = App.PORT;
		((CheckBoxItem) App.get(setup, "registerCheck")).handleKey(8);
		boolean first = SettingsStore.firstRun;
		setup.onResult(245);
		if (first) ((DisclaimerForm) next(setup, DisclaimerForm.class)).onResult(243);
				InputForm server = (InputForm) next(setup, InputForm.class);
		((TextField) App.get(server, "serverField")).setText("localhost");
		// This command fetches the named server's registration form, which appears as a
		// DataFormScreen.
		server.onResult(255);
		DataFormScreen form = (DataFormScreen) next(server, DataFormScreen.class);
		set(form, "username", name);
		set(form, "password", "pw");
		// Submitting a completed form brings back the setup form, with the new account filled in.
		form.onResult(51227);
		return (AccountSetupForm) next(form, AccountSetupForm.class);
	}
}
