package bridano;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Issue 11: send and receive files over IBB and SOCKS5 (Prosody's proxy65), decline, cancel, open. */
public class FileTest {
	/** MicroEmulator's JSR-75 root: file:///c/ is this folder. */
	static final File C = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
	static final String IBB = "http://jabber.org/protocol/ibb";
	static final String S5 = "http://jabber.org/protocol/bytestreams";
	App.Peer bob;

	@After
	public void logOutBob() {
		if (bob != null) bob.close();
	}

	/** alice (the program) and bob (a peer) in each other's roster, bob online; opens bob's chat. */
	private ChatScreen chatWithBob() throws Exception {
		ChatScreen cs = App.login("alice");
		bob = App.bobOnline(cs, "");
		cs.onResult(51134);
		return cs;
	}

	static Object screen(Class c) {
		// Unlike DiscoTest.next, this returns whatever is current after about 10 s. The callers'
		// casts fail if the screen never came.
		for (int i = 0; i < 100 && !c.isInstance(App.current()); i++) App.sleep(100);
		return App.current();
	}

	private static byte[] file(String name, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeding with the size makes the content the same for a given size on every run.
		new Random(size).nextBytes(b);
		C.mkdirs();
		Files.write(new File(C, name).toPath(), b);
		return b;
	}

	/** The args of bob's first call starting so that no earlier call took: from, id, stanza. */
	private String[] next(String name) {
		for (int i = 0; i < 100; i++) {
			synchronized (bob) {
				// Events are matched by prefix and removed once taken, so a later call sees only
				// newer ones. The scan and the removal happen under bob's lock.
				for (int j = 0; j < bob.events.size(); j++) {
					String e = (String) bob.events.elementAt(j);
					if (e.startsWith(name)) {
						bob.events.removeElementAt(j);
						// Splitting the text after the first space into at most 3 parts keeps the
						// stanza whole even though it contains spaces.
						return e.substring(e.indexOf(' ') + 1).split(" ", 3);
					}
				}
			}
			App.sleep(100);
		}
		// fail throws; the return only satisfies the method's type.
		fail("no " + name + " in " + bob.events);
		return null;
	}

	/** Sends a file in c/ to bob from his chat: the send-file command, the browser, the file. */
	private TransferTask send(ChatScreen cs, String name) throws Exception {
		// An empty default folder makes the browser start at the roots, where c/ is listed.
		SettingsStore.defaultDir = "";
		cs.onResult(51106);
		FileBrowserForm fb = (FileBrowserForm) screen(FileBrowserForm.class);
		fb.selectItem(fb.indexOfText("c/"));
		fb.onResult(255);
		fb.selectItem(fb.indexOfText(name));
		fb.onResult(51109);
		return row(cs).getTransfer();
	}

	/** The transfer row last added to bob's chat, selected. */
	private static PresencePanel row(ChatScreen cs) throws Exception {
		ChatForm chat = (ChatForm) App.get(cs, "activeChat");
		// Waits up to 5 s for the last chat item to be a transfer row. Selecting it lets the
		// chat's commands act on it.
		for (int i = 0; i < 50 && !(chat.getItem(chat.getItemCount() - 1) instanceof PresencePanel); i++) App.sleep(100);
		chat.selectItem(chat.getItemCount() - 1);
		return (PresencePanel) chat.getItem(chat.getItemCount() - 1);
	}

	/** Waits for the painted transfer row to end with the status text; gives that end of the row. */
	private static String shows(ChatScreen cs, String status) throws Exception {
		String text = "";
		// The status is the end of the painted text, so the loop waits for that ending.
		for (int i = 0; i < 100 && !text.endsWith(status); i++, App.sleep(100)) text = (String) App.get(row(cs).text, "text");
		// Returns at most status's length from the end, so a mismatch shows what the row ended
		// with.
		return text.substring(Math.max(0, text.length() - status.length()));
	}

	/** bob answers the program's disco#info: he takes files over that stream method. */
	private void answerDisco(String method) {
		// The program asks bob's features before it offers. The prefix accepts alice's full JID
		// with any resource.
		String[] q = next("onDiscoInfoRequest alice@localhost/");
		ItemList f = new ItemList();
		f.addElement("http://jabber.org/protocol/si");
		f.addElement(method);
		// Advertising si plus a single method leaves the offer only that method.
		bob.session.sendDiscoInfoResult(q[0], q[1], f);
	}

	/** alice sends c/name to bob, who takes it over IBB. */
	private TransferTask sendOverIbb(ChatScreen cs, String name) throws Exception {
		TransferTask t = send(cs, name);
		answerDisco(IBB);
		String[] offer = next("onFileOffer");
		// IBB order: accept the offer, then acknowledge alice's open before any data is awaited.
		bob.session.acceptFileTransfer(offer[0], offer[1], IBB);
		String[] open = next("onIbbOpen");
		bob.session.sendIqResult(open[0], open[1]);
		return t;
	}

	@Test
	public void sendsFileOverIbb() throws Exception {
		ChatScreen cs = chatWithBob();
		byte[] data = file("ibb.bin", 5000);
		sendOverIbb(cs, "ibb.bin");
		java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
		// Data arrives in several chunks. Each stanza's base64 text lies between its first '>' and
		// </data>.
		while (got.size() < data.length) {
			String d = next("onIbbData")[2];
			got.write(Base64.decode(d.substring(d.indexOf('>') + 1, d.indexOf("</data>"))));
		}
		// The close must follow the last chunk.
		next("onIbbClose");
		assertArrayEquals(data, got.toByteArray());
		assertEquals(": Completed", shows(cs, ": Completed"));
	}

	private static String attr(String xml, String name) {
		// Skips the name, '=' and the quote. For host='h' the value starts name.length() + 2 after
		// the match.
		int i = xml.indexOf(name + "='") + name.length() + 2;
		return xml.substring(i, xml.indexOf('\'', i));
	}

	@Test
	public void sendsFileOverSocks5() throws Exception {
		ChatScreen cs = chatWithBob();
		byte[] data = file("s5.bin", 70000);
		send(cs, "s5.bin");
		answerDisco(S5);
		String[] offer = next("onFileOffer");
		bob.session.acceptFileTransfer(offer[0], offer[1], S5);
		String[] hosts = next("onBytestreamInitiate");
		Socks5Connection c = new Socks5Connection();
		// bob connects to the offered streamhost as target, with alice as initiator; 0 is the
		// success the test requires.
		assertEquals(0, c.connect(attr(hosts[2], "host"), attr(hosts[2], "port"), attr(hosts[2], "sid"), hosts[0],
				bob.session.getFullJid()));
		// bob names the streamhost he used, and only then is the data read.
		bob.session.sendStreamHostUsed(hosts[0], hosts[1], attr(hosts[2], "jid"));
		byte[] got = new byte[data.length];
		// Reads until the buffer is full or the stream ends. A negative r ends the loop and adds
		// nothing, so a short stream fails the compare.
		for (int n = 0, r = 0; n < got.length && r >= 0; n += Math.max(r, 0)) r = c.read(got, n, got.length - n);
		assertArrayEquals(data, got);
		c.close();
		assertEquals(": Completed", shows(cs, ": Completed"));
	}

	/** bob offers a file over the given methods; alice opens the offer's row and saves it into c/in/. */
	private void offer(ChatScreen cs, byte[] data, String method, int command) throws Exception {
		ItemList m = new ItemList();
		m.addElement(method);
		// o1 is the offer id that the decline test matches, and sid1 is the stream id the later
		// steps reuse.
		bob.session.offerFileTransfer(((XmppSession2) App.get(cs, "session")).getFullJid(), "o1", "sid1", "in.bin", data.length, "", m);
		// Waits for the offer's row so that the next command acts on it.
		row(cs);
		cs.onResult(51148);
		FilePickerForm form = (FilePickerForm) screen(FilePickerForm.class);
		// The folder must exist before the file is saved into c/in/.
		new File(C, "in").mkdirs();
		((TextField) App.get(form, "pathField")).setText("c/in/");
		form.onResult(command);
	}

	/** bob offers the bytes over IBB, alice takes them into c/in/, bob opens the stream; gives alice's JID. */
	private String receiveOverIbb(ChatScreen cs, byte[] data) throws Exception {
		offer(cs, data, IBB, 51107);
		String to = next("onFileOfferAccepted")[0];
		// sid1 must match the stream id given in the offer.
		bob.session.openIbbStream(to, "o2", "sid1", 8192);
		next("onIbbOpened");
		return to;
	}

	@Test
	public void receivesFileOverIbb() throws Exception {
		ChatScreen cs = chatWithBob();
		byte[] data = file("x.bin", 5000);
		String to = receiveOverIbb(cs, data);
		// All 5000 bytes go in one chunk with sequence 0.
		bob.session.sendIbbData(to, "d1", "sid1", 0, new String(Base64.encode(data, data.length)));
		bob.session.closeIbbStream(to, "o3", "sid1");
		assertEquals(": Completed", shows(cs, ": Completed"));
		assertArrayEquals(data, Files.readAllBytes(new File(C, "in/in.bin").toPath()));
		final String[] url = {""};
		// The emulator reports a platformRequest as a message; the listener keeps its text.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> url[0] = text); // the host's platformRequest
		cs.onResult(51148); // open the finished file
		for (int i = 0; i < 50 && url[0].length() == 0; i++) App.sleep(100);
		assertTrue(url[0], url[0].endsWith(" file:///c/in/in.bin"));
	}

	@Test
	public void receivesFileOverSocks5() throws Exception {
		ChatScreen cs = chatWithBob();
		byte[] data = file("y.bin", 4000);
		offer(cs, data, S5, 51107);
		String[] ok = next("onFileOfferAccepted");
		// The program's own streamhost. bob offers it so that both ends meet there.
		StreamHost p = (StreamHost) App.get(cs, "proxyInfo");
		bob.session.sendStreamHostOffer(ok[0], "o2", "sid1", p.jid, p.host, p.port, "");
		next("onStreamhostNotify");
		Socks5Connection c = new Socks5Connection();
		// Here bob is the initiator and alice the target, the reverse of the send test.
		assertEquals(0, c.connect(p.host, p.port, "sid1", bob.session.getFullJid(), ok[0]));
		bob.session.activateBytestream(p.jid, "o3", "sid1", ok[0]);
		next("onProxyActivated");
		// Data is written only after activation has been confirmed.
		c.write(data, 0, data.length);
		assertEquals(": Completed", shows(cs, ": Completed"));
		c.close();
		assertArrayEquals(data, Files.readAllBytes(new File(C, "in/in.bin").toPath()));
	}

	@Test
	public void declinesAndSeesDecline() throws Exception {
		ChatScreen cs = chatWithBob();
		offer(cs, file("d.bin", 100), IBB, 51108);
		// Declining answers offer o1 with a Declined error.
		assertTrue(next("onFileOfferError o1")[2].endsWith(">Declined</error>"));
		send(cs, "d.bin");
		answerDisco(IBB);
		String[] offer = next("onFileOffer");
		bob.session.declineFileTransfer(offer[0], offer[1]);
		assertEquals(": Declined", shows(cs, ": Declined"));
	}

	/** Cancel stops a transfer: an incoming one refuses the data, an outgoing one stops sending or never starts. */
	@Test
	public void cancelsRunningTransfers() throws Exception {
		ChatScreen cs = chatWithBob();
		byte[] data = file("c.bin", 20000);
		String to = receiveOverIbb(cs, data);
		// Cancelled before any data came, so the first chunk d1 is answered with an error.
		cs.onResult(51110);
		bob.session.sendIbbData(to, "d1", "sid1", 0, new String(Base64.encode(data, 100)));
		next("onFileOfferError d1");
		assertEquals(": Cancelled", shows(cs, ": Cancelled"));
		TransferTask t = sendOverIbb(cs, "c.bin");
		next("onIbbData");
		cs.onResult(51110);
		next("onIbbClose");
		assertEquals(": Cancelled", shows(cs, ": Cancelled"));
		// Progress below the 20000 bytes shows the sending really stopped.
		assertTrue(t.getProgress() < data.length);
		t = send(cs, "c.bin"); // cancelled while it waits for the answer: a late accept does not start it
		answerDisco(IBB);
		String[] offer = next("onFileOffer");
		cs.onResult(51110);
		bob.session.acceptFileTransfer(offer[0], offer[1], IBB);
		// Gives a late start a second to show itself. The state must stay 6 through it.
		App.sleep(1000);
		assertEquals(6, t.getState());
	}
}
