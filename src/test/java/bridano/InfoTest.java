/*
 * Tests the contact info screen, the info for a room occupant, viewing and publishing vCards, a
 * refused publish, the settings and the credits, with bob as a live peer where one is needed.
 * Screens open on other threads, so DiscoTest.next is used to wait for each transition. The text
 * helper flattens a screen's styled items into one string, so a single assertion can check their
 * order. Tests that change server modules or saved settings restore them in finally blocks.
 */
package bridano;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Issue 10: contact info and client version, vCards, settings, about. */
public class InfoTest {
	/**
	 * Set by the tests and closed after each one; a test that closes bob itself sets it to null,
	 * so the teardown does not close it twice.
	 */
	App.Peer bob;

	@After
	public void tearDown() {
		if (bob != null) bob.close();
	}

	/** alice (the program) and bob (a peer, online with a status text) in each other's roster; bob's row selected. */
	private ChatScreen withBob() throws Exception {
		ChatScreen cs = App.login("alice");
		bob = App.bobOnline(cs, "out for lunch");
		return cs;
	}

	static String text(ChatCanvas c) throws Exception {
		StringBuffer b = new StringBuffer();
		// Only StyledText items count, each followed by '|'; other items are skipped, so an
		// assertion can match across item boundaries.
		for (int i = 0; i < c.getItemCount(); i++) if (c.getItem(i) instanceof StyledText) b.append(App.get(c.getItem(i), "plainText")).append('|');
		return b.toString();
	}

	@Test
	public void showsContactInfoCopiesAndAsksTheClientVersion() throws Exception {
		ChatScreen cs = withBob();
		cs.onResult(51005);
		ContactViewForm info = (ContactViewForm) DiscoTest.next(cs, ContactViewForm.class);
		String resource = StringUtil.getResource(info.getContact().fullJid);
		assertTrue(text(info), text(info).indexOf("bob@localhost\n \n" + Localizer.get(53) + "\n" + resource + "\n \n" + Localizer.get(54) + ":\nOnline\nout for lunch") > 0);
		info.onResult(51239);
		info.onResult(51240);
		assertEquals("out for lunch", App.get(cs, "clipboard"));
		info.onResult(51241);
		assertEquals("bob@localhost", App.get(cs, "clipboard"));
		info.onResult(51243);
		assertTrue(bob.waitEvent("onVersionRequest"));
		// The event's words after the name are the sender and the request id, which the result
		// must echo back.
		String[] q = bob.find("onVersionRequest").split(" ");
		bob.session.sendVersionResult(q[1], q[2], "Peer", "1.0", "linux");
		Object alert = DiscoTest.next(info, ErrorAlert.class);
		assertEquals("Peer\n1.0\nlinux", DiscoTest.error(alert));
		((ErrorAlert) alert).onResult(255);
		bob.close();
		// Waits up to about 5 seconds for bob's offline presence, so the second version request
		// goes to an unavailable peer.
		for (int i = 0; i < 50 && info.getContact().status != 0; i++) App.sleep(100);
		info.onResult(51243);
		// With bob gone, the same request must end in a service-unavailable error, shown in a new
		// alert.
		assertTrue(DiscoTest.error(DiscoTest.next(alert, ErrorAlert.class)).indexOf("[service-unavailable]") > 0);
		bob = null;
	}

