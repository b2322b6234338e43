package bridano;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Issue 8: group-chat rooms on conference.localhost; alice (the program) owns them, bob (a peer) takes part. */
public class RoomTest {
	private ChatScreen cs;
	private App.Peer bob;
	private String jid;
	private JoinedRoom room;
	private ChatForm chat;

	/** Fills the room join form (roster menu 51029) and presses its OK. */
	private void submitJoinForm(String name, String nick) throws Exception {
		cs.onResult(51029);
		AccountEditScreen2 form = (AccountEditScreen2) App.get(cs, "roomJoinForm");
		((TextField) App.get(form, "roomField")).setText(name);
		((TextField) App.get(form, "serverField")).setText("conference.localhost");
		((TextField) App.get(form, "nickField")).setText(nick);
		form.onResult(51081);
		jid = name + "@conference.localhost";
		// This is null when the form was refused, so the wait below stops at once instead of
		// throwing.
		room = (JoinedRoom) ((KeyValueStore) App.get(cs, "rooms")).get(jid);
		// Role 3 is reached once the server has confirmed the join, within 5 s.
		for (int i = 0; i < 50 && room != null && room.role != 3; i++) App.sleep(100);
	}

	/** Logs alice in and joins a new room (she becomes its owner); bob joins as "bob". */
	private void join(String name) throws Exception {
		cs = App.login("alice");
		submitJoinForm(name, "alice");
		chat = (ChatForm) App.get(cs, "activeChat");
		bob = new App.Peer("bob");
		bob.session.joinRoomWithPassword(jid, "bob", "");
		for (int i = 0; i < 50 && occupant("bob") == null; i++) App.sleep(100);
		App.sleep(1000); // lines stamped in the second of the join count as history
	}

	/** Waits until a new screen is in the field of ChatScreen and shown. */
	private Object shown(String field, Object old) throws Exception {
		// The field can still hold the old screen, or hold a new one not yet shown, so both
		// conditions are waited for.
		for (int i = 0; i < 50 && (App.get(cs, field) == old || App.current() != App.get(cs, field)); i++) App.sleep(100);
		return App.get(cs, field);
	}

	@After
	public void cleanUp() {
		if (bob != null) bob.close();
		// Clears and saves the bookmarks so the next login does not list rooms from this case.
		SettingsStore.rooms.clearAll();
		SettingsStore.saveSettings();
	}

	private Contact occupant(String nick) {
		return (Contact) room.occupants.get(jid + "/" + nick);
	}

	private String line(int fromEnd) {
		// fromEnd 1 is the last line; a line that does not exist reads as "" so the endsWith
		// checks never throw.
		return chat.getItemCount() < fromEnd ? "" : ((ListItem) chat.getItem(chat.getItemCount() - fromEnd)).getText();
	}

	private int color(int fromEnd) throws Exception {
		// The colour of a line is that of its last text run.
		ItemList runs = (ItemList) App.get(((ListItem) chat.getItem(chat.getItemCount() - fromEnd)).text, "runs");
		return ((TextRun) runs.lastElement()).fgColor;
	}

	/** Waits until one of the last three chat lines ends with the text. */
	private boolean lineArrives(String end) {
		// Presence or nick lines may land after the awaited one, so the last three lines are
		// searched, for up to 5 s.
		for (int i = 0; i < 50; i++, App.sleep(100))
			if (line(1).endsWith(end) || line(2).endsWith(end) || line(3).endsWith(end)) return true;
		return false;
	}

	/** Opens the occupant list with bob selected. */
	private ListScreen occupants() throws Exception {
		cs.onResult(51031);
		ListScreen list = (ListScreen) App.get(cs, "occupantList");
		// Selects bob so the occupant menu and its commands act on him.
		list.list.selectItem(list.list.indexOf(occupant("bob")));
		return list;
	}

	/** The ids of the occupant menu (51044) for bob. */
	private String menu(ListScreen list) {
		cs.onResult(51044);
		StringBuffer ids = new StringBuffer();
		// Ids are joined with a trailing space, e.g. "51082 51005 ", which is the form the
		// expected strings use.
		for (int i = 0; i < list.getLeftMenu().getItemCount(); i++)
			ids.append(((SelectableRow) list.getLeftMenu().getItem(i)).getItemId()).append(' ');
		return ids.toString();
	}

