package bridano;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Issue 7: chats and messages between alice (the program) and bob (a peer session). */
public class ChatTest {
	private ChatScreen cs;
	private App.Peer bob;
	private Contact contact;
	private ChatForm chat;

	/** Logs alice in with bob online as a mutual contact, and opens bob's chat from his roster row. */
	private void openChat() throws Exception {
		cs = App.login("alice");
		bob = new App.Peer("bob");
		bob.session.goOnline(1, "", 0);
		KeyValueStore roster = (KeyValueStore) App.get(cs, "roster");
		// The handshake runs only if bob is absent or not at subscription 3. A roster kept on the
		// server from an earlier login skips it.
		if (roster.get("bob@localhost") == null || ((Contact) roster.get("bob@localhost")).subscription != 3) {
			XmppSession2 s = (XmppSession2) App.get(cs, "session");
			s.sendSubscribeBoth("bob@localhost");
			// Each request gets 300 ms to arrive before the other side answers. Alice asks a
			// second time to finish the exchange.
			App.sleep(300);
			bob.session.sendSubscribeBoth("alice@localhost");
			App.sleep(300);
			s.sendSubscribeBoth("bob@localhost");
		}
		// This waits up to 5 s for bob's presence to give him a non-zero status.
		for (int i = 0; i < 50 && ((contact = (Contact) roster.get("bob@localhost")) == null || contact.status == 0); i++) App.sleep(100);
		RosterList list = (RosterList) App.get(cs, "rosterList");
		list.selectItem(list.indexOf(contact));
		cs.onResult(51134);
		chat = (ChatForm) App.get(cs, "activeChat");
	}

	@After
	public void closePeer() {
		// bob's session is closed after each test so that the next openChat logs in a new peer.
		if (bob != null) bob.close();
	}

	private String line(int fromEnd) {
		// fromEnd 1 is the last item, 2 the one before it.
		return ((ListItem) chat.getItem(chat.getItemCount() - fromEnd)).getText();
	}

	/**
	 * Only the prefix and the ending body are matched, so any resource after the slash passes. The
	 * wait is up to 5 s.
	 */
	private boolean bobGot(String body) {
		for (int i = 0; i < 50; i++, App.sleep(100))
			for (int j = 0; j < bob.events.size(); j++)
				if (((String) bob.events.elementAt(j)).startsWith("onMessage alice@localhost/") && ((String) bob.events.elementAt(j)).endsWith(" " + body)) return true;
		return false;
	}

	private void waitAway() {
		// This waits up to 3 s for another screen and returns without failing.
		for (int i = 0; i < 30 && App.current() == cs; i++) App.sleep(100);
	}

	@Test
	public void opensSwitchesAndClosesChats() throws Exception {
		openChat();
		FramedPanel tabs = (FramedPanel) App.get(cs, "chatTabs");
		assertSame(contact, App.get(cs, "activeContact"));
		assertSame(chat, App.get(cs, "content"));
		// Index 0 is the roster tab, so bob's tab comes after it.
		assertTrue(tabs.indexOfGroup(contact.name, contact) > 0);
		cs.keyPressed(-3); // left: the roster tab
		assertNull(App.get(cs, "activeContact"));
		cs.keyPressed(-4); // right: back to bob's tab
		assertSame(contact, App.get(cs, "activeContact"));
		bob.session.sendChatMessage("alice@localhost", "for the recent list");
		// The incoming message puts bob on the recent list that is checked below.
		App.sleep(500);
		cs.keyPressed(-3);
		cs.onResult(51056);
		waitAway();
		ChatList recent = (ChatList) App.get(cs, "recentChats");
		assertSame(recent, ((ChatCanvas) App.current()).content);
		recent.selectItem(0);
		cs.onResult(51238);
		assertSame(contact, App.get(cs, "activeContact"));
		cs.onResult(51008);
		assertNull(App.get(cs, "activeContact"));
		assertEquals(-1, tabs.indexOfGroup(contact.name, contact));
		// Closing bob's chat removes him from the recent list as well.
		assertEquals(0, recent.getItemCount());
	}