	@Test
	public void showsARoomOccupant() throws Exception {
		ChatScreen cs = App.login("alice");
		// Here bob is only a connected peer; he does not need to be online in alice's roster.
		bob = new App.Peer("bob");
		cs.onResult(51029);
		AccountEditScreen2 f = (AccountEditScreen2) App.get(cs, "roomJoinForm");
		((TextField) App.get(f, "roomField")).setText("infos");
		((TextField) App.get(f, "serverField")).setText("conference.localhost");
		f.onResult(51081);
		// Gives alice's join time to finish before bob enters the room.
		App.sleep(500);
		bob.session.joinRoom("infos@conference.localhost", "bobby");
		KeyValueStore occupants = ((JoinedRoom) ((KeyValueStore) App.get(cs, "rooms")).get("infos@conference.localhost")).occupants;
		// The occupant appears asynchronously under the room JID plus nick, so this polls for up
		// to about 5 seconds.
		for (int i = 0; i < 50 && occupants.get("infos@conference.localhost/bobby") == null; i++) App.sleep(100);
		cs.onResult(51031);
		ListScreen ol = (ListScreen) DiscoTest.next(cs, ListScreen.class);
		// The list row is found by the identity of the occupant object, not by its text.
		for (int i = 0; i < ol.list.getItemCount(); i++) if (ol.list.itemAt(i) == occupants.get("infos@conference.localhost/bobby")) ol.list.selectItem(i);
		cs.onResult(51005);
		ContactViewForm info = (ContactViewForm) DiscoTest.next(ol, ContactViewForm.class);
		String t = text(info);
		assertTrue(t, t.startsWith(Localizer.get(237) + ":\nbobby\n \n" + Localizer.get(238) + ":\ninfos@conference.localhost\n \n"
				+ Localizer.get(52) + "\nbob@localhost/"));
		assertTrue(t, t.endsWith(Localizer.get(239) + ":\nnone\n \n" + Localizer.get(240) + ":\nparticipant|"));
		info.onResult(51241);
		assertEquals("bob@localhost", App.get(cs, "clipboard"));
	}

	@Test
	public void viewsAVCardAndPublishesMineWithAPhotoFromAFile() throws Exception {
		ChatScreen cs = withBob();
		// bob publishes his own vCard with a nickname and an embedded PNG photo, which alice then
		// views through his info screen.
		bob.session.sendIqSetRaw("<vCard xmlns='vcard-temp'><NICKNAME>Bobby</NICKNAME><PHOTO><TYPE>image/png</TYPE><BINVAL>"
				+ "iVBORw0KGgoAAAANSUhEUgAAAAYAAAAGCAIAAABvrngfAAAADElEQVR4XmNgoDcAAAByAAHDeikIAAAAAElFTkSuQmCC</BINVAL></PHOTO></vCard>");
		App.sleep(300);
		cs.onResult(51005);
		((ContactViewForm) DiscoTest.next(cs, ContactViewForm.class)).onResult(51246);
		VCardForm v = (VCardForm) DiscoTest.next(null, VCardForm.class);
		assertTrue(text(v), text(v).indexOf("|" + Localizer.get(154) + " Bobby|") >= 0);
		assertNotNull(App.get(v, "photo"));
		File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		c.mkdirs();
		// Image type 1 is TYPE_INT_RGB, giving a 6 × 6 PNG that the file browser below picks as
		// alice's photo.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(6, 6, 1), "png", new File(c, "me.png"));
		// An empty default folder makes the browser open at the root, where "c/" is listed.
		SettingsStore.defaultDir = "";
		cs.onResult(51088);
		v = (VCardForm) DiscoTest.next(v, VCardForm.class);
		((TextField) v.content.getItem(((int[]) App.get(v, "fieldIndexes"))[2])).setText("Ally");
		v.onResult(252);
		v.onResult(251);
		FileBrowserForm files = (FileBrowserForm) DiscoTest.next(v, FileBrowserForm.class);
		files.selectItem(files.indexOfText("c/"));
		files.onResult(255);
		files.selectItem(files.indexOfText("me.png"));
		files.onResult(253);
		assertNotNull(App.get(v, "photo"));
		v.onResult(254);
		assertSame(cs, DiscoTest.next(v, ChatScreen.class));
		bob.session.requestVCard("alice@localhost");
		// The published vCard is checked from bob's side, so the nickname and the photo type must
		// actually have reached the server.
		assertTrue(bob.waitEvent("onVCard"));
		assertTrue(bob.find("onVCard").indexOf("<NICKNAME>Ally</NICKNAME>") > 0);
		assertTrue(bob.find("onVCard").indexOf("<TYPE>image/png</TYPE>") > 0);
	}

