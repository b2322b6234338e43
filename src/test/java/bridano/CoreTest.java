package bridano;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the later jobs rest on: settings record, resource tables, XML, SASL digest, JIDs. */
public class CoreTest {
	@Test
	public void settingsRecordIsSavedAndLoadedThroughRms() throws Exception {
		App.start();
		String user = SettingsStore.username;
		SettingsStore.username = "carol@localhost";
		SettingsStore.showOffline = true;
		SettingsStore.lastStatusText = "at lunch";
		SettingsStore.saveSettings();
		SettingsStore.username = "";
		SettingsStore.showOffline = false;
		SettingsStore.lastStatusText = "";
		SettingsStore.loadSettings();
		assertEquals("carol@localhost", SettingsStore.username);
		assertTrue(SettingsStore.showOffline);
		assertEquals("at lunch", SettingsStore.lastStatusText);
		SettingsStore.username = user;
		SettingsStore.showOffline = false;
		SettingsStore.saveSettings();
	}

	@Test
	public void stringTableAndPhonePrefixesComeFromResources() {
		Localizer.load("en");
		assertTrue(Localizer.get(0).length() > 0);
		assertEquals("44", Translator.findPrefix("447946000000"));
		assertEquals("", Translator.lookup("999"));
		assertTrue(Translator.lookup("44").length() > 0);
	}

	@Test
	public void xmlParserReadsAStanza() {
		char[] xml = "<message from='a@b/c' type='chat'><body>hi &amp; bye</body></message>".toCharArray();
		XmlParser p = new XmlParser(xml, 0, xml.length);
		assertEquals("message", p.readName());
		assertEquals("a@b/c", p.getAttribute("from"));
		assertEquals("hi & bye", p.getChild("body").readContent());
	}

	@Test
	public void digestMd5ResponseMatchesRfc2831() {
		assertEquals("d388dad90d4bbd760a152321f2143af7", DigestMd5.computeResponse("chris", "elwood.innosoft.com",
				"secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", "auth", "imap/elwood.innosoft.com", "00000001"));
	}

	@Test
	public void jidHelpers() {
		assertEquals("alice", StringUtil.getUsername("alice@localhost/phone"));
		assertEquals("localhost", StringUtil.getDomain("alice@localhost"));
		assertEquals("phone", StringUtil.getResource("alice@localhost/phone"));
		assertTrue(StringUtil.isValidJid("alice@localhost"));
		assertFalse(StringUtil.isValidJid("alice@"));
		assertTrue(StringUtil.isValidAccount("bob", "Google Talk"));
	}
}