	@Test
	public void joinsAndBookmarksARoom() throws Exception {
		cs = App.login("alice");
		submitJoinForm("", "alice"); // no room name: refused
		submitJoinForm("r-join", " "); // no nick: refused
		// Neither refused form may have saved a bookmark.
		assertEquals(0, SettingsStore.rooms.size());
		submitJoinForm("r-join", "alice");
		assertEquals(4, room.affiliation); // the server made alice the new room's owner
		assertSame(room.contact, App.get(cs, "activeContact"));
		// Reloads from storage so the check reads what was saved, not the live object.
		SettingsStore.loadSettings(); // the bookmark is in the saved settings
		assertEquals("alice", ((RoomBookmark) SettingsStore.rooms.get(jid)).nick);

		cs = App.login("alice"); // next login: the bookmark is listed, and selecting it joins the room
		room = (JoinedRoom) ((KeyValueStore) App.get(cs, "rooms")).get(jid);
		RosterList roster = (RosterList) App.get(cs, "rosterList");
		roster.selectItem(roster.indexOf(room.contact));
		cs.onResult(51134);
		for (int i = 0; i < 50 && room.role != 3; i++) App.sleep(100);
		assertEquals(3, room.role);
	}

	@Test
	public void followsTheRoom() throws Exception {
		join("r-follow");
		assertTrue(lineArrives(Localizer.get(111) + " (" + bob.session.getFullJid() + ") ")); // bob has joined (his JID)
		bob.session.sendGroupchatMessage(jid, "plain words");
		assertTrue(lineArrives("<bob> plain words"));
		assertEquals(0, color(1));
		bob.session.sendGroupchatMessage(jid, "hello alice");
		assertTrue(lineArrives("<bob> hello alice"));
		assertEquals(4605600, color(1)); // my nick: highlighted
		bob.session.sendRaw("<message to='" + jid + "' type='groupchat'><body>old news</body><x xmlns='jabber:x:delay' stamp='20200101T10:00:00'/></message>");
		assertTrue(lineArrives("<bob> old news"));
		assertEquals(6710886, color(1)); // stamped before the join: history, greyed
		assertTrue(line(1).startsWith("[1/1 10:00]")); // with its own date and time

		// Selects bob's last line so the contact menu acts on him.
		chat.selectItem(chat.getItemCount() - 1);
		cs.onResult(51216); // the contact menu prepares the reply to bob
		cs.onResult(51226);
		assertEquals("bob: ", chat.getContactField().getString());
		cs.onResult(51112);

		bob.session.joinRoom(jid, "bobby");
		assertTrue(lineArrives("bob " + Localizer.get(113) + " bobby"));
		bob.session.leaveRoom(jid, "bobby");
		assertTrue(lineArrives("bobby " + Localizer.get(112)));
	}

	@Test
	public void sendsChangesTheSubjectAndMyNick() throws Exception {
		join("r-send");
		chat.getContactField().setText("hi all");
		cs.onResult(51062);
		assertTrue(bob.waitEvent("onRoomMessage " + jid + "/alice hi all"));
		assertTrue(lineArrives("<alice> hi all"));
		assertEquals(6710886, color(1)); // my own line: greyed

		cs.onResult(51215);
		TextInputBox box = (TextInputBox) App.get(cs, "textBox");
		cs.onResult(51113); // "/me"
		cs.onResult(51083); // insert a nick from the occupant list
		ListScreen nicks = (ListScreen) App.get(cs, "occupantList");
		nicks.list.selectItem(nicks.list.indexOf(occupant("bob")));
		cs.onResult(51084);
		assertEquals("/me bob: ", box.getString());
		box.setString(box.getString() + "waves");
		cs.onResult(51064);
		assertTrue(bob.waitEvent("onRoomMessage " + jid + "/alice /me bob: waves"));
		assertTrue(lineArrives("*alice bob: waves"));

		cs.onResult(51032);
		box = (TextInputBox) App.get(cs, "textBox");
		box.setString("Topic one");
		cs.onResult(51085);
		assertTrue(bob.waitEvent("onRoomMessage " + jid + "/alice   Topic one"));
		assertTrue(lineArrives("alice " + Localizer.get(109) + " Topic one"));
		assertEquals("Topic one", room.subject);

		// Counts the lines now so that only lines added after the nick change are checked for
		// replayed history.
		int lines = chat.getItemCount();
		cs.onResult(51203);
		box = (TextInputBox) App.get(cs, "textBox");
		assertEquals("alice", box.getString());
		box.setString("alice2");
		cs.onResult(51204);
		assertTrue(lineArrives("alice " + Localizer.get(113) + " alice2"));
		assertEquals("alice2", ((RoomBookmark) SettingsStore.rooms.get(jid)).nick);
		App.sleep(500);
		for (int i = lines; i < chat.getItemCount(); i++) // the room's history is not replayed
			assertFalse(((ListItem) chat.getItem(i)).getText().endsWith("hi all"));
	}