	@Test
	public void sendsFromTheInputAndTheEditor() throws Exception {
		openChat();
		cs.onResult(51062); // empty input: nothing goes out
		for (int i = 0; i < "inline hellp".length(); i++) cs.keyPressed("inline hellp".charAt(i)); // typed in place
		// -8 removes only the last char, turning "inline hellp" into "inline hell".
		cs.keyPressed(-8); // clear
		cs.keyPressed('o');
		assertTrue(chat.isExpanded()); // the input strip shows what is typed
		assertEquals("inline hello", chat.getContactField().getString());
		cs.keyPressed(10); // enter sends
		assertTrue(bobGot("inline hello"));
		assertTrue(bob.find("onMessage").endsWith(" inline hello"));
		assertEquals("", chat.getContactField().getString());
		assertFalse(chat.isExpanded());
		assertTrue(line(1).endsWith("Me: inline hello"));

		cs.onResult(51215); // the full editor; bob sees alice typing
		assertTrue(bob.waitEvent("onComposing"));
		TextInputBox box = (TextInputBox) App.get(cs, "textBox");
		box.setString("draft");
		cs.onResult(51111); // keep draft
		assertEquals("draft", chat.getContactField().getString());
		assertTrue(chat.isExpanded());
		cs.onResult(51215);
		box = (TextInputBox) App.get(cs, "textBox");
		assertEquals("draft", box.getString());
		box.setString("thrown away");
		cs.onResult(51112); // cancel
		assertEquals("draft", chat.getContactField().getString());

		chat.selectItem(chat.getItemCount() - 1);
		cs.onResult(51212); // copy the sent line
		cs.onResult(51215);
		box = (TextInputBox) App.get(cs, "textBox");
		cs.onResult(51057); // smiley picker, first smiley
		cs.onResult(51158);
		assertEquals("draft " + SmileyTable.getCode(0) + " ", box.getString());
		cs.onResult(51214); // paste
		cs.onResult(51064); // send
		// After the send adds its own line, line(2) is the line copied earlier. The paste must
		// therefore put its full text after the smiley.
		assertTrue(bobGot("draft " + SmileyTable.getCode(0) + " " + line(2)));
	}

	@Test
	public void receivesWithStampsTypingNotificationsAndAlerts() throws Exception {
		openChat();
		// A non-zero volume lets the alert sound play; it is set back to 0 once a player exists.
		SettingsStore.notifyVolume = 50;
		cs.keyPressed(-3); // back on the roster: bob's chat is not shown
		bob.session.sendChatMessage("alice@localhost", "are you there?");
		RosterList roster = (RosterList) App.get(cs, "rosterList");
		FormItem box = null; // the notification row; contact rows re-sort around it, so it is kept, not its index
		for (int i = 0; i < 30 && (box == null || !contact.unread); i++, App.sleep(100))
			for (int j = 0; j < roster.getItemCount(); j++) {
				FormItem it = roster.getItem(j);
				if (it.isActionKey(8)) box = it;
			}
		assertSame(contact, ((BorderedBox) box).getOwner());
		assertTrue(contact.unread);
		// the 1 s tick hands the sound to the player thread, which plays it within 2 s, and vibrates
		for (int i = 0; i < 50 && (App.get(Alerts.class, "player") == null || App.get(App.get(Alerts.class, "player"), "playerListener") == null); i++) App.sleep(100);
		SettingsStore.notifyVolume = 0;
		assertNotNull(App.get(App.get(Alerts.class, "player"), "playerListener")); // a player was made for /message.mp3
		assertNotNull(App.get(Alerts.class, "vibrator"));
		// The row's index is looked up now, because contact rows may have re-sorted since the box
		// was found.
		roster.selectItem(((ItemList) App.get(roster, "m_items")).indexOf(box));
		cs.onResult(51134);
		assertSame(contact, App.get(cs, "activeContact"));
		assertFalse(contact.unread);
		// Incoming lines have the form "[hh:mm] sender: text".
		assertTrue(line(1).matches("\\[\\d\\d:\\d\\d\\] bob: are you there\\?"));

		ScrollableTextField header = (ScrollableTextField) App.get(cs, "headerBar");
		bob.session.sendComposing("alice@localhost");
		for (int i = 0; i < 30 && App.get(header, "leftIcon") == null; i++) App.sleep(100);
		assertNotNull(App.get(header, "leftIcon")); // the typing icon
		bob.session.sendActiveState("alice@localhost");
		for (int i = 0; i < 30 && App.get(header, "leftIcon") != null; i++) App.sleep(100);
		assertNull(App.get(header, "leftIcon"));
	}

