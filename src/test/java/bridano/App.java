package bridano;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: runs the MIDlet once per test JVM in MicroEmulator's headless host, logs it in to the
 * Prosody of .ci/prosody-start, and gives other accounts a session of the program's own XmppSession2.
 */
final class App {
	/** The Prosody's c2s port: "" is the program's default, 5222. */
	static final String PORT = System.getProperty("xmpp.port", "");
	private static boolean started;

	/**
	 * Because this is synchronized, a second caller blocks until the first has waited for the
	 * setup form. The emulator runs once per JVM.
	 */
	static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		Thread t = new Thread() {
			public void run() {
				try {
					org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
							"--impl", "org.microemu.cldc.file.FileSystem", "bridano.Main"});
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		// As a daemon, the emulator thread does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// This waits up to 10 s but does not fail if the setup form never appears.
		for (int i = 0; i < 100 && !(current() instanceof AccountSetupForm); i++) Thread.sleep(100);
	}

	static Object current() {
		// Returns null until the emulator has set a display manager.
		return Settings.displayManager == null ? null : Settings.displayManager.current();
	}

	/** Logs the program in as user@localhost through MainFlow, as the setup form's save does; waits for online. */
	static ChatScreen login(String user) throws Exception {
		start();
		// The old session is dropped before the settings it was built from change.
		if (MainFlow.chatScreen != null) MainFlow.chatScreen.disconnect();
		SettingsStore.account = "Jabber";
		SettingsStore.username = user + "@localhost";
		SettingsStore.password = "secret";
		SettingsStore.port = PORT;
		MainFlow.startConnection();
		ChatScreen cs = MainFlow.chatScreen;
		// The result is ignored, so login returns after 10 s even if the session never reached
		// state 4.
		waitFor(cs, "state", new Integer(4));
		for (int i = 0; i < 100 && current() != cs; i++) Thread.sleep(100); // onOnline shows the roster after state 4
		return cs;
	}

	/** Points a host name at this machine (a hosts entry) and trusts a stand-in's certificate; returns the old factory. */
	static SSLSocketFactory trust(String hostsLine, File keys) throws Exception {
		// The line is appended only when it is absent, so repeated runs add no duplicates. Writing
		// needs permission on /etc/hosts.
		if (!new String(Files.readAllBytes(new File("/etc/hosts").toPath())).contains(hostsLine))
			new FileOutputStream("/etc/hosts", true).write(("\n" + hostsLine + "\n").getBytes());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keys), "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// The caller gets the old factory back so that it can restore it.
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		return old;
	}

	/** What the stand-ins started by stub print, a line each. */
	static final Vector lines = new Vector();

	/** Starts a stand-in with the JDK's source launcher; waits for its "ready", its lines go to lines. */
	static Process stub(String[] args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// The script name is replaced by its path under basedir. For example, {"GoogleTalk.java",
		// "5372", ...} runs java ./stubs/GoogleTalk.java 5372 ...
		cmd[1] = new File(System.getProperty("basedir", "."), "stubs/" + args[0]).getPath();
		lines.clear();
		// Error output also lands in lines.
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread t = new Thread() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					for (String l; (l = r.readLine()) != null;) lines.addElement(l);
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		// The test fails if "ready" does not appear within 30 s.
		line("ready", 300);
		return p;
	}

	/** The first line of the stand-ins that contains part, waiting up to tenths/10 s. */
	static String line(String part, int tenths) {
		for (int i = 0; i < tenths; i++, App.sleep(100))
			for (int j = 0; j < lines.size(); j++)
				if (((String) lines.elementAt(j)).indexOf(part) >= 0) return (String) lines.elementAt(j);
		// fail throws, so the return below is never reached.
		org.junit.Assert.fail("no line with " + part + " in " + lines);
		return null;
	}

	static Object get(Object o, String name) throws Exception {
		// The search walks up superclasses because getDeclaredField sees only one class's own
		// fields. Passing a Class reads a static field.
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits up to 10 s for a field of o to equal the value; returns whether it did. */
	static boolean waitFor(Object o, String field, Object value) throws Exception {
		for (int i = 0; i < 100; i++) {
			// value must not be null; the field itself may be.
			if (value.equals(get(o, field))) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Opens a canvas's softkey menu by its command, picks a row (one that opens a submenu), then a row of the submenu. */
	static void menu(ChatCanvas c, int command, int row, int subRow) throws Exception {
		c.onResult(command);
		((KeypadMenu) get(c, "mainList")).selectItem(row);
		c.onResult(100215);
		((KeypadMenu) get(c, "popupList")).selectItem(subRow);
		c.onResult(100215);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** bob (a peer) and alice (the program, logged in as cs) in each other's roster, bob online with this status text; bob's row selected. */
	static Peer bobOnline(ChatScreen cs, String statusText) throws Exception {
		Peer bob = new Peer("bob");
		((XmppSession2) get(cs, "session")).addContact("bob@localhost");
		bob.session.sendSubscribeBoth("alice@localhost");
		bob.session.goOnline(1, statusText, 0);
		KeyValueStore roster = (KeyValueStore) get(cs, "roster");
		// This waits up to 10 s for a full JID with a resource and the given status text, and does
		// not fail if neither arrives.
		for (int i = 0; i < 100 && (roster.get("bob@localhost") == null || ((Contact) roster.get("bob@localhost")).fullJid.indexOf('/') < 0
				|| !((Contact) roster.get("bob@localhost")).statusText.equals(statusText)); i++) sleep(100);
		RosterList list = (RosterList) get(cs, "rosterList");
		list.selectItem(list.indexOfName("bob@localhost"));
		return bob;
	}

	/** Another account: the program's own XmppSession2; its listener records each call as "method arg arg ...". */
	static class Peer implements InvocationHandler {
		XmppSession2 session;
		final Vector events = new Vector();

		Peer(String user) throws Exception {
			// Every Actions call, whatever its method, goes through invoke.
			Actions l = (Actions) Proxy.newProxyInstance(App.class.getClassLoader(), new Class[] {Actions.class}, this);
			session = new XmppSession2(l, "Jabber", user + "@localhost", "secret", "", PORT, "no_encryption", false,
					false, "", "", "", "", false, "", "", "en");
			session.start();
			// The peer gives up if no onOnline arrives within 10 s.
			if (!waitEvent("onOnline")) throw new Exception(user + " did not log in: " + events);
		}

		/**
		 * invoke and find share the Peer lock, so a search never sees a half-recorded call.
		 */
		public synchronized Object invoke(Object proxy, Method m, Object[] args) {
			StringBuffer b = new StringBuffer(m.getName());
			for (int i = 0; args != null && i < args.length; i++) {
				b.append(" ").append(String.valueOf(args[i]));
			}
			events.addElement(b.toString());
			return null;
		}

		synchronized String find(String prefix) {
			for (int i = 0; i < events.size(); i++)
				if (((String) events.elementAt(i)).startsWith(prefix)) return (String) events.elementAt(i);
			return null;
		}

		boolean waitEvent(String prefix) {
			for (int i = 0; i < 100 && find(prefix) == null; i++) sleep(100);
			return find(prefix) != null;
		}

		void close() {
			session.shutdown();
		}
	}
}