	@Test
	public void editsTheBookmarkLeavesAndRemovesIt() throws Exception {
		join("r-leave");
		bob.session.sendGroupchatMessage(jid, "in the history");
		assertTrue(lineArrives("<bob> in the history"));
		int lines = chat.getItemCount();
		cs.onResult(51030); // edit the bookmark of the joined room: a new nick
		AccountEditScreen2 form = (AccountEditScreen2) App.get(cs, "roomJoinForm");
		assertEquals("alice", ((TextField) App.get(form, "nickField")).getString());
		((TextField) App.get(form, "nickField")).setText("al");
		form.onResult(51081);
		assertTrue(lineArrives("alice " + Localizer.get(113) + " al"));
		SettingsStore.loadSettings();
		assertEquals("al", ((RoomBookmark) SettingsStore.rooms.get(jid)).nick);
		App.sleep(500);
		assertEquals(lines + 2, chat.getItemCount()); // the nick and join lines, no replayed history

		cs.onResult(51008); // leave
		boolean left = false; // bob sees alice go
		// Bob's events keep growing, so each pass rescans them all; the lookaheads accept type and
		// from in either order.
		for (int i = 0; i < 50 && !left; i++, App.sleep(100))
			for (int j = 0; j < bob.events.size() && !left; j++)
				left = ((String) bob.events.elementAt(j)).matches("onRoomPresence <presence (?=.*type='unavailable')(?=.*from='" + jid + "/al').*");
		assertTrue(left);
		// joinedAt returns to 0 once the room is left.
		assertEquals(0, room.joinedAt);
		assertNull(App.get(cs, "activeContact"));

		RosterList roster = (RosterList) App.get(cs, "rosterList");
		roster.selectItem(roster.indexOf(room.contact));
		cs.onResult(51007); // remove the bookmark
		cs.onResult(51069);
		SettingsStore.loadSettings();
		assertFalse(SettingsStore.rooms.containsKey(jid));
		assertEquals(-1, roster.indexOf(room.contact));
	}

	@Test
	public void listsOccupantsForPrivateChatAndInfo() throws Exception {
		join("r-occ");
		ListScreen list = occupants();
		assertEquals(2, list.list.getItemCount());
		assertTrue(menu(list).startsWith("51082 51005 "));
		cs.onResult(51082); // private chat with bob
		assertSame(occupant("bob"), App.get(cs, "activeContact"));
		chat = (ChatForm) App.get(cs, "activeChat");
		chat.getContactField().setText("psst");
		cs.onResult(51062);
		assertTrue(bob.waitEvent("onMessage " + jid + "/alice psst"));
		bob.session.sendChatMessage(jid + "/alice", "yes?");
		assertTrue(lineArrives("bob: yes?"));

		list = occupants();
		cs.onResult(51005); // occupant info
		for (int i = 0; i < 30 && !(App.current() instanceof ContactViewForm); i++) App.sleep(100);
		assertSame(occupant("bob"), ((ContactViewForm) App.current()).getContact());
	}

	@Test
	public void moderatesAsOwner() throws Exception {
		join("r-mod");
		// Parallel arrays: the command, then the role and affiliation bob must reach; -1 leaves
		// that field unchecked.
		int[] commands = {51037, 51036, 51038, 51039, 51041, 51042, 51043, 51040};
		int[] roles = {1, 2, 3, 2, -1, -1, -1, -1};
		int[] affiliations = {-1, -1, -1, -1, 2, 3, 4, 0};
		for (int c = 0; c < commands.length; c++) {
			// Reopens the occupant list each time so bob is the selected item.
			occupants();
			cs.onResult(commands[c]);
			// Waits up to 5 s until every expected value holds.
			for (int i = 0; i < 50 && (roles[c] >= 0 && occupant("bob").role != roles[c] || affiliations[c] >= 0 && occupant("bob").affiliation != affiliations[c]); i++) App.sleep(100);
			assertTrue(commands[c] + "", roles[c] < 0 || occupant("bob").role == roles[c]);
			assertTrue(commands[c] + "", affiliations[c] < 0 || occupant("bob").affiliation == affiliations[c]);
		}
		occupants();
		cs.onResult(51034); // kick
		assertTrue(lineArrives("bob " + Localizer.get(114)));
		bob.session.joinRoomWithPassword(jid, "bob", "");
		// Status 0 is the value an absent occupant keeps (as checked after the ban), so this waits
		// for bob to be back in.
		for (int i = 0; i < 50 && occupant("bob").status == 0; i++) App.sleep(100);
		occupants();
		cs.onResult(51035); // ban
		assertTrue(lineArrives("bob " + Localizer.get(115)));
		bob.session.joinRoomWithPassword(jid, "bob", "");
		// Nothing arrives after a refused join, so a fixed wait stands in for polling.
		App.sleep(1000);
		assertEquals(0, occupant("bob").status); // banned: the server keeps him out
	}

