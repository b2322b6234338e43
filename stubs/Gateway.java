// Stand-in for the phone gateway the program calls and texts through (not part of the program). It joins the project's
// Prosody as two external components (XEP-0114, secret "secret", on its component port, 5347 by default):
// - voice.example, for the call bot callbot@voice.example. It answers the program's <gtalk2voip><body> iqs:
//   "setmobile PHONE PLATFORM"; "callback phone:CALLER CALLEE ..." with "Now talking ... Cost = RATE*", or "Please, buy
//   more credits" when CALLER has no credit, or "No providers found" when no rate matches CALLEE; "hangup" with
//   "Charged time: N secs" measured since the call began.
// - gtalk2voip.com, the number transport: it takes texts for NUMBER@gtalk2voip.com.
// Both answer subscriptions with subscribed and online presence with voice (the bot's resource "bridano" is the one the
// program calls by its test route). Credits and rates are only those given on the command line. Lines on stdin:
// "hangup JID" ends JID's call from the far end (with the charged time); "ring JID" starts an incoming call session
// (Google session initiate) to JID. A bare JID stands for its last address seen here.
// Usage: java stubs/Gateway.java COMPONENT_PORT [credit:PHONE_DIGITS=USD ...] [rate:CALLEE_PREFIX=USD_PER_MIN ...]
// e.g.   java stubs/Gateway.java 5347 credit:442079460000=5 rate:phone:+44=0.02 rate:test:=0
// It prints "ready" once both are connected, then a line for each exchange (setmobile, callback, text, subscribe, ...).
import java.io.*;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.stream.*;

public class Gateway {
	static final Map<String, String> credit = new HashMap<>(), rate = new HashMap<>(), seen = new ConcurrentHashMap<>();
	static final Map<String, Long> calls = new ConcurrentHashMap<>();
	static Writer bot;

	public static void main(String[] a) throws Exception {
		for (int i = 1; i < a.length; i++) {
			String kv = a[i].substring(a[i].indexOf(':') + 1);
			(a[i].startsWith("credit:") ? credit : rate).put(kv.substring(0, kv.lastIndexOf('=')), kv.substring(kv.lastIndexOf('=') + 1));
		}
		bot = connect(Integer.parseInt(a[0]), "voice.example");
		connect(Integer.parseInt(a[0]), "gtalk2voip.com");
		say("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String to = line.replaceAll("^\\S+\\s*", "");
			to = seen.getOrDefault(to, to);
			if (line.startsWith("hangup ")) hangup(to);
			if (line.startsWith("ring ")) send(bot, "<iq type='set' id='ring' from='callbot@voice.example/bridano' to='" + esc(to)
					+ "'><session xmlns='http://www.google.com/session' type='initiate' id='" + System.currentTimeMillis()
					+ "' initiator='callbot@voice.example/bridano'/></iq>");
		}
		System.exit(0); // stdin closed: whoever started it is gone
	}