	@Test
	public void queuedSoundsCloseThePlayersTheyFollow() throws Exception {
		java.util.List players = (java.util.List) App.get(org.microemu.MIDletBridge.class, "players");
		// Players left open by earlier tests are counted, so only this test's players are checked.
		int open = players.size();
		Playback playback = new Playback();
		for (int i = 0; i < 3; i++) playback.enqueueSound("/s" + i + ".mid", 50, false, 1, 0);
		App.sleep(3000); // here a MIDI player opens no device, so it never ends by itself
		// At most one of the three queued sounds may hold an open player at a time.
		assertTrue(players.size() <= open + 1);
		playback.stopPlayback();
		// Stopping playback must close that last player too.
		assertEquals(open, players.size());
	}

	@Test
	public void showsMessageErrorsWithTheirCode() throws Exception {
		openChat();
		XmppSession2 s = (XmppSession2) App.get(cs, "session");
		s.addContactWithName("nobody@localhost", ""); // a contact with no account behind it
		App.sleep(500);
		s.sendChatMessage("nobody@localhost", "anyone?");
		App.sleep(1000);
		s.removeRosterItem("nobody@localhost");
		chat = (ChatForm) ((KeyValueStore) App.get(cs, "chats")).get(((KeyValueStore) App.get(cs, "roster")).get("nobody@localhost"));
		assertTrue(line(1).endsWith("nobody: [" + Localizer.get(208) + ": 503] "));

		bob.session.joinRoomWithPassword("r-err@conference.localhost", "bob", ""); // a room error: nick taken
		App.sleep(500);
		cs.onResult(51029);
		AccountEditScreen2 form = (AccountEditScreen2) App.get(cs, "roomJoinForm");
		((TextField) App.get(form, "roomField")).setText("r-err");
		((TextField) App.get(form, "serverField")).setText("conference.localhost");
		((TextField) App.get(form, "nickField")).setText("bob");
		form.onResult(51081);
		// The cleared room list is saved, so the joined room does not stay in the stored settings.
		SettingsStore.rooms.clearAll();
		SettingsStore.saveSettings();
		chat = (ChatForm) App.get(cs, "activeChat");
		for (int i = 0; i < 30 && chat.getItemCount() == 0; i++) App.sleep(100);
		assertTrue(line(1).endsWith("r-err: [" + Localizer.get(208) + ": 409] " + Localizer.get(136)));
	}

	@Test
	public void actsOnAMessage() throws Exception {
		openChat();
		StringBuffer text = new StringBuffer();
		// 60 words make a message of about 420 chars, long enough to arrive folded.
		for (int i = 0; i < 60; i++) text.append("word").append(i).append(' ');
		bob.session.sendChatMessage("alice@localhost", text.toString());
		bob.session.sendChatMessage("alice@localhost", "see http://example.com/page");
		bob.session.sendChatMessage("alice@localhost", "quote me");
		for (int i = 0; i < 30 && chat.getItemCount() < 4; i++) App.sleep(100);
		int last = chat.getItemCount() - 1;

		chat.selectItem(last);
		cs.onResult(51086); // quote: into the input, then the editor
		assertEquals("\"quote me\" - ", chat.getContactField().getString());
		assertEquals("\"quote me\" - ", ((TextInputBox) App.get(cs, "textBox")).getString());
		cs.onResult(51112);

		chat.selectItem(last - 1);
		cs.onResult(51184); // the link list
		OptionList links = (OptionList) App.get(cs, "linkList");
		assertEquals("http://example.com/page", links.getSelectedName());
		cs.onResult(51237);
		assertTrue(links.getLeftMenu().getItemCount() == 2);
		cs.onResult(51236); // copy the link
		assertEquals("http://example.com/page", App.get(cs, "clipboard"));
		cs.onResult(51185); // open it: the phone's browser takes it, the chat comes back
		for (int i = 0; i < 30 && App.current() != cs; i++) App.sleep(100);
		assertSame(cs, App.current());

		CollapsibleItem item = (CollapsibleItem) chat.getItem(last - 2);
		assertTrue(item.isCollapsed()); // the long message arrived folded
		int folded = item.getHeight();
		chat.selectItem(last - 2);
		cs.onResult(51235);
		assertTrue(!item.isCollapsed() && item.getHeight() > folded);
		cs.onResult(51235);
		assertEquals(folded, item.getHeight());

		cs.onResult(51009); // clear the chat
		assertEquals(0, chat.getItemCount());
	}
}
