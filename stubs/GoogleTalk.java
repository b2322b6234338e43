// Stand-in for the "Google Talk" account type's services (not part of the program): the sign-in service
// https://www.google.com:443/accounts/ClientLogin with its captcha images (/accounts/Captcha?ctoken=TOKEN), and an
// XMPP server for gmail.com that signs in with X-GOOGLE-TOKEN only and keeps the account's shared status
// (google:shared-status, version 2). One account, EMAIL with PASSWORD.
// - ClientLogin: a wrong Email/Passwd gives "Error=BadAuthentication". After "captcha ANSWER" on stdin, the next
//   sign-in gives "Error=CaptchaRequired" with a CaptchaToken, and only a sign-in with that logintoken and that
//   logincaptcha gives "Auth=TOKEN" (another answer: CaptchaRequired again, with a new token). Answers come with status 200
//   (the emulator's HTTP cannot read the body of a 403).
// - XMPP (plain TCP on XMPP_PORT): the <auth mechanism='X-GOOGLE-TOKEN'> must carry a token that ClientLogin gave;
//   then bind, session, an empty roster, and the shared status: a get gives the stored lists, a set stores them.
// HTTPS is served on 127.0.0.13:443 with the key in KEYSTORE (PKCS12, password "secret"), made with keytool for
// www.google.com when missing; the program trusts it with -Djavax.net.ssl.trustStore=KEYSTORE
// -Djavax.net.ssl.trustStorePassword=secret, and reaches it through "127.0.0.13 www.google.com" in /etc/hosts.
// Lines on stdin: "captcha ANSWER" (above); "status SHOW TEXT" (SHOW default or dnd) sets the shared status as another client of the account
// would, and pushes it to the connected program. It prints "ready", then a line for each exchange.
// Usage: java stubs/GoogleTalk.java XMPP_PORT KEYSTORE EMAIL PASSWORD
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class GoogleTalk {
	static String email, password, answer, captchaToken = "", show = "default", text = "";
	static final Set<String> auths = Collections.synchronizedSet(new HashSet<>());
	static final List<String> defaults = new ArrayList<>(), dnds = new ArrayList<>();
	static Writer client;

	public static void main(String[] a) throws Exception {
		email = a[2];
		password = a[3];
		defaults.addAll(Arrays.asList("At lunch", "Working"));
		dnds.add("In a meeting");
		if (!new File(a[1]).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", a[1], "-storetype", "PKCS12",
					"-storepass", "secret", "-alias", "www", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.google.com",
					"-ext", "san=dns:www.google.com").inheritIO().start().waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(a[1]), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.13", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/accounts/ClientLogin", x -> reply(x, "text/plain", clientLogin(form(new String(x.getRequestBody().readAllBytes(), "UTF-8"))).getBytes("UTF-8")));
		https.createContext("/accounts/Captcha", x -> {
			System.out.println("captcha image " + x.getRequestURI().getQuery());
			// The captcha image is always blank, 120 by 40 pixels. Google's showed text to read;
			// here, the expected answer is only what "captcha ANSWER" set.
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", png);
			reply(x, "image/png", png.toByteArray());
		});
		https.start();
		ServerSocket xmpp = new ServerSocket(Integer.parseInt(a[0]), 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				for (;;) {
					Socket s = xmpp.accept();
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException e) {
			}
		}).start();
		System.out.println("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.split(" ", 3);
			if (w[0].equals("captcha")) {
				synchronized (GoogleTalk.class) {
					answer = w[1];
					captchaToken = "";
				}
			} else if (w[0].equals("status") && client != null) {
				show = w[1];
				text = w.length > 2 ? w[2] : "";
				send(client, "<iq type='set' id='push" + System.nanoTime() + "'>" + sharedStatus() + "</iq>");
				System.out.println("pushed " + show + " " + text);
			}
		}
	}

	static void reply(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	static Map<String, String> form(String body) throws UnsupportedEncodingException {
		Map<String, String> m = new HashMap<>();
		for (String kv : body.split("&"))
			if (kv.indexOf('=') > 0) m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return m;
	}

	static synchronized String clientLogin(Map<String, String> f) {
		String r;
		// Only Email, Passwd, logintoken and logincaptcha are read. The service and source fields
		// that Google's ClientLogin required are ignored here.
		if (!email.equals(f.get("Email")) || !password.equals(f.get("Passwd"))) {
			r = "Error=BadAuthentication\n";
		} else if (answer != null && !(captchaToken.length() > 0 && captchaToken.equals(f.get("logintoken")) && answer.equals(f.get("logincaptcha")))) {
			captchaToken = "ct" + Long.toHexString(System.nanoTime());
			r = "Error=CaptchaRequired\nCaptchaToken=" + captchaToken + "\nCaptchaUrl=Captcha?ctoken=" + captchaToken + "\n";
		} else {
			answer = null;
			String auth = "auth" + Long.toHexString(System.nanoTime());
			auths.add(auth);
			r = "SID=sid\nLSID=lsid\nAuth=" + auth + "\n";
		}
		System.out.println("ClientLogin " + f.get("Email") + (f.containsKey("logincaptcha") ? " captcha " + f.get("logintoken") + "=" + f.get("logincaptcha") : "") + " -> " + r.substring(0, r.indexOf('\n')));
		return r;
	}

	static String sharedStatus() {
		StringBuilder b = new StringBuilder("<query xmlns='google:shared-status' version='2'><status>" + esc(text) + "</status><show>" + show + "</show>");
		for (List<String> list : Arrays.asList(defaults, dnds)) {
			b.append("<status-list show='" + (list == defaults ? "default" : "dnd") + "'>");
			for (String s : list) b.append("<status>" + esc(s) + "</status>");
			b.append("</status-list>");
		}
		return b.append("<invisible value='false'/></query>").toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
	}

	static synchronized void send(Writer w, String xml) {
		try {
			w.write(xml);
			w.flush();
		} catch (IOException e) {
		}
	}

	static String attr(String xml, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=['\"]([^'\"]*)['\"]").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/** One client: splits the stream into its top-level elements and answers each. */
	static void serve(Socket s) {
		try {
			Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			StringBuilder el = new StringBuilder();
			int depth = 0, c;
			boolean authed = false;
			String user = "";
			while ((c = in.read()) != -1) {
				el.append((char) c);
				if (c != '>') continue;
				String tag = el.substring(el.lastIndexOf("<"));
				if (tag.startsWith("<?")) {
					el.setLength(0);
				} else if (tag.startsWith("<stream:stream")) {
					el.setLength(0);
					send(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='gmail.com' id='s"
							+ System.nanoTime() + "' version='1.0'><stream:features>" + (authed
							? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
							: "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>X-GOOGLE-TOKEN</mechanism></mechanisms>")
							+ "</stream:features>");
				} else if (tag.startsWith("</stream:stream")) {
					el.setLength(0); // the client closes first, so no TIME-WAIT here blocks its next connection
				} else {
					depth += tag.startsWith("</") ? -1 : tag.endsWith("/>") ? 0 : 1;
					if (depth > 0) continue;
					String x = el.toString().trim();
					el.setLength(0);
					String id = attr(x, "id");
					if (x.startsWith("<auth")) {
						String[] p = new String(Base64.getDecoder().decode(x.replaceAll("^<auth[^>]*>|</auth>$", "")), "UTF-8").split("\0");
						// Any token that ClientLogin gave is accepted, whatever user the auth
						// names, for as long as this process runs. Google tied each token to its
						// own account.
						authed = attr(x, "mechanism").equals("X-GOOGLE-TOKEN") && p.length == 3 && auths.contains(p[2]);
						user = p.length == 3 ? p[1] : "";
						System.out.println("auth X-GOOGLE-TOKEN " + user + (authed ? " ok" : " refused"));
						send(out, authed ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>" : "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
					} else if (!authed) {
						break;
					} else if (x.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
						send(out, "<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + user + "@gmail.com/"
								+ x.replaceAll("(?s).*<resource>(.*)</resource>.*", "$1") + "</jid></bind></iq>");
					} else if (x.contains("urn:ietf:params:xml:ns:xmpp-session")) {
						send(out, "<iq type='result' id='" + id + "'/>");
						client = out;
					} else if (x.contains("jabber:iq:roster") && attr(x, "type").equals("get")) {
						send(out, "<iq type='result' id='" + id + "'><query xmlns='jabber:iq:roster'/></iq>");
					} else if (x.contains("google:shared-status") && attr(x, "type").equals("get")) {
						send(out, "<iq type='result' id='" + id + "'>" + sharedStatus() + "</iq>");
					} else if (x.contains("google:shared-status") && attr(x, "type").equals("set")) {
						synchronized (GoogleTalk.class) {
							text = unesc(x.replaceAll("(?s).*?<status>(.*?)</status>.*", "$1"));
							show = x.replaceAll("(?s).*<show>(.*?)</show>.*", "$1");
							for (List<String> list : Arrays.asList(defaults, dnds)) {
								list.clear();
								Matcher m = Pattern.compile("(?s)<status-list show='" + (list == defaults ? "default" : "dnd") + "'>(.*?)</status-list>").matcher(x);
								Matcher st = Pattern.compile("<status>(.*?)</status>").matcher(m.find() ? m.group(1) : "");
								while (st.find()) list.add(unesc(st.group(1)));
							}
						}
						System.out.println("shared status set " + show + " " + text + " default=" + defaults + " dnd=" + dnds);
						send(out, "<iq type='result' id='" + id + "'/>");
					} else if (x.startsWith("<iq") && (attr(x, "type").equals("get") || attr(x, "type").equals("set"))) {
						send(out, "<iq type='error' id='" + id + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
					}
				}
			}
			s.close();
		} catch (IOException e) {
		}
	}
}
