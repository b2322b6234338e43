/*
 * Checks the low-level helpers directly against fixed expected values, mostly without the emulator
 * running. Only the settings and HTTP tests call App.start() first. The socket test swaps
 * SocketBase's private output stream by reflection to watch concurrent writes. Tests that change
 * shared state, the saved username and the default time zone, put it back before they end.
 */
package bridano;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The rules the later jobs rest on: settings record, resource tables, XML, SASL digest, JIDs. */
public class CoreTest {
	@Test
	public void settingsRecordIsSavedAndLoadedThroughRms() throws Exception {
		// SettingsStore saves through the emulator's record store, in memory here because of App's
		// "--rms memory", so the MIDlet must be running first.
		App.start();
		// Kept so that the record saved at the end holds the account the other tests expect.
		String user = SettingsStore.username;
		SettingsStore.username = "carol@localhost";
		SettingsStore.showOffline = true;
		SettingsStore.lastStatusText = "at lunch";
		SettingsStore.saveSettings();
		// Clearing the fields before loading shows that the values come back from the record, not
		// from memory.
		SettingsStore.username = "";
		SettingsStore.showOffline = false;
		SettingsStore.lastStatusText = "";
		SettingsStore.loadSettings();
		assertEquals("carol@localhost", SettingsStore.username);
		assertTrue(SettingsStore.showOffline);
		assertEquals("at lunch", SettingsStore.lastStatusText);
		// lastStatusText is left at "at lunch"; only the username and showOffline are restored and
		// saved.
		SettingsStore.username = user;
		SettingsStore.showOffline = false;
		SettingsStore.saveSettings();
	}

	@Test
	public void stringTableAndPhonePrefixesComeFromResources() {
		Localizer.load("en");
		assertTrue(Localizer.get(0).length() > 0);
		// findPrefix takes the calling code out of a whole number, and lookup of an unknown prefix
		// gives "".
		assertEquals("44", Translator.findPrefix("447946000000"));
		assertEquals("", Translator.lookup("999"));
		assertTrue(Translator.lookup("44").length() > 0);
	}

	@Test
	public void xmlParserReadsAStanza() {
		// readContent must turn the &amp; entity back into a single '&'.
		char[] xml = "<message from='a@b/c' type='chat'><body>hi &amp; bye</body></message>".toCharArray();
		XmlParser p = new XmlParser(xml, 0, xml.length);
		assertEquals("message", p.readName());
		assertEquals("a@b/c", p.getAttribute("from"));
		assertEquals("hi & bye", p.getChild("body").readContent());
	}

	@Test
	public void xmlParserSkipsCommentsAndDeclarations() {
		// The comment holds a '>', so the parser must look for the closing "-->" and not stop at
		// the first '>'.
		char[] xml = "<!-- a > b --><!DOCTYPE x><message><body>hi</body></message>".toCharArray();
		XmlParser p = new XmlParser(xml, 0, xml.length);
		assertEquals("message", p.readName());
		assertEquals("hi", p.getChild("body").readContent());
	}

	@Test
	public void lineReaderReadsALineLongerThanItsBuffer() throws Exception {
		StringBuilder b = new StringBuilder();
		// The line is 1500 letters a to z repeated, with CRLF endings, so the reader has to grow
		// past its buffer and drop the CR.
		for (int i = 0; i < 1500; i++) b.append((char) ('a' + i % 26));
		// Two levels up from the test class's folder is the classpath root, so the resource path
		// "/long.txt" finds the file.
		File dir = new File(CoreTest.class.getResource("CoreTest.class").toURI()).getParentFile().getParentFile();
		Files.write(new File(dir, "long.txt").toPath(), (b + "\r\nnext\r\n").getBytes("UTF-8"));
		LineReader2 r = new LineReader2();
		String[] line = new String[1];
		assertEquals(0, r.open("/long.txt"));
		assertTrue(r.readLine(line));
		assertEquals(b.toString(), line[0]);
		assertTrue(r.readLine(line));
		assertEquals("next", line[0]);
	}

	@Test
	public void isoTimeIsUtcInSummerTime() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// The constant is seconds since the epoch at 12:00 UTC. Berlin's summer offset would
			// give 14:00 local time, so the expected string shows that formatIso writes UTC.
			assertEquals("20240701T12:00:00", new Timestamp(1719835200).formatIso());
		} finally {
			// Restored even on failure, so that later tests do not run in Berlin time.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void httpReplyIsDecodedAsUtf8() throws Exception {
		App.start();
		StringBuilder b = new StringBuilder();
		// Putting 4095 ASCII bytes first places the first two-byte é across the 4096-byte mark, so
		// decoding separate fixed-size chunks would split it.
		for (int i = 0; i < 4095; i++) b.append('a');
		for (int i = 0; i < 500; i++) b.append("\u00e9\u20ac");
		byte[] body = b.toString().getBytes("UTF-8");
		com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
		s.start();
		String got = HttpRequest.send("http://127.0.0.1:" + s.getAddress().getPort() + "/", "x", "POST");
		s.stop(0);
		assertEquals(b.toString(), got);
	}

	/** Two threads write through one socket: the second write waits until the first is out. */
	@Test
	public void socketWritesTakeTurns() throws Exception {
		SocketBase s = new SocketBase();
		AtomicInteger inside = new AtomicInteger(), overlaps = new AtomicInteger();
		java.lang.reflect.Field f = SocketBase.class.getDeclaredField("output");
		f.setAccessible(true);
		f.set(s, new java.io.OutputStream() {
			public void write(int b) {
			}

			public void write(byte[] b, int off, int len) {
				// A second writer entering while one is inside counts as an overlap; the 200 ms
				// sleep keeps the window wide.
				if (inside.incrementAndGet() > 1) overlaps.incrementAndGet();
				App.sleep(200);
				inside.decrementAndGet();
			}
		});
		Thread t = new Thread(() -> s.write(new byte[1], 0, 1));
		t.start();
		// Both writes are made at once; a return of 1 is what the caller gets for its one byte.
		assertEquals(1, s.write(new byte[1], 0, 1));
		t.join();
		assertEquals(0, overlaps.get());
	}

	@Test
	public void digestMd5ResponseMatchesRfc2831() {
		assertEquals("d388dad90d4bbd760a152321f2143af7", DigestMd5.computeResponse("chris", "elwood.innosoft.com",
				"secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", "auth", "imap/elwood.innosoft.com", "00000001"));
	}

	@Test
	public void jidHelpers() {
		// The domain is taken from a bare JID, and the resource only from after the '/'.
		assertEquals("alice", StringUtil.getUsername("alice@localhost/phone"));
		assertEquals("localhost", StringUtil.getDomain("alice@localhost"));
		assertEquals("phone", StringUtil.getResource("alice@localhost/phone"));
		assertTrue(StringUtil.isValidJid("alice@localhost"));
		assertFalse(StringUtil.isValidJid("alice@"));
		// Accepted for the "Google Talk" type even without a domain, unlike the third type in
		// AccountTypesTest.
		assertTrue(StringUtil.isValidAccount("bob", "Google Talk"));
	}
}