	/** The server refuses the publish while its vCard module is unloaded (Prosody's admin commands, as admin). */
	@Test
	public void showsAPublishError() throws Exception {
		ChatScreen cs = App.login("alice");
		cs.onResult(51088);
		VCardForm v = (VCardForm) DiscoTest.next(cs, VCardForm.class);
		// The module is loaded again in the finally block, so a failure here does not leave later
		// tests without vCard support.
		admin("http://prosody.im/protocol/modules#unload", "modules", "vcard_legacy");
		try {
			v.onResult(254);
			Object alert = DiscoTest.next(v, ErrorAlert.class);
			assertTrue(DiscoTest.error(alert), DiscoTest.error(alert).indexOf("[service-unavailable]") > 0);
		} finally {
			admin("http://prosody.im/protocol/modules#load", "module", "vcard_legacy");
		}
	}

	private static void admin(String node, String field, String value) throws Exception {
		App.Peer admin = new App.Peer("admin");
		// The first step only executes the command; the sessionid in its result is what links the
		// form submitted next to it.
		admin.session.sendCommand("localhost", node, "execute", "", "");
		assertTrue(admin.waitEvent("onCommandResult"));
		String sid = admin.find("onCommandResult").split("sessionid='")[1].split("'")[0];
		// Events are cleared, so the second wait sees only the result of the submit.
		admin.events.removeAllElements();
		admin.session.sendCommand("localhost", node, "", sid,
				"<x xmlns='jabber:x:data' type='submit'><field var='" + field + "'><value>" + value + "</value></field></x>");
		assertTrue(admin.waitEvent("onCommandResult"));
		admin.close();
	}

	@Test
	public void appliesAndKeepsTheSettings() throws Exception {
		ChatScreen cs = App.login("alice");
		cs.onResult(51011);
		SettingsScreen settings = (SettingsScreen) DiscoTest.next(cs, SettingsScreen.class);
		((SelectField) App.get(settings, "fontSizeChoice")).selectByValue(Localizer.get(141));
		((CheckBoxItem) App.get(settings, "vibrateCheck")).handleKey(8);
		// The toggled value is read here, so the reload below can prove that it was saved.
		boolean vibrate = SettingsStore.notifyVibrate;
		settings.onResult(255);
		try {
			assertEquals(16, cs.getFont().font.getSize());
			assertEquals(16, ((RosterList) App.get(cs, "rosterList")).getFont().font.getSize());
			assertEquals(16, MainFlow.waitScreen.getFont().font.getSize());
			SettingsStore.defaultFontSize = 8;
			SettingsStore.notifyVibrate = vibrate;
			// The in-memory values were reset first, so only a saved copy can bring back 16 and
			// the toggled vibrate flag.
			SettingsStore.loadSettings();
			assertEquals(16, SettingsStore.defaultFontSize);
			assertEquals(!vibrate, SettingsStore.notifyVibrate);
		} finally {
			// The defaults are written back, so the next tests start with font size 8 and vibrate
			// on.
			SettingsStore.defaultFontSize = 8;
			SettingsStore.notifyVibrate = true;
			SettingsStore.saveSettings();
			cs.onResult(51230);
		}
	}

	@Test
	public void showsTheCredits() throws Exception {
		ChatScreen cs = App.login("alice");
		cs.onResult(51012);
		CreditsForm credits = (CreditsForm) DiscoTest.next(cs, CreditsForm.class);
		String last = ((ListItem) credits.getItem(credits.getItemCount() - 1)).getText();
		assertTrue(last, last.indexOf("XMPP (Jabber) messenger for MIDP 2.0 phones.") > 0);
		credits.onResult(7566134);
		assertSame(cs, DiscoTest.next(credits, ChatScreen.class));
	}
}
