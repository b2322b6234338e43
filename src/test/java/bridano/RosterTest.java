/*
 * Drives alice's roster in the running program through its ChatScreen while bob, an App.Peer with
 * its own session, acts against the same server and records the events he receives. Roster updates
 * and presence arrive asynchronously, so the helpers read rows by JID through App.get and poll
 * with short sleeps instead of checking once. strangers clears both rosters and logs alice in
 * again, so each test built on it starts with bob absent; withBob adds the mutual subscription and
 * bob's online presence on top of that. tearDown closes whatever peer the test opened.
 */
package bridano;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Issue 6: the roster, adding, answering, renaming and removing contacts, my status. */
public class RosterTest {
	static final String BOB = "bob@localhost", ADMIN = "admin@localhost";
	/**
	 * Opened by strangers; a test that closes it itself sets it to null so tearDown does not close
	 * it a second time.
	 */
	App.Peer peer;

	@After
	public void tearDown() {
		if (peer != null) peer.close();
	}

	static int index(ChatScreen cs, String jid) throws Exception {
		return ((RosterList) App.get(cs, "rosterList")).indexOfName(jid);
	}

	static TitledRow row(ChatScreen cs, String jid) throws Exception {
		// A negative index means the JID has no visible row, and row then returns null.
		int i = index(cs, jid);
		return i < 0 ? null : (TitledRow) ((RosterList) App.get(cs, "rosterList")).getItem(i);
	}