	@Test
	public void offersEachModerationOnlyWhereTheRulesAllow() throws Exception {
		join("r-rules");
		ListScreen list = occupants();
		Contact bobby = occupant("bob");
		// my role, my affiliation, bob's role, bob's affiliation -> the occupant menu
		int[][] cases = {{2, 0, 2, 0}, {3, 2, 1, 0}, {3, 2, 3, 3}, {3, 3, 2, 2}, {3, 4, 3, 3}};
		String[] menus = {"", "51034 51036 ", "", "51034 51035 51037 51038 51040 51220 ", "51034 51035 51040 51041 51043 51220 "};
		for (int c = 0; c < cases.length; c++) {
			room.role = cases[c][0];
			room.affiliation = cases[c][1];
			bobby.role = cases[c][2];
			bobby.affiliation = cases[c][3];
			// Private chat and info (51082 51005) lead every menu; only the rest depends on the
			// case.
			assertEquals("case " + c, "51082 51005 " + menus[c], menu(list));
		}
	}

	@Test
	public void editsTheAffiliationLists() throws Exception {
		join("r-aff");
		ListScreen list = occupants();
		cs.onResult(51220);
		assertEquals(4, list.getRightMenu().getItemCount()); // owners, admins, members, banned
		cs.onResult(51047); // members
		// With null as the old value, any screen in the field counts.
		OptionList members = (OptionList) shown("affiliationList", null);
		assertEquals(0, members.getItemCount());
		cs.onResult(51049);
		assertEquals(1, members.getLeftMenu().getItemCount()); // only "add" with nothing selected
		cs.onResult(51050);
		((TextInputBox) App.get(cs, "textBox")).setString("carol@localhost");
		cs.onResult(51089);
		// The local list shows the new member at once; reopening after the pause shows the
		// server's list.
		assertEquals(0, members.indexOfName("carol@localhost"));
		App.sleep(500);
		cs.onResult(51047); // the server's list has it
		// Passing the previous list makes this wait for a fresh one.
		members = (OptionList) shown("affiliationList", members);
		assertEquals(0, members.indexOfName("carol@localhost"));
		members.selectItem(0);
		cs.onResult(51051); // remove
		assertEquals(0, members.getItemCount());
		App.sleep(500);
		cs.onResult(51047);
		assertEquals(0, ((OptionList) shown("affiliationList", members)).getItemCount());
	}

	@Test
	public void configuresTheRoomAsOwner() throws Exception {
		join("r-cfg");
		cs.onResult(51053);
		DataFormScreen form = (DataFormScreen) shown("roomConfigForm", null);
		form.onResult(7566134); // cancel: back to the room
		for (int i = 0; i < 30 && App.current() != cs; i++) App.sleep(100);
		assertSame(cs, App.current());
		cs.onResult(51053);
		form = (DataFormScreen) shown("roomConfigForm", form);
		roomName(form).setText("Lounge");
		form.onResult(51091); // submit
		App.sleep(500);
		cs.onResult(51053);
		assertEquals("Lounge", roomName((DataFormScreen) shown("roomConfigForm", form)).getString()); // the server kept it
	}

	/**
	 * Finds the room name field by its data-form variable; null when the form has none.
	 */
	private static TextField roomName(DataFormScreen form) throws Exception {
		ScrollPanel fields = (ScrollPanel) App.get(form, "content");
		for (int i = 0; i < fields.getItemCount(); i++) {
			FormItem item = fields.getItem(i);
			if (item instanceof FormField && ((FormField) item).getVariable().equals("muc#roomconfig_roomname")) return (TextField) ((FormField) item).getControl();
		}
		return null;
	}
}