	/** Joins Prosody as the component for domain and serves it on a thread of its own. */
	static Writer connect(int port, String domain) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		Writer w = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
		send(w, "<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "'>");
		XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(s.getInputStream());
		while (r.next() != XMLStreamConstants.START_ELEMENT);
		StringBuilder h = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest((r.getAttributeValue(null, "id") + "secret").getBytes("UTF-8")))
			h.append(String.format("%02x", b));
		send(w, "<handshake>" + h + "</handshake>");
		if (!next(r).name.equals("handshake")) throw new IOException(domain + " was refused");
		new Thread(() -> serve(r, w)).start();
		return w;
	}

	static void serve(XMLStreamReader r, Writer w) {
		try {
			for (Node n; (n = next(r)) != null;) {
				String from = n.get("from"), to = n.get("to").replaceAll("/.*", ""), type = n.get("type");
				String me = esc(to + (to.startsWith("callbot@") ? "/bridano" : "/GTalk2VoIP"));
				seen.put(from.replaceAll("/.*", ""), from);
				if (n.name.equals("presence") && (type.equals("subscribe") || type.equals("probe"))) {
					if (type.equals("subscribe")) say("subscribe " + from + " " + to);
					send(w, (type.equals("subscribe") ? "<presence type='subscribed' from='" + esc(to) + "' to='" + esc(from) + "'/>" : "")
							+ "<presence from='" + me + "' to='" + esc(from) + "'><c xmlns='http://jabber.org/protocol/caps' "
							+ "node='http://www.google.com/xmpp/client/caps' ver='1.0' ext='voice-v1'/></presence>");
				} else if (n.name.equals("message") && n.kid("body").text.length() > 0) {
					say("text " + from + " " + to + ": " + n.kid("body").text);
				} else if (n.name.equals("iq") && (type.equals("set") || type.equals("get"))) {
					send(w, "<iq type='result' id='" + esc(n.get("id")) + "' from='" + me + "' to='" + esc(from) + "'/>");
					Node session = n.kid("session");
					if (session.get("type").equals("redirect")) say("redirect " + session.get("id") + " " + session.kid("target").get("name"));
					String body = n.kid("gtalk2voip").kid("body").text;
					String[] word = body.split(" ");
					if (body.length() > 0) say(from + ": " + body);
					if (word[0].equals("callback")) {
						String callee = word.length > 2 ? word[2] : "", best = null;
						for (String p : rate.keySet()) if (callee.startsWith(p) && (best == null || p.length() > best.length())) best = p;
						String money = credit.get(word.length > 1 ? word[1].replace("phone:", "") : "");
						if (money == null || Double.parseDouble(money) <= 0) {
							reply(from, "Please, buy more credits");
						} else if (best == null) {
							reply(from, "No providers found for " + callee);
						} else {
							calls.put(from, System.currentTimeMillis());
							reply(from, "Now talking to " + callee + ". Cost = " + rate.get(best) + "* USD per minute");
						}
					} else if (word[0].equals("hangup")) {
						hangup(from);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(1);
	}

	static void hangup(String from) throws IOException {
		Long start = calls.remove(from);
		if (start != null) reply(from, "Charged time: " + (System.currentTimeMillis() - start) / 1000 + " secs");
	}

	static void reply(String to, String body) throws IOException {
		say("to " + to + ": " + body);
		send(bot, "<iq type='set' id='gw" + System.nanoTime() + "' from='callbot@voice.example/bridano' to='" + esc(to) + "'><gtalk2voip><body>"
				+ esc(body) + "</body></gtalk2voip></iq>");
	}

	static synchronized void say(String line) {
		System.out.println(line);
		System.out.flush();
	}

	static void send(Writer w, String xml) throws IOException {
		synchronized (w) {
			w.write(xml);
			w.flush();
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}

	/** An element read whole: name, attributes, text and children. */
	static class Node {
		String name = "", text = "";
		Map<String, String> at = new HashMap<>();
		List<Node> kids = new ArrayList<>();

		String get(String a) {
			return at.getOrDefault(a, "");
		}

		Node kid(String name) {
			for (Node k : kids) if (k.name.equals(name)) return k;
			return new Node();
		}
	}

	/** The next top-level stanza, or null at the end of the stream. */
	static Node next(XMLStreamReader r) throws XMLStreamException {
		for (int e; (e = r.next()) != XMLStreamConstants.START_ELEMENT;)
			if (e == XMLStreamConstants.END_ELEMENT || e == XMLStreamConstants.END_DOCUMENT) return null;
		return element(r);
	}

	static Node element(XMLStreamReader r) throws XMLStreamException {
		Node n = new Node();
		n.name = r.getLocalName();
		for (int i = 0; i < r.getAttributeCount(); i++) n.at.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
		for (int e; (e = r.next()) != XMLStreamConstants.END_ELEMENT;) {
			if (e == XMLStreamConstants.START_ELEMENT) n.kids.add(element(r));
			else if (e == XMLStreamConstants.CHARACTERS) n.text += r.getText();
		}
		return n;
	}
}