	/** Waits until the row of jid shows that status (-1: until the row is gone). */
	static TitledRow waitRow(ChatScreen cs, String jid, int status) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds; a null row matches only status -1,
		// so asking for -1 waits until the row disappears.
		for (int i = 0; i < 100; i++) {
			TitledRow r = row(cs, jid);
			if (r == null ? status == -1 : r.getData().status == status) return r;
			App.sleep(100);
		}
		fail(jid + " never showed status " + status);
		// Never reached, since fail throws; it is there only because the method must return a
		// value.
		return null;
	}

	static XmppSession2 session(ChatScreen cs) throws Exception {
		return (XmppSession2) App.get(cs, "session");
	}

	/** alice (the program) and bob (a peer, online) in each other's roster. */
	private ChatScreen withBob() throws Exception {
		// Alice adds bob and bob subscribes both ways, then goes online with status 1; waiting for
		// that row means callers get a roster that already shows him.
		ChatScreen cs = strangers();
		session(cs).addContact(BOB);
		peer.session.sendSubscribeBoth("alice@localhost");
		peer.session.goOnline(1, "", 0);
		waitRow(cs, BOB, 1);
		return cs;
	}

	/** alice and bob not in each other's roster; bob online. */
	private ChatScreen strangers() throws Exception {
		// This first login only provides a session for removing bob on both sides; the second
		// login then gives a fresh screen whose roster is loaded after the removals.
		XmppSession2 alice = session(App.login("alice"));
		alice.removeRosterItem(BOB);
		alice.sendUnsubscribed(BOB);
		peer = new App.Peer("bob");
		peer.session.removeRosterItem("alice@localhost");
		peer.session.sendUnsubscribed("alice@localhost");
		peer.session.goOnline(1, "", 0);
		App.sleep(300);
		ChatScreen cs = App.login("alice");
		App.sleep(300);
		assertEquals(-1, index(cs, BOB));
		return cs;
	}

	@Test
	public void rosterShowsStatusChangesAndTheOptionsChangeTheList() throws Exception {
		ChatScreen cs = withBob();
		peer.session.setStatus(3, "lunch", 0);
		TitledRow r = waitRow(cs, BOB, 3);
		// The subtitle can update after the status, so the row is fetched again on every pass
		// until it shows the status text.
		for (int i = 0; i < 20 && !"lunch".equals(App.get(r, "subtitle")); i++, App.sleep(100)) r = row(cs, BOB);
		assertEquals("lunch", App.get(r, "subtitle"));
		assertSame(TitledRow.iconForType(3), App.get(r, "titleIcon"));
		// Admin is in the roster store but offline, so it stays hidden until showing offline
		// contacts is switched on.
		session(cs).addContact(ADMIN);
		KeyValueStore roster = (KeyValueStore) App.get(cs, "roster");
		for (int i = 0; i < 50 && !roster.containsKey(ADMIN); i++) App.sleep(100);
		assertEquals(-1, index(cs, ADMIN));
		// roster menu (51130) > options (row 7) > show offline (row 2), sort by status (row 3)
		App.menu(cs, 51130, 7, 2);
		assertTrue(index(cs, ADMIN) >= 0);
		assertTrue(index(cs, BOB) < index(cs, ADMIN));
		// Toggling sort by status flips the two rows, admin coming first; the next two menu calls
		// switch both options back so the list is as it was.
		App.menu(cs, 51130, 7, 3);
		assertTrue(index(cs, ADMIN) < index(cs, BOB));
		App.menu(cs, 51130, 7, 3);
		App.menu(cs, 51130, 7, 2);
		assertEquals(-1, index(cs, ADMIN));
		// Closing bob's connection makes him offline, and with offline contacts hidden his row
		// must disappear.
		peer.close();
		peer = null;
		waitRow(cs, BOB, -1);
	}

	/** Waits until the last such event bob got about alice holds the part (and no pending "ask"). */
	private boolean bobGets(String event, String part) {
		// Only the last matching event counts, so an earlier state of the subscription cannot
		// satisfy the check; the part is searched past index 0 because events start with their
		// name, and any "ask=" means a request is still pending.
		for (int i = 0; i < 50; i++) {
			String last = "";
			synchronized (peer) {
				for (int j = 0; j < peer.events.size(); j++) {
					String e = (String) peer.events.elementAt(j);
					if (e.startsWith(event) && e.indexOf("alice@localhost") > 0) last = e;
				}
			}
			if (last.indexOf(part) > 0 && last.indexOf("ask=") < 0) return true;
			App.sleep(100);
		}
		return false;
	}

	private void select(ChatScreen cs, String jid) throws Exception {
		((RosterList) App.get(cs, "rosterList")).selectItem(index(cs, jid));
	}

	@Test
	public void addsAContactAfterTheFormsErrorForAnEmptyField() throws Exception {
		ChatScreen cs = strangers();
		// 51019 opens the add-contact form and 254 saves it; saving with an empty user puts
		// message 60 under the field.
		cs.onResult(51019);
		ProtocolLoginForm form = (ProtocolLoginForm) App.get(cs, "addContactForm");
		TextField user = (TextField) App.get(form, "usernameField");
		form.onResult(254);
		assertEquals(Localizer.get(60), ((StyledText) App.get(user, "footerField")).getText());
		user.setText(BOB);
		((TextField) App.get(form, "passwordField")).setText("Bobby");
		// The second field holds the display name, which the new row later shows as "Bobby".
		form.onResult(254);
		assertTrue(peer.waitEvent("onSubscriptionRequest alice@localhost"));
		// 51166 is sent before and after the check, switching that roster option on and back off;
		// while it is on, the new contact's row appears with status 0.
		cs.onResult(51166);
		assertEquals("Bobby", waitRow(cs, BOB, 0).getData().name);
		cs.onResult(51166);
	}

	@Test
	public void answersAnAuthorizationRequest() throws Exception {
		ChatScreen cs = strangers();
		// deny
		peer.session.addContact("alice@localhost");
		assertTrue(waitRow(cs, BOB, 1).getData().authRequested);
		select(cs, BOB);
		// On a row with a pending request, 51134 opens the authorization form, where 51066 denies
		// and 51065 approves.
		cs.onResult(51134);
		AccountEditScreen request = (AccountEditScreen) App.get(cs, "authRequestForm");
		request.onResult(51066);
		assertTrue(peer.events.toString(), bobGets("onRoster", "subscription='none'"));
		assertFalse(((Contact) ((KeyValueStore) App.get(cs, "roster")).get(BOB)).authRequested);
		// approve
		peer.session.addContact("alice@localhost");
		for (int i = 0; i < 50 && !row(cs, BOB).getData().authRequested; i++) App.sleep(100);
		select(cs, BOB);
		cs.onResult(51134);
		((AccountEditScreen) App.get(cs, "authRequestForm")).onResult(51065);
		assertTrue(peer.events.toString(), bobGets("onRoster", "subscription='both'"));
		assertTrue(peer.events.toString(), bobGets("onPresence", "from='alice@localhost/"));
	}

	@Test
	public void renamesAndRemovesAContact() throws Exception {
		ChatScreen cs = withBob();
		select(cs, BOB);
		cs.onResult(51006);
		((TextInputBox) App.get(cs, "textBox")).setString("Robert");
		cs.onResult(51067);
		assertEquals("Robert", App.get(row(cs, BOB), "title"));
		// Logging in again reloads the roster, so the new name must have been stored by the server
		// rather than only in the row.
		cs = App.login("alice");
		assertEquals("Robert", waitRow(cs, BOB, 1).getData().name);
		select(cs, BOB);
		cs.onResult(51007);
		((ContactForm) App.get(cs, "removeContactForm")).onResult(51069);
		assertEquals(-1, index(cs, BOB));
		assertTrue(peer.events.toString(), bobGets("onRoster", "subscription='none'"));
		cs.onResult(51166);
		assertEquals(-1, index(cs, BOB));
		cs.onResult(51166);
		// bob asks again: the removed contact shows the request
		peer.session.addContact("alice@localhost");
		assertTrue(waitRow(cs, BOB, 1).getData().authRequested);
	}

	@Test
	public void setsMyStatusAndKeepsIt() throws Exception {
		ChatScreen cs = withBob();
		// 51135 opens the status form; choice "2" reaches bob as show dnd, and 255 saves.
		cs.onResult(51135);
		AccountForm form = (AccountForm) App.get(cs, "statusForm");
		((SelectField) App.get(form, "statusChoice")).selectByName("2");
		((TextField) App.get(form, "statusTextField")).setText("busy");
		((TextField) App.get(form, "priorityField")).setText("5");
		form.onResult(255);
		assertTrue(peer.events.toString(), bobGets("onPresence", "<show>dnd</show><status>busy</status><priority>5</priority>"));
		// The fields are reset first so the values checked after loadSettings can only come from
		// storage.
		SettingsStore.lastStatus = 0;
		SettingsStore.lastStatusText = "";
		SettingsStore.lastStatusPriority = 0;
		SettingsStore.loadSettings();
		assertEquals(2, SettingsStore.lastStatus);
		assertEquals("busy", SettingsStore.lastStatusText);
		assertEquals(5, SettingsStore.lastStatusPriority);
		// Restores online status, empty text and priority 100 in storage so later logins do not
		// start as busy.
		SettingsStore.lastStatus = 1;
		SettingsStore.lastStatusText = "";
		SettingsStore.lastStatusPriority = 100;
		SettingsStore.saveSettings();
	}
}
