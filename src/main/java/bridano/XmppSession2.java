/*
 * Runs one XMPP client connection on its own thread. run connects through an XmppSession and
 * negotiates TLS, compression, optional in-band registration, authentication, resource binding and
 * session, then reads stanzas in a loop and passes each to dispatchStanza, which turns it into
 * callbacks on the Actions listener. Other threads call the public send and request methods; these
 * build stanza XML by string concatenation and write it through sendRaw. A request whose answer
 * needs routing stores its id with an integer action tag in pendingRequests, and dispatchStanza
 * uses that tag to pick the callback when a reply with the same id arrives. Show, status text,
 * priority and the shared status lists are kept in fields, so later presences and room joins reuse
 * them.
 */
package bridano;

/**
 * Extends Thread so that start() runs the whole connect, login and read cycle in run, and run
 * closes the stream when that cycle ends.
 */
final class XmppSession2 extends Thread {

	/**
	 * Connection settings. Domain, host and port are resolved in the constructor and again in run,
	 * and fullJid and bareJid are filled in only once negotiate has authenticated.
	 */
	private String serviceType = "", username = "", password = "", domain = "",
			host = "", port = "", configuredPort = "", loginToken = "",
			loginCaptcha = "", tlsMode = "", fullJid = "", bareJid = "";
	/**
	 * Source of numeric stanza ids. nextId pre-increments it, so the first id issued is 1, and the
	 * login steps and later requests draw from one sequence.
	 */
	private int idCounter;

	private boolean skipRoster, compression;

	/**
	 * Receives every callback. shutdown replaces it with silentListener, so whatever run reports
	 * after a deliberate shutdown goes to a listener that does nothing.
	 */
	private Actions listener;
	private XmppSession stream;
	private NullListener silentListener = new NullListener();
	/**
	 * Presence code reused by later presences: 1 available with no show, 2 dnd, 3 away, 4 chat, 5
	 * xa, 6 invisible, as presenceShowName and sendPresence read them.
	 */
	private int presenceShow = 1;

	private int priority = 100;
	private String statusText = "", spareText = "";

	/**
	 * pendingRequests maps an outgoing stanza id to an Integer action tag, which dispatchStanza
	 * reads to route the reply. pendingSubscriptions holds JIDs added through addRosterItem, so a
	 * subscribe request that later arrives from them is approved without asking the listener.
	 */
	private KeyValueStore pendingRequests = new KeyValueStore(),
			pendingSubscriptions = new KeyValueStore();
	/**
	 * Recently used status texts for the shared-status service, newest first. applyStatusQuery
	 * fills them from the server, and sendSharedStatus keeps each list to at most five entries.
	 */
	private ItemList availableStatuses = new ItemList(), dndStatuses = new ItemList();

	private boolean registering;
	private String registrationData = "", language = "";
	/**
	 * Liveness marker. run resets it to 0 for every element read, so a nonzero value set through
	 * setPingState lasts only until the next incoming element.
	 */
	private int pingState = 0;

	/**
	 * Only stores and resolves settings; nothing touches the network until the thread runs. The
	 * jid is split into username and domain, and the domain then depends on the service type and
	 * on registration mode.
	 */
	public XmppSession2(Actions listener, String serviceType, String jid, String password,
			String host, String port, String tlsMode, boolean compression,
			boolean skipRoster, String loginToken, String loginCaptcha, String defaultHost, String defaultPort,
                        boolean registering, String registrationData, String configuredHost, String language) {
		this.listener = listener;
		stream = new XmppSession();
		idCounter = 0;

		this.skipRoster = skipRoster;
		this.compression = compression;

		this.tlsMode = tlsMode;
		this.serviceType = serviceType;
		this.password = password;
		this.loginToken = loginToken;
		this.loginCaptcha = loginCaptcha;

		this.username = StringUtil.getUsername(jid);
		this.domain = StringUtil.getDomain(jid);
		// For the "Google Talk" service type, an empty domain falls back to the mail domain. The
		// other named service type always uses its fixed domain, whatever the jid said.
		if (serviceType.equals("Google Talk")) {
			if (domain.length() == 0) {
				domain = "gmail.com";
			}
                }else if(serviceType.equals("SyriaMoon")){
                        domain = "chat.example";
                }
                this.registering = registering;
                this.registrationData = registrationData;
                // When registering, the account is created on the configured host, so that host
                // also becomes the domain and overrides both choices above.
                if (registering) {
                        domain = configuredHost;
                }
                this.language = language;
                // Keeps the port exactly as passed, apart from port, so run can tell a port the
                // user gave from the defaultPort filled in below.
                this.configuredPort = port;

                // Host falls back to configuredHost when registering and to defaultHost otherwise,
                // and port falls back to defaultPort. Both can still be empty here; run resolves
                // them.
                this.host = (host.length() > 0) ? host : (registering ? configuredHost : defaultHost);
                this.port = (port.length() > 0) ? port : defaultPort;
	}

	/**
	 * Called from another thread to end the session. The listener is silenced first, then
	 * unavailable presence is sent, and only then is the stream cancelled, so the presence is
	 * written before the cancel.
	 */
	public final void shutdown() {
		listener = silentListener;
		stream.sendUnavailablePresence();
		stream.cancel();
	}

	/**
	 * Covers the whole life of the connection: resolve host and port, connect, negotiate, fetch
	 * roster and shared status, then read stanzas until a nonzero code ends the loop. The final
	 * code selects at most one listener callback, and then the stream is closed.
	 */
	public final void run() {
		int error = 0;

		// Determine server host
		if (host.length() == 0) {
			// Reached only when the constructor found no host, configured host or default host.
			// The named service types map to fixed servers; any other type connects to the JID's
			// domain.
			host = serviceType.equals("Google Talk") ? "talk.google.com" : serviceType.equals("SyriaMoon") ? "chat.example" : domain;
		}

		// Determine server port
		if ((configuredPort.length() > 0)) {
			// A port given to the constructor wins. Otherwise an empty port becomes 5223 for
			// ssl_always and 5222 for every other mode; for example, tls_always with no ports
			// given connects to 5222.
			port = configuredPort;
		} else if ((port.length() == 0)) {
			port = tlsMode.equals("ssl_always") ? "5223" : "5222";
		}

		// Connect and log in
		if ((error = stream.connect(domain, host,  port, tlsMode.equals("ssl_always"))) != 0) {
			listener.onConnectAttempt();
		} else {
			listener.onConnecting();
			if ((error = negotiate()) == 0) {
				listener.onAuthenticated();
				// Roster and shared status are fetched before onOnline. skipRoster bypasses the
				// roster request, and only the "Google Talk" service type asks for shared status.
				// A nonzero code from either request means the read loop is never entered.
				if ((skipRoster || (error = requestRoster()) == 0)
						&& (!serviceType.equals("Google Talk") || (error = requestSharedStatus()) == 0)) {
					listener.onOnline();

					XmlParser node = new XmlParser();
					// One parser object is reused for every element, so dispatchStanza handles
					// each element before the next read.
					while ((error = stream.readElement(node)) == 0) {
						setPingState(0);
						dispatchStanza(node);
					}
				}
			}
		}

		// Handle error
		switch (error) {
			// -15001 is what negotiate returns once the registration handling has already informed
			// the listener, so it ends without a callback. -14002 comes from the token login when
			// a captcha is required, and passes the captcha token that negotiate stored in
			// loginToken. -14001 marks rejected credentials, and 0 means the loop ended without an
			// error code. Any code not listed counts as a lost connection.
			case -15001:
				break;

			case -14002:
				listener.onCaptcha(loginToken);
				break;

			case -14001:
				listener.onAuthFailed();
				break;

			case -12001:
				listener.onLoggedOut();
				break;

			case 0:
				break;

			default:
				listener.onConnectionLost(error);
		}

		stream.close();
	}

	public final int getPingState() {
		return pingState;
	}

	public final void setPingState(int pingState) {
		this.pingState = pingState;
	}

	/**
	 * Common write path for all senders. Any nonzero write code is reported at once through
	 * onConnectionLost, and the boolean tells the caller whether the write succeeded.
	 */
	public final boolean sendRaw(String xml) {
		int error = 0;

		if ((error = stream.sendRaw(xml)) != 0) {
			listener.onConnectionLost(error);
		}

		return error == 0;
	}

	//---------------------- Logging in ----------------------

	private int negotiate() {
		// Runs the login handshake in order on the freshly connected stream and returns 0 or the
		// first error code. openStream is sent again after TLS, after compression and after SASL
		// authentication, because the stream restarts at each of them. Legacy authentication
		// returns before binding.
		int error = 0;
		XmlParser response = new XmlParser();

		// Start TLS
		if (tlsMode.equals("tls_if_available") || tlsMode.equals("tls_always")) {
			// tls_always stops with -1 when the server offers no TLS, while tls_if_available
			// upgrades only when TLS is offered. Any other mode, such as ssl_always, skips this
			// block.
			if (tlsMode.equals("tls_always") && !stream.isTlsAvailable()) {
				return -1;
			} else if (stream.isTlsAvailable()) {
				if ((error = stream.sendRaw("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>")) != 0) {
					return error;
				}
				if ((error = stream.readElement(response)) != 0) {
					return error;
				}
				// Any reply other than proceed aborts with -1 before the TLS handshake starts.
				if (!response.readName().equals("proceed")) {
					return -1;
				}

				if ((error = stream.startTls()) != 0) {
					return error;
				}
				// After the handshake, a new stream header is sent over the upgraded channel.
				if ((error = stream.openStream(domain)) != 0) {
					return error;
				}
			}
		}

		// Set compression
		if (compression && stream.isCompressionAvailable()) {
			// Compression is requested only when it is enabled and the server offers it. A reply
			// other than compressed is not treated as an error; login simply continues
			// uncompressed.
			if ((error = stream.sendRaw("<compress xmlns='http://jabber.org/protocol/compress'><method>zlib</method></compress>")) != 0) {
				return error;
			}

			if ((error = stream.readElement(response)) != 0) {
				return error;
			}
			if (response.readName().equals("compressed")) {
				if ((error = stream.enableCompression()) != 0) {
					return error;
				}

				if ((error = stream.openStream(domain)) != 0) {
					return error;
				}
			}
		}

		// Register a new account
		if (registering) {
			// Request registration form from server
			if (registrationData.length() == 0) {
				// Registering without registrationData first fetches the server's form. The
				// language goes in xml:lang, so the server can localise the field labels.
				String xml = "<iq type='get' id='" + nextId()
					+ "' xml:lang='" + StringUtil.escapeXml(language) + "'><query xmlns='jabber:iq:register'/></iq>";
				if ((error = stream.sendRaw(xml)) != 0) {
					return error;
				}

				if ((error = stream.readElement(response)) != 0) {
					return error;
				}

				// A result iq carries the form in its query child. Any other reply goes to
				// onStreamError with its error child.
				if (response.readName().equals("iq") && response.getAttribute("type").equals("result")) {
					// A reply without "from" comes from the server itself, so the domain is used.
					String from = response.getAttribute("from");
					listener.onRegistrationRequired(from.length() > 0 ? from : domain, response.getChild("query"));
				} else {
					response.getAttribute("from");
					listener.onStreamError(response.getChild("error"));
				}

				// Returned whatever the reply was, because the listener now holds the form or the
				// error. run ends on this code without a further callback.
				return -15001;
			}

			// Submit the registration data
			String xml = "<iq type='set' id='" + nextId() + "'><query xmlns='jabber:iq:register'>" + registrationData + "</query></iq>";
			// With registrationData present, it is submitted as the query content exactly as
			// given. On a result, login continues below with the same username and password.
			if ((error = stream.sendRaw(xml)) != 0) {
				return error;
			}

			if ((error = stream.readElement(response)) != 0) {
				return error;
			}
			if (response.readName().equals("iq") && response.getAttribute("type").equals("result")) {
				response.getAttribute("from");
				listener.onAccountCreated();
			} else {
				response.getAttribute("from");
				listener.onStreamError(response.getChild("error"));
				// A rejected registration ends the session through the silent -15001 code, after
				// onStreamError has already reported it.
				return -15001;
			}
		}

		// Select resource
		String resourceName = "Messenger_mobile-client_" + SettingsStore.uniqId;

		// Authentication
		if (stream.hasMechanism("DIGEST-MD5")) {
			// The resource is the fixed prefix followed by SettingsStore.uniqId. Mechanisms are
			// tried in a fixed preference: DIGEST-MD5, then PLAIN, then X-GOOGLE-TOKEN, and legacy
			// iq authentication only when the server lists none of these.
			error = authDigestMd5(username, password, domain);
		} else if (stream.hasMechanism("PLAIN")) {
			error = authPlain(username, password);
		} else if (stream.hasMechanism("X-GOOGLE-TOKEN")) {
			NameValue captcha = new NameValue();
			error = authGoogleToken(username, password, domain, loginToken, loginCaptcha, captcha);
			// The token login reports back through captcha: its name holds the captcha token after
			// -14002, so run can pass loginToken to onCaptcha.
			loginToken = captcha.name;
			loginCaptcha = captcha.value;
		} else {
			error = authLegacy(username, password, resourceName, stream.getStreamId());
			if (error == 0) {
				fullJid = username.toLowerCase() + "@" + domain.toLowerCase() + "/" + resourceName;
				bareJid = toBareJid(fullJid);
				return 0; // 0 on success, otherwise an error code
			}
		}
		if (error != 0) {
			return error;
		}

		// Open the XMPP stream
		if ((error = stream.openStream(domain)) != 0) {
			return error;
		}

		// Bind resource
		String xml = "<iq type='set' id='" + nextId()
			+ "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + resourceName + "</resource></bind></iq>";
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		if (!response.readName().equals("iq") || !response.getAttribute("type").equals("result")) {
			return -1;
		}

		// The JID the server returns in bind/jid becomes fullJid, even if it differs from the
		// requested resource. An empty value fails with -1.
		fullJid = response.getChild("bind").getChild("jid").readContent();
		if (fullJid.length() == 0) {
			return -1;
		}
		bareJid = toBareJid(fullJid);

		// Establish session
		xml = "<iq to='" + domain + "' type='set' id='" + nextId() + "'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>";
		// Session establishment is sent to the domain, and only a result iq lets negotiate return
		// 0.
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		if (!response.readName().equals("iq") || !response.getAttribute("type").equals("result")) {
			return -1;
		}

		return 0;
	}

	/**
	 * SASL DIGEST-MD5. It reads the base64 challenge, takes realm and nonce from it, and sends a
	 * digest response built with a fresh 16-character cnonce. It then handles an optional second
	 * challenge. Returns -1 when the first reply is not a challenge and -14001 when the final
	 * element is failure.
	 */
	private int authDigestMd5(String username, String password, String domain) {
		XmlParser response = new XmlParser();
		int error = 0;

		String xml = "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='DIGEST-MD5'/>";
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		if (!response.readName().equals("challenge")) {
			return -1;
		}
		String challenge = StringUtil.decodeBase64(response.readContent());

		// Analyze the challenge
		String realm = StringUtil.substringBetween(challenge, "realm=\"", "\"");
		// A challenge without a realm uses the domain. For example, domain "example.org" gives
		// realm "example.org", matching the digest-uri "xmpp/example.org".
		if (realm.length() == 0) {
			realm = domain;
		}
		String nonce = StringUtil.substringBetween(challenge, "nonce=\"", "\"");
		String cnonce = StringUtil.randomAlphanumeric(16);
		String uri = "xmpp/" + domain;
		String qop = "auth";
		// The nonce count is always 00000001 because each server nonce is answered only once in
		// this exchange.
		String nc = "00000001";

		// Send the response
		String digestResponse = StringUtil.digestMd5Response(username.toLowerCase(), realm, password, nonce, cnonce, qop, uri, nc);
		String challengeResponse = "username=\"" + username.toLowerCase() + "\",realm=\"" + realm + "\",nonce=\"" + nonce
			+ "\",cnonce=\"" + cnonce + "\",nc=" + nc + ",qop=" + qop + ",digest-uri=\"" + uri + "\",response="
			+ digestResponse + ",charset=utf-8";
		xml = "<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + StringUtil.encodeBase64(challengeResponse) + "</response>";
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		// Verify digest
		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		// A second challenge carries the server's rspauth. The client answers it with an empty
		// response element and then reads the final success or failure.
		if (response.readName().equals("challenge")) {
			challenge = StringUtil.decodeBase64(response.readContent());
			StringUtil.substringAfter(challenge, "rspauth=");

			// Send empty XML element as final response
			xml = "<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>";
			if ((error = stream.sendRaw(xml)) != 0) {
				return error;
			}

			if ((error = stream.readElement(response)) != 0) {
				return error;
			}
		}
		// Any final element other than failure, including success, counts as authenticated.
		if (response.readName().equals("failure")) {
			return -14001;
		}

		return 0;
	}

	/**
	 * SASL PLAIN. The payload is an empty authorization id, NUL, username, NUL, password, base64
	 * encoded and sent in a single auth element. Only a failure reply returns -14001; any other
	 * element counts as success.
	 */
	private int authPlain(String username, String password) {
		XmlParser response = new XmlParser();

		String authString = StringUtil.encodeBase64(new String() + '\000' + username + '\000' + password);
		String xml = "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + authString + "</auth>";
		int error = 0;
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		if (response.readName().equals("failure")) {
			return -14001;
		}

		return 0;
	}

	/**
	 * Two-step token login. fetchGoogleAuthToken obtains an auth token over HTTPS, and that token
	 * then takes the password's place in the PLAIN-style payload for the X-GOOGLE-TOKEN mechanism.
	 * outParams returns the captcha token when one is needed and is blanked once a token was
	 * obtained.
	 */
	private int authGoogleToken(String username, String password, String domain, String loginToken, String loginCaptcha, NameValue outParams) {
		XmlParser response = new XmlParser();

		NameValue tokens = new NameValue();
		int	status = fetchGoogleAuthToken((username + "@" + domain), password, loginToken, loginCaptcha, tokens);
		// Only the captcha case copies the token out. negotiate stores it in loginToken, so a
		// later session can be created with that token and the user's answer in loginCaptcha.
		if (status == -14002) {
			outParams.name = tokens.name;
		}

		if(status != 0){
			return status;
		}

		outParams.name = "";
		outParams.value = "";
		String authString = StringUtil.encodeBase64(new String() + '\000' + username + '\000' + tokens.name);
		String xml = "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='X-GOOGLE-TOKEN'>" + authString + "</auth>";
		int error = 0;
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		if (response.readName().equals("failure")) {
			return -14001;
		}

		return 0;
	}

	/**
	 * Posts the credentials as a form to the account login endpoint and scans the plain-text
	 * reply. The captcha token and answer are added only when an answer is given. Results: 0 with
	 * the Auth value in outParams.name; -14002 with CaptchaToken when a captcha is required and
	 * none was sent; -14001 for bad credentials or for a captcha still demanded after an answer;
	 * -1 for any other error or a reply without Auth.
	 */
	private static int fetchGoogleAuthToken(String userName, String password, String loginToken, String loginCaptcha, NameValue outParams) {
		int status = 0;

		String form = "accountType=HOSTED_OR_GOOGLE&Email=" + StringUtil.urlEncode(userName)
			+ "&Passwd=" + StringUtil.urlEncode(password) + "&service=mail&Session=true";
		if (loginCaptcha.length() > 0) {
			form = form + "&logintoken=" + StringUtil.urlEncode(loginToken) + "&logincaptcha=" + StringUtil.urlEncode(loginCaptcha);
		}
		String url = "https://www.google.com:443/accounts/ClientLogin";
		String response = HttpRequest.send(url, form, "POST");
		// The captcha test comes first because a CaptchaRequired reply also contains "Error=",
		// which the generic test below would turn into -1.
		if (response.indexOf("Error=CaptchaRequired") != -1) {
			if (loginCaptcha.length() == 0) {
				outParams.name = StringUtil.substringBetween(response, "CaptchaToken=", "\n");
				status = -14002;
			} else {
				status = -14001;
			}
		} else if (response.indexOf("Error=BadAuthentication") != -1) {
			status = -14001;
		} else if (response.indexOf("Error=") != -1 || response.indexOf("Auth=") == -1) {
			status = -1;
		} else {
			// Each value ends at a newline, so the token is the text between "Auth=" and the next
			// line break.
			outParams.name = StringUtil.substringBetween(response, "Auth=", "\n");
			status = 0;
		}

		return status;
	}

	/**
	 * Legacy iq authentication. It first asks which fields the server accepts, then sends a digest
	 * if one is offered and otherwise a plain password. A non-result reply to the first query
	 * gives -1, and a non-result reply to the second gives -14001.
	 */
	private int authLegacy(String username, String password, String resource, String streamId) {
		XmlParser response = new XmlParser();

		// Send the request
		String xml = "<iq type='get' id='auth_1'><query xmlns='jabber:iq:auth'><username>" + StringUtil.escapeXml(username)
			+ "</username></query></iq>";
		int error = 0;
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		if (!response.getAttribute("type").equals("result")) {
			return -1;
		}

		// Send the authentication
		if (response.getChild("query").getChild("digest").toString().length() > 0) {
			// The digest is hashHex of the stream id followed by the password, so it differs on
			// every connection and the password itself is not sent.
			String digest = StringUtil.hashHex(streamId + password);
			xml = "<iq type='set' id='auth_2'><query xmlns='jabber:iq:auth'><username>" + StringUtil.escapeXml(username)
				+ "</username><digest>" + digest + "</digest><resource>" + StringUtil.escapeXml(resource) + "</resource></query></iq>";
			if ((error = stream.sendRaw(xml)) != 0) {
				return error;
			}
		} else if (response.getChild("query").getChild("password").toString().length() > 0) {
			xml = "<iq type='set' id='auth_2'><query xmlns='jabber:iq:auth'><username>" + StringUtil.escapeXml(username)
				+ "</username><password>" + StringUtil.escapeXml(password) + "</password><resource>"
				+ StringUtil.escapeXml(resource) + "</resource></query></iq>";
			if ((error = stream.sendRaw(xml)) != 0) {
				return error;
			}
		}

		// Verify the response
		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		if (!response.getAttribute("type").equals("result")) {
			return -14001;
		}

		return 0;
	}

	//---------------------- Reading the roster ----------------------

	private int requestRoster() {
		// Sends a single roster get and treats the next element read as its answer, passing it
		// through dispatchStanza like any stanza; a roster result from the own account reaches
		// onRoster there. The "Google Talk" service type adds the extended roster attribute.
		XmlParser response = new XmlParser();

		// Send the request
		String xml;
		if (serviceType.equals("Google Talk")) {
			xml = "<iq xmlns='jabber:client' id='" + nextId() + "' type='get'><query xmlns='jabber:iq:roster'"
				+ " xmlns:gr='google:roster' gr:ext='2'/></iq>";
		} else {
			xml = "<iq xmlns='jabber:client' id='" + nextId() + "' type='get'><query xmlns='jabber:iq:roster'/></iq>";
		}
		int error = 0;
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		dispatchStanza(response);

		return 0;
	}

	private int requestSharedStatus() {
		// Works like requestRoster for the shared-status query. The next element goes through
		// dispatchStanza, where a shared-status result reaches applyStatusQuery.
		XmlParser response = new XmlParser();

		// Send the request
		String xml = "<iq type='get' id='" + nextId() + "'><query xmlns='google:shared-status' version='2'/></iq>";
		int error = 0;
		if ((error = stream.sendRaw(xml)) != 0) {
			return error;
		}

		if ((error = stream.readElement(response)) != 0) {
			return error;
		}
		dispatchStanza(response);

		return 0;
	}

	//---------------------- JIDs ----------------------

	public static String toBareJid(String jid) {
		int n = 0;
		return ((n = jid.indexOf("/")) != -1) ? jid.substring(0, n).toLowerCase() : jid.toLowerCase();
	}

	public final String getFullJid() {
		return fullJid;
	}

	public final String getBareJid() {
		return bareJid;
	}

	private boolean isFromOwnAccount(String from) {
		return from.length() == 0 || toBareJid(from).equals(bareJid) || from.equalsIgnoreCase(domain);
	}

	//---------------------- Stanza dispatching ----------------------

	public final int nextId() {
		// Pre-increment, so ids run 1, 2, 3 across negotiate and every later request that draws a
		// number here.
		return ++idCounter;
	}

	/**
	 * Routes one stanza by element name. Presence goes to contact or room callbacks; a message
	 * goes to chat, room, error or IBB callbacks; an iq goes first to pending-request handling by
	 * id and otherwise to the first namespace test that matches. A stanza that matches no branch
	 * is dropped without a callback.
	 */
	private void dispatchStanza(XmlParser node) {
		if (node.readName().equals("presence")) {
			XmlParser child = new XmlParser();
			boolean isGroupchat = false;
			// Room presence is recognised by any x child whose namespace starts with the MUC
			// namespace, which also matches the muc#user extension.
			while (node.nextChild(child)) {
				if (child.readName().equals("x") && child.getAttribute("xmlns").startsWith("http://jabber.org/protocol/muc")) {
					isGroupchat = true;
					break;
				}
			}

			// Only available presences (no type) and unavailable ones are reported as presence.
			// Other types fall through to the error, subscribe and probe tests below.
			if (!isGroupchat && (node.getAttribute("type").equals("") || node.getAttribute("type").equals("unavailable"))) {
				listener.onPresence(node);
			} else if (isGroupchat && (node.getAttribute("type").equals("") || node.getAttribute("type").equals("unavailable"))) {
				listener.onRoomPresence(node);
			} else if ((isGroupchat || node.getAttribute("from").indexOf('/') != -1) && node.getAttribute("type").equals("error")) {
				// Join errors may come without the MUC <x> and without a legacy code (room/nick sender).
				listener.onMessageError(node.getAttribute("from"), errorCode(node.getChild("error")),
						node.getChild("error").getChild("text").readContent());
			} else if (!isGroupchat && node.getAttribute("type").equals("subscribe")) {
				String from = node.getAttribute("from");
				// A subscribe from a JID the user just added through addRosterItem is approved
				// automatically; anyone else goes to the listener to decide.
				if (pendingSubscriptions.containsKey(from)) {
					sendSubscribed(from);
				} else {
					listener.onSubscriptionRequest(from);
				}
			} else if (node.getAttribute("type").equals("probe")) {
				// A probe is answered with the current presence, sent directly to the prober.
				sendPresenceTo(node.getAttribute("from"));
			}
		} else if (node.readName().equals("message")) {
			// An error message whose id is pending is matched against its tag. Only tag 2, set by
			// sendIbbData, produces a callback, and the id is removed in every case. Error
			// messages with no pending id are shown as chat errors.
			if (node.getAttribute("type").equals("error")) {
				if (pendingRequests.containsKey(node.getAttribute("id"))) {
					String id = node.getAttribute("id");
					node.getAttribute("from");
					int action = ((Integer) pendingRequests.getValue(id)).intValue();

					if(action == 2){
						listener.onFileOfferError(id, node.getChild("error"));
					}
					pendingRequests.removeValue(id);

				} else {
					String code = errorCode(node.getChild("error"));
					String prefix = "";
					String text = node.getChild("body").readContent();

					// When the error echoes the failed body, that body is put in brackets before
					// the error text. For example, body "hi" with text "gone" gives "[hi] gone".
					if (text.length() > 0) {
						prefix = prefix + "[" + text + "] ";
					}

					text = prefix + node.getChild("error").getChild("text").readContent();
					String from = node.getAttribute("from");
					listener.onChatError(from, code, text);
				}
			} else if (node.getChild("data").getAttribute("xmlns").equals("http://jabber.org/protocol/ibb")) {
				// IBB data carried in a message is passed with false here, while the iq form
				// further down passes true.
				listener.onIbbData(node.getAttribute("from"), node.getAttribute("id"), node.getChild("data"), false);
			} else if (node.getAttribute("type").equals("groupchat")
					&& (node.getChild("subject").readContent().length() > 0 || node.getChild("body").readContent().length() > 0)) {
				// Room messages with neither subject nor body fall through to the private chat
				// handling below.
				listener.onRoomMessage(node.getAttribute("from"), node.getChild("body").readContent(),
						node.getChild("x").getAttribute("stamp"), node.getChild("subject").readContent());
			} else {
				XmlParser child = new XmlParser();
				while (node.nextChild(child)) {
					// Only the first chat-state child counts: composing maps to onComposing, and
					// every other state in that namespace maps to onPaused. A body in the same
					// message is then delivered as well.
					if (child.getAttribute("xmlns").equals("http://jabber.org/protocol/chatstates")) {
						if (child.readName().equals("composing")) {
							listener.onComposing(node.getAttribute("from"));
						} else {
							listener.onPaused(node.getAttribute("from"));
						}
						break;
					}
				}

				if (node.getChild("body").readContent().length() > 0) {
					listener.onMessage(node.getAttribute("from"), node.getChild("body").readContent());
				}
			}
		} else if (node.readName().equals("iq")) {
			// Replies to tracked requests are checked before every namespace test below. The
			// lookup uses the id alone, so ids must be unique among outstanding requests.
			if (node.readName().equals("iq") && pendingRequests.containsKey(node.getAttribute("id"))) {
				String id = node.getAttribute("id");
				String jid = node.getAttribute("from");
				String type = node.getAttribute("type");
				int action = ((Integer) pendingRequests.getValue(id)).intValue();
				// Removed before the callback, which may register the same id for the next step.
				pendingRequests.removeValue(id);

				// Tags are set by the request methods: 1 openIbbStream, 2 sendIbbData, 3
				// closeIbbStream, 4 offerFileTransfer, 5 and 6 node disco, 7 and 8 registration, 9
				// commands, 10 and 11 search, 12 vCard, 14 sendIqSetRaw, 18, 19 and 22 proxy
				// steps, 20 and 21 proxy discovery, 23 target features, 24 version. Reply types
				// other than error and result produce no callback.
				if (action == 1) {
					if (type.equals("error")) {
						listener.onFileOfferError(id, node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onIbbOpened(id);
					}
				} else if (action == 3) {
					if (type.equals("error")) {
						listener.onFileOfferError(id, node.getChild("error"));
					} else if (type.equals("result")) {
					}
				} else if (action == 4) {
					if (type.equals("error")) {
						listener.onFileOfferError(id, node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onFileOfferAccepted(jid, id, node.getChild("si"));
					}
				} else if (action == 2) {
					if (type.equals("error")) {
						listener.onFileOfferError(id, node.getChild("error"));
					}
				} else if (action == 5) {
					if (type.equals("error")) {
						listener.onDiscoError(jid, node.getChild("error"));
					} else if (type.equals("result")) {
						// Disco items and disco info results are parsed into lists here, before
						// the listener sees them.
						parseDiscoItems(jid, node.getChild("query"));
					}

				} else if (action == 6) {
					if (type.equals("error")) {
						listener.onDiscoInfoError(jid, node.getChild("error"));
					} else if (type.equals("result")) {
						parseDiscoInfo(jid, node.getChild("query"));
					}
				} else if (action == 7) {
					if (type.equals("error")) {
						listener.onRegistrationFormError(jid, node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onRegistrationForm(jid, node.getChild("query"));
					}

				} else if (action == 8) {
					if (type.equals("error")) {
						listener.onRegistrationError(jid, node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onRegistered();
					}
				} else if (action == 9) {
					if (type.equals("error")) {
                                                listener.onCommandError(jid,node.getChild("error"));
                                        } else if (type.equals("result")) {
                                                listener.onCommandResult(jid, node.getChild("command"));
                                        }
				} else if (action == 10) {
					if (type.equals("error")) {
                                                listener.onSearchFormError(jid,node.getChild("error"));
                                        } else if (type.equals("result")) {
                                                listener.onSearchForm(jid, node.getChild("query"));
                                        }
				} else if (action == 11) {
					if (type.equals("error")) {
						listener.onSearchError(jid,node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onSearchResult(jid,node.getChild("query"));
					}
				} else if (action == 12) {
					if (type.equals("error")) {
						listener.onVCardError(jid, node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onVCard(jid, node.getChild("vCard"));
					}
				} else if (action == 14) {
					if (type.equals("error")) {
						listener.onError(jid,node.getChild("error"));
					}
				} else if (action == 18) {
					if (type.equals("error")) {
						listener.onFileOfferError(id, node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onProxyInfo(node.getChild("query").getChild("streamhost"));
					}
				} else if (action == 19) {
					if (type.equals("error")) {
						listener.onFileOfferError(id, node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onStreamhostNotify(node.getChild("query").getChild("streamhost-used").getAttribute("jid"), id);
					}
				} else if (action == 20) {
					if (type.equals("result")) {
						// Tag 20 drives proxy discovery. Each item of the result gets its own
						// disco#info request tagged 21, and an item that identifies as a
						// bytestreams proxy is passed to setProxy. Errors at these two steps are
						// ignored.
						requestItemsInfo(node.getChild("query"));
					}
				} else if (action == 21) {
					if (type.equals("result")) {
						checkProxyIdentity(jid, node.getChild("query"));
					}
				} else if (action == 22) {
					if (type.equals("error")) {
						listener.onFileOfferError(id, node.getChild("error"));
					} else if (type.equals("result")) {
						listener.onProxyActivated(jid, id);
					}
				} else if (action == 23) {
					if (type.equals("result")) {
						listener.onFileTargetFeatures(id, node.getChild("query"));
					}
				} else if (action == 24) {
					if (type.equals("error")) {
						listener.onVersionError(jid, node.getChild("error"));
					} else if (type.equals("result")) {
						String name = node.getChild("query").getChild("name").readContent();
						String softwareVersion = node.getChild("query").getChild("version").readContent();
						String os = node.getChild("query").getChild("os").readContent();
						listener.onVersion(jid, name, softwareVersion, os);
					}
				}
			} else if (node.getChild("query").getAttribute("xmlns").equals("jabber:iq:roster")
					&& (node.getAttribute("type").equals("result") || node.getAttribute("type").equals("set"))
					&& isFromOwnAccount(node.getAttribute("from"))) {
				// Roster results and roster pushes (type set) reach onRoster only when
				// isFromOwnAccount accepts the sender.
				listener.onRoster(node);
			} else if (node.getChild("query").getAttribute("xmlns").equals("google:shared-status")
					&& (node.getAttribute("type").equals("result") || node.getAttribute("type").equals("set"))) {
				// Shared-status results and pushes alike rewrite the status lists and the current
				// show and status text.
				applyStatusQuery(node);
			} else if (node.getChild("session").toString().length() > 0 || node.getChild("ses:session").toString().length() > 0) {
				listener.onCallSession(node);
			} else if (node.getChild("query").getAttribute("xmlns").equals("jabber:iq:version")
					&& node.getAttribute("type").equals("get")) {
				listener.onVersionRequest(node.getAttribute("from"), node.getAttribute("id"));
			} else if (node.getChild("gtalk2voip").getChild("body").readContent().length() > 0) {
				String body = node.getChild("gtalk2voip").getChild("body").readContent();
				node.getAttribute("from");
				listener.onCallbackMessage(body);
			} else if (node.getChild("query").getAttribute("xmlns").equals("jabber:iq:subscribe:gtalk2voip-transport")
					&& node.getAttribute("type").equals("set")) {
                                // A transport subscribe set becomes a subscription request for the
                                // item's JID; an item without a jid is ignored.
                                String jid = node.getChild("query").getChild("item").getAttribute("jid");
                                if(jid.length() > 0)
                                    listener.onSubscriptionRequest(jid);
			} else if (node.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/muc#owner")
					&& node.getAttribute("type").equals("result")
					&& node.getChild("query").getChild("x").getAttribute("xmlns").equals("jabber:x:data")) {
				// Room configuration is reported only when the owner query carries a jabber:x:data
				// form.
				listener.onRoomConfig(node.getAttribute("from"), node.getChild("query").getChild("x"));
			} else if (node.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/muc#admin")
					&& node.getAttribute("type").equals("result")) {
				listener.onAffiliationList(node.getAttribute("from"), node.getChild("query"));

			} else if (node.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/disco#info")
					&& node.getAttribute("type").equals("get")) {
				listener.onDiscoInfoRequest(node.getAttribute("from"), node.getAttribute("id"));
			} else if (node.getChild("si").getAttribute("xmlns").equals("http://jabber.org/protocol/si")
					&& node.getChild("si").getAttribute("profile").equals("http://jabber.org/protocol/si/profile/file-transfer")
					&& node.getAttribute("type").equals("set")) {
				listener.onFileOffer(node.getAttribute("from"), node.getAttribute("id"), node.getChild("si"));
			} else if (node.getChild("open").getAttribute("xmlns").equals("http://jabber.org/protocol/ibb")
					&& node.getAttribute("type").equals("set")) {
				listener.onIbbOpen(node.getAttribute("from"), node.getAttribute("id"), node.getChild("open"));

			} else if (node.getChild("data").getAttribute("xmlns").equals("http://jabber.org/protocol/ibb")
					&& node.getAttribute("type").equals("set")) {
				listener.onIbbData(node.getAttribute("from"), node.getAttribute("id"), node.getChild("data"), true);

			} else if (node.getChild("close").getAttribute("xmlns").equals("http://jabber.org/protocol/ibb")
					&& node.getAttribute("type").equals("set")) {
				listener.onIbbClose(node.getAttribute("from"), node.getAttribute("id"), node.getChild("close"));

			} else if (node.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/bytestreams")
					&& node.getAttribute("type").equals("set")) {
				listener.onBytestreamInitiate(node.getAttribute("from"), node.getAttribute("id"), node.getChild("query"));
			} else if (node.getChild("ping").getAttribute("xmlns").equals("urn:xmpp:ping")
					&& node.getAttribute("type").equals("get")) {
				// A ping is answered with an empty result that echoes the sender's id.
				sendEmptyResult(node.getAttribute("from"), node.getAttribute("id"));
			} else if (node.getChild("query").getAttribute("xmlns").equals("jabber:iq:last")
					&& node.getAttribute("type").equals("get")) {
				node.getAttribute("from");
				node.getAttribute("id");
			} else if (node.getChild("query").getAttribute("xmlns").equals("jabber:iq:time")
					&& node.getAttribute("type").equals("get")) {
				// A time request is answered with two renderings of the same current time: an ISO
				// form for utc and a readable one for display.
				Timestamp currentTime = new Timestamp();
				sendTimeResult(node.getAttribute("from"), node.getAttribute("id"),
						currentTime.formatIso(), currentTime.formatDateTime());
			}
		}
	}

	//---------------------- Roster ----------------------

	public static int parseSubscription(String s) {
		// Subscription codes: both is 3, to is 2, from is 1, and anything else, including none or
		// an empty string, is 0. subscriptionName maps them back, with 0 as none.
		return (s.equals("both")) ? 3
			: (s.equals("to")) ? 2
			: s.equals("from") ? 1
			: 0;
	}

	public static String subscriptionName(int subscription) {
		return (subscription == 3) ? "both"
			: (subscription == 2) ? "to"
			: (subscription == 1) ? "from"
			: "none";
	}

	/**
	 * Turns a JID into the address a user would type. JIDs on the two mail domains tested first
	 * give their local part, as does an exact match of the second domain. For other domains ending
	 * in either suffix, the local part encodes another address, and "x%host" or "x_at_host"
	 * becomes "x@host". All other JIDs are returned unchanged.
	 */
	public static String toUserJid(String jid) {
		String domain = "";
		String node = "";
		int n = jid.indexOf("@");
		// Without an at-sign, n stays -1 and domain stays empty. That fails every domain test, so
		// the JID comes back unchanged and no substring uses n.
		if (n != -1) {
			domain = jid.substring(n + 1);
		}
		return (domain.equals("gmail.com") || domain.equals("googlemail.com")) ? jid.substring(0, n)
			: domain.equals("chat.example") ? jid.substring(0, n)
			: !domain.endsWith("gtalk2voip.com") && !domain.endsWith("chat.example") ? jid
			: ((node = jid.substring(0, n)).indexOf("%") != -1) ? StringUtil.replaceAll(node, "%", "@")
			: StringUtil.replaceAll(node, "_at_", "@");
	}

	/**
	 * Collects the item children that have a jid into DiscoItem objects, keeping name and node
	 * even when they are empty, and reports them with the queried JID.
	 */
	private void parseDiscoItems(String from, XmlParser query) {
		ItemList items = new ItemList();
		XmlParser item = new XmlParser();

		while (query.nextChild(item)) {
			if (item.readName().equals("item")) {
				String jid = item.getAttribute("jid");
				String name = item.getAttribute("name");
				String node = item.getAttribute("node");
				if (jid.length() > 0) {
					items.addElement(new DiscoItem(jid, name, node));
				}

			}
		}
		listener.onDiscoItems(from,items);
	}

	/**
	 * Each identity child becomes a DiscoIdentity. Each feature with a non-empty var becomes a key
	 * in features with an empty value, so the supported features are the key set.
	 */
	private void parseDiscoInfo(String jid,XmlParser query) {
		ItemList identities = new ItemList();
                KeyValueStore features = new KeyValueStore();
		XmlParser node = new XmlParser();
		while (query.nextChild(node)) {
			if (node.readName().equals("identity")) {
				String category = node.getAttribute("category");
				String type = node.getAttribute("type");
				String name = node.getAttribute("name");
				identities.addElement(new DiscoIdentity(category, type, name));
			}
			String var = "";
			if (node.readName().equals("feature") && (var = node.getAttribute("var")).length() > 0) {
                                features.putValue(var,"");
			}
		}
		listener.onDiscoInfo(identities,features);
	}

	/**
	 * Affiliation codes follow rank: owner 4, admin 3, member 2, outcast 1, anything else 0.
	 * affiliationName maps them back, with 0 as none.
	 */
	public static int parseAffiliation(String s) {
		return s.equals("owner") ? 4
			: s.equals("admin") ? 3
			: s.equals("member") ? 2
			: s.equals("outcast") ? 1
			: 0;
	}

	/**
	 * Role codes: moderator 3, participant 2, visitor 1, anything else 0. roleName is the inverse,
	 * with 0 as none.
	 */
	public static int parseRole(String s) {
		return s.equals("moderator") ? 3
			: s.equals("participant") ? 2
			: s.equals("visitor") ? 1
			: 0;
	}

	public static String roleName(int role) {
		return role == 3 ? "moderator"
			: role == 2 ? "participant"
			: role == 1 ? "visitor"
			: "none";
	}

	public static String affiliationName(int affiliation) {
		return affiliation == 4 ? "owner"
			: affiliation == 3 ? "admin"
			: affiliation == 2 ? "member"
			: affiliation == 1 ? "outcast"
			: "none";
	}

	/**
	 * Classifies a contact, with tests applied in this order. A resource containing "/bridano"
	 * gives 7. One of the mail domains, or a "/Talk." resource, gives 6. A domain not ending in
	 * the transport suffix gives -1. On the transport domain, an all-digit username gives 8 and
	 * any other username gives 10.
	 */
	public static int classifyJid(String jid) {
		String bareJid = toBareJid(jid);
		String domain = StringUtil.getDomain(bareJid);
		String username = StringUtil.getUsername(bareJid);
		return (jid.indexOf("/bridano") != -1) ? 7
			: (domain.startsWith("gmail.com") || domain.startsWith("googlemail.com") || jid.indexOf("/Talk.") != -1) ? 6
			: !domain.endsWith("gtalk2voip.com") ? -1
			: StringUtil.isNumeric(username) ? 8
			: 10;
	}

	public final int getPresenceShow() {
		return presenceShow;
	}

	public final String getStatusText() {
		return statusText;
	}

	public final int getPresencePriority() {
		return priority;
	}

	/**
	 * Replaces both status lists from a shared-status query, skipping empty status elements, then
	 * takes status text and show from the same query. The listener is told once, after every field
	 * is set.
	 */
	private void applyStatusQuery(XmlParser node) {
		XmlParser child = new XmlParser();
		XmlParser query = node.getChild("query");
		availableStatuses.removeAllElements();
		dndStatuses.removeAllElements();

		while (query.nextChild(child)) {
			if (child.readName().equals("status-list")) {
				String type = child.getAttribute("show");
				if (type.equals("default")) {
					// While (there is another status element)
					XmlParser grandchild = new XmlParser();
					while (child.nextChild(grandchild)) {
						// Add its content to availableStatuses
						String status = grandchild.readContent();
						if (status.length() > 0) {
							availableStatuses.addElement(status);
						}
					}
				} else if (type.equals("dnd")) {
					XmlParser grandchild = new XmlParser();
					while (child.nextChild(grandchild)) {
						String status = grandchild.readContent();
						if (status.length() > 0) {
							dndStatuses.addElement(status);
						}
					}
				}
			} else if (child.readName().equals("status")) {
				statusText = child.readContent();
			} else if (child.readName().equals("show")) {
				presenceShow = parsePresenceShow(child.readContent());
			}
		}

		// Checked after the loop, so an invisible value of true overrides any show element,
		// whatever the element order.
		if (query.getChild("invisible").getAttribute("value").equals("true")) {
			presenceShow = 6;
		}

		listener.onStatusChanged();
	}

	public final ItemList getAvailableStatuses() {
		return availableStatuses;
	}

	public final ItemList getDndStatuses() {
		return dndStatuses;
	}

	/**
	 * Publishes status both as presence and as the shared-status iq. Show codes the service does
	 * not keep are folded first: chat becomes available, xa becomes away, and invisible becomes
	 * available with empty text plus the invisible flag.
	 */
	private boolean sendSharedStatus(int show, String status) {
		String statusText = status;
		if (show == 4) {
			show = 1;
		}
		if (show == 5) {
			show = 3;
		}
		int visible = 0;
		if (show == 6) {
			show = 1;
			statusText = "";
			visible = 1;
		}

		// Update availableStatuses and dndStatuses
		if (statusText.length() > 0) {
			// Non-empty text moves to the front of the list for its show, with no duplicates and
			// at most five entries. For example, [a,b,c,d,e] with text c is trimmed to [a,b,c,d],
			// c is removed to give [a,b,d], and c is inserted first to give [c,a,b,d]. Away texts
			// are not stored.
			if (show == 1) {
				while (availableStatuses.size() >= 5) {
					availableStatuses.removeElementAt(availableStatuses.size() - 1);
				}

				for (int i = 0; i < availableStatuses.size(); i++) {
					if (((String) availableStatuses.elementAt(i)).equals(statusText)) {
						availableStatuses.removeElementAt(i);
						break;
					}
				}
				availableStatuses.insertElementAt(statusText, 0);
			} else if (show == 2) {
				while (dndStatuses.size() >= 5) {
					dndStatuses.removeElementAt(dndStatuses.size() - 1);
				}
				for (int i = 0; i < dndStatuses.size(); i++) {
					if (((String) dndStatuses.elementAt(i)).equals(statusText)) {
						dndStatuses.removeElementAt(i);
						break;
					}
				}
				dndStatuses.insertElementAt(statusText, 0);
			}
		}

		String xml = "";

		String showName = presenceShowName(show);
		// Available has no show name, so the shared-status show element carries "default" instead.
		if (showName.length() == 0) {
			showName = "default";
		}

		xml = "<iq type='set' id='" + nextId() + "'><query xmlns='google:shared-status' version='2'><status>" + StringUtil.escapeXml(statusText) + "</status><show>" + showName + "</show>";

		xml = xml + "<status-list show='default'>";
		for (int i = 0; i < this.availableStatuses.size(); i++) {
			String savedStatus = (String) this.availableStatuses.elementAt(i);
			xml = xml + "<status>" + StringUtil.escapeXml(savedStatus) + "</status>";
		}

		xml = xml + "</status-list>";
		xml = xml + "<status-list show='dnd'>";
		for (int i = 0; i < this.dndStatuses.size(); i++) {
			String savedStatus = (String) this.dndStatuses.elementAt(i);
			xml = xml + "<status>" + StringUtil.escapeXml(savedStatus) + "</status>";
		}

		xml = xml + "</status-list>";
		xml = xml + "<invisible value='" + (visible != 0 ? "true" : "false") + "'/></query></iq>";
		// The ordinary presence goes out before the iq and uses the folded show, so invisible mode
		// sends a plain available presence. Only the iq's write result is returned.
		sendPresence(show, statusText, priority, "");
		return sendRaw(xml);
	}

	/**
	 * Stores the requested show unfolded, so getPresenceShow can return 4, 5 or 6 even when the
	 * "Google Talk" path sent a folded value. Other service types send plain presence with exactly
	 * these values.
	 */
	public final boolean setStatus(int presenceShow, String statusText, int priority) {
		this.presenceShow = presenceShow;
		this.statusText = statusText;
		this.priority = priority;
		return (serviceType.equals("Google Talk")) ? sendSharedStatus(presenceShow, statusText)
			: sendPresence(presenceShow, statusText, priority, "");
	}

	/**
	 * The "Google Talk" service type sends only a capabilities presence and leaves the stored
	 * show, text and priority unchanged. Otherwise a show outside 1 to 6 is replaced by 1 before
	 * it is stored and sent.
	 */
	public final boolean goOnline(int presenceShow, String statusText, int priority) {
		if (serviceType.equals("Google Talk")) {
			String xml = "<presence><c node='http://www.google.com/xmpp/client/caps' ver='1.0.0.84'"
				+ " ext='voice-v1' xmlns='http://jabber.org/protocol/caps'/></presence>";
			return sendRaw(xml);
		}
		this.presenceShow = 1;
		if (presenceShow == 1 ||
			presenceShow == 2 ||
			presenceShow == 3 ||
			presenceShow == 4 ||
			presenceShow == 5 ||
			presenceShow == 6) {
			this.presenceShow = presenceShow;
		}

		this.statusText = statusText;
		this.priority = priority;
		return sendPresence(this.presenceShow, this.statusText, this.priority, "");
	}

	/**
	 * Sends the stored show, text and priority to a single JID; dispatchStanza uses this to answer
	 * probes.
	 */
	public final boolean sendPresenceTo(String toJid) {
		return sendPresence(this.presenceShow, this.statusText, this.priority, toJid);
	}

	/**
	 * Available (1) and invisible (6) have no show name and give an empty string, so no show
	 * element is written for them. parsePresenceShow maps unknown or empty text back to 1.
	 */
	private static String presenceShowName(int presenceShow) {
		return (presenceShow == 3) ? "away"
			: (presenceShow == 4) ? "chat"
			: (presenceShow == 2) ? "dnd"
			: (presenceShow == 5) ? "xa"
			: "";
	}

	public static int parsePresenceShow(String show) {
		return show.equals("away") ? 3
			: show.equals("chat") ? 4
			: show.equals("dnd") ? 2
			: show.equals("xa") ? 5
			: 1;
	}

	/**
	 * Invisible is expressed as a type attribute rather than a show. A show element is written
	 * only when presenceShowName has a name. Status, priority and the capabilities element are
	 * always included, status even when empty.
	 */
	private boolean sendPresence(int pShow, String status, int priority, String to) {
		String show = presenceShowName(pShow);
		if (show.length() > 0) {
			show = "<show>" + show + "</show>";
		}
		String presenceType = "";
		if (pShow == 6) {
			presenceType = " type='invisible'";
		}
		String toJid = "";
		if (to.length() > 0) {
			toJid = " to= '" + StringUtil.escapeXml(to) + "'";
		}
		return sendRaw("<presence" + toJid + presenceType + ">" + show + "<status>" + StringUtil.escapeXml(status)
			+ "</status><priority>" + priority + "</priority>"
			+ "<c node='http://www.google.com/xmpp/client/caps' ver='1.0.0.84' ext='voice-v1' xmlns='http://jabber.org/protocol/caps'/></presence>");
	}

	public final boolean sendUnsubscribed(String to) {
		return sendRaw("<presence to='" + StringUtil.escapeXml(to) + "' type='unsubscribed'/>");
	}

	private boolean sendSubscribed(String to) {
		return sendRaw("<presence to='" + StringUtil.escapeXml(to) + "' type='subscribed'/>");
	}

	/**
	 * Subscribe and subscribed go out in one write, so the contact is asked for its presence and
	 * allowed to see the user's in the same step.
	 */
	public final boolean sendSubscribeBoth(String to) {
		return sendRaw("" + "<presence to='" + StringUtil.escapeXml(to) + "' type='subscribe'/>" + "<presence to='"
			+ StringUtil.escapeXml(to) + "' type='subscribed'/>");
	}

	public final boolean addContact(String jid) {
		return addRosterItem(jid, "", "");
	}

	public final boolean addContactWithName(String jid, String name) {
		return addRosterItem(jid, name, "");
	}

	/**
	 * A subscribe presence and the roster set go out in one write. The JID is recorded in
	 * pendingSubscriptions so the contact's reverse subscribe is approved without asking. The
	 * group element is always sent, empty when no group is given.
	 */
	private boolean addRosterItem(String jid, String name, String groupName) {
		String xml = "" + "<presence to='" + StringUtil.escapeXml(jid) + "' type='subscribe'/>";
		xml = xml + "<iq type='set' id='" + nextId() + "'><query xmlns='jabber:iq:roster'><item jid='"
			+ StringUtil.escapeXml(jid) + "'" + (name.length() > 0 ? (" name='" + StringUtil.escapeXml(name) + "'") : "") + "><group>"
			+ StringUtil.escapeXml(groupName) + "</group></item></query></iq>";
		pendingSubscriptions.putValue(jid, "1");
		return sendRaw(xml);
	}

	/**
	 * Sends the item with a new name and group; the resulting roster push comes back through
	 * dispatchStanza.
	 */
	public final boolean updateRosterItem(String jid, String name, String groupName) {
		return sendRaw("<iq type='set' id='" + nextId() + "'><query xmlns='jabber:iq:roster'><item jid='"
			+ StringUtil.escapeXml(jid) + "' name='" + StringUtil.escapeXml(name) + "' ><group>" + StringUtil.escapeXml(groupName) + "</group></item></query></iq>");
	}

	/**
	 * A subscription of remove asks the server to delete the item from the roster.
	 */
	public final boolean removeRosterItem(String jid) {
		return sendRaw("<iq type='set' id='" + nextId() + "' ><query xmlns='jabber:iq:roster'><item jid='"
			+ StringUtil.escapeXml(jid) + "' subscription='remove'></item></query></iq>");
	}

	/**
	 * Each chat message also carries the active chat state in the same stanza.
	 */
	public final boolean sendChatMessage(String to, String body) {
		return sendRaw("<message to='" + StringUtil.escapeXml(to) + "' type='chat' ><body>" + StringUtil.escapeXml(body)
			+ "</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	}

	public final void sendComposing(String to) {
		sendRaw("<message to='" + StringUtil.escapeXml(to) + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
	}

	public final void sendActiveState(String to) {
		sendRaw("<message to='" + StringUtil.escapeXml(to) + "' type='chat'><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	}

	public final boolean sendIqResult(String to, String id) {
		return sendRaw("<iq type='result' to='" + StringUtil.escapeXml(to) + "' id='" + StringUtil.escapeXml(id) + "'/>");
	}

	public final boolean joinRoomWithPassword(String to, String nick, String password) {
		return sendMucPresence(to, nick, false, password);
	}

        public final boolean joinRoom(String jid, String nick) {
                return sendMucPresence(jid, nick, true, "");
        }

	/**
	 * Joins a room as "room/nick" with the current show and status. With idle true, maxstanzas 0
	 * asks for no history; joinRoom passes true and joinRoomWithPassword passes false. The
	 * password element is added only when the password is non-empty.
	 */
	private boolean sendMucPresence(String to, String nick, boolean idle, String password) {
		// Create ":show" text
		String presShow = presenceShowName(getPresenceShow());
		if (presShow.length() > 0) {
			presShow = "<show>" + presShow + "</show>";
		}

		return sendRaw("<presence to='" + StringUtil.escapeXml(to + "/" + nick) + "'>"
			+ "<x xmlns='http://jabber.org/protocol/muc'>" + (idle ? "<history maxstanzas='0'/>" : "")
			+ (password.length() > 0 ? ("<password>" + StringUtil.escapeXml(password) + "</password>") : "") + "</x>"
			+ presShow + "<status>" + StringUtil.escapeXml(getStatusText()) + "</status>"
			+ "<c node='http://www.google.com/xmpp/client/caps' ver='1.0.0.84' ext='voice-v1' xmlns='http://jabber.org/protocol/caps'/>"
			+ "</presence>");
	}

	public final boolean leaveRoom(String to, String nick) {
		return sendRaw("<presence to='" + StringUtil.escapeXml(to + "/" + nick) + "' type='unavailable'/>");
	}

	public final boolean sendGroupchatMessage(String room, String body) {
		return sendRaw("<message to='" + StringUtil.escapeXml(room) + "' type='groupchat' ><body>" + StringUtil.escapeXml(body) + "</body></message>");
	}

	public final boolean setRoomSubject(String room, String subject) {
		return sendRaw("<message to='" + StringUtil.escapeXml(room) + "' type='groupchat' ><subject>" + StringUtil.escapeXml(subject) + "</subject></message>");
	}

	/**
	 * Tag 12 routes the reply to onVCard or onVCardError together with the sender's JID.
	 */
	public final boolean requestVCard(String of) {
		String id = "" + nextId();
		String xml = "<iq to='" + StringUtil.escapeXml(of) + "' type='get' id='" + id + "'><vCard xmlns='vcard-temp'/></iq>";
		pendingRequests.putValue(id, new Integer(12));
		return sendRaw(xml);
	}

	/**
	 * With no to attribute the request goes to the user's own account, so the user's own vCard
	 * arrives under the same tag.
	 */
	public final boolean requestOwnVCard() {
		String id = "" + nextId();
		String xml = "<iq type='get' id='" + id + "'><vCard xmlns='vcard-temp'/></iq>";
		pendingRequests.putValue(id, new Integer(12));
		return sendRaw(xml);
	}

	/**
	 * Wraps the caller's XML unchanged in a set iq. Tag 14 reports only errors, through onError.
	 */
	public final boolean sendIqSetRaw(String xml) {
		String id = "" + nextId();
		String iq = "<iq type='set' id='" + id + "'>" + xml + "</iq>";
		pendingRequests.putValue(id, new Integer(14));
		return sendRaw(iq);
	}

	public final boolean setRoomRole(String room, int role, String reason) {
		return sendRaw("<iq id='" + nextId() + "' to='" + StringUtil.escapeXml(StringUtil.beforeFirstSlash(room))
				+ "' type='set'>" + "<query xmlns='http://jabber.org/protocol/muc#admin'>" + "<item nick='"
				+ StringUtil.escapeXml(StringUtil.afterFirstSlash(room)) + "' role='"
				+ roleName(role) + "'>" + "<reason>"
				+ StringUtil.escapeXml(reason) + "</reason>" + "</item>" + "</query>" + "</iq>");
	}

	/**
	 * Affiliations are set by bare JID, so a full JID is cut to its bare, lowercased form first.
	 */
	public final boolean setRoomAffiliation(String room, String jid, int affiliation, String reason) {
		return sendRaw("<iq id='" + nextId() + "' to='" + StringUtil.escapeXml(StringUtil.beforeFirstSlash(room))
				+ "' type='set'>" + "<query xmlns='http://jabber.org/protocol/muc#admin'>" + "<item jid='"
				+ StringUtil.escapeXml(toBareJid(jid)) + "' affiliation='" + affiliationName(affiliation) + "'>"
				+ "<reason>" + StringUtil.escapeXml(reason) + "</reason>" + "</item>"
				+ "</query>" + "</iq>");
	}

	/**
	 * Not tracked in pendingRequests. The result is matched by its muc#admin namespace in
	 * dispatchStanza and goes to onAffiliationList.
	 */
	public final boolean requestRoomAffiliations(String room, int affiliation) {
		return sendRaw("<iq id='" + nextId() + "' to='" + StringUtil.escapeXml(room) + "' type='get'>"
			+ "<query xmlns='http://jabber.org/protocol/muc#admin'>" + "<item affiliation='"
			+ affiliationName(affiliation) + "'/>" + "</query>" + "</iq>");
	}

	public final boolean addRoomAffiliation(String room, String jid, int affiliation) {
		String xml = "<iq id='" + nextId() + "' to='" + StringUtil.escapeXml(room) + "' type='set'>"
				+ "<query xmlns='http://jabber.org/protocol/muc#admin'>";
		xml = xml + "<item jid='" + StringUtil.escapeXml(jid) + "' affiliation='" + affiliationName(affiliation) + "'/>";
		return sendRaw(xml + "</query></iq>");
	}

	/**
	 * The reply is recognised by the owner namespace and its data form, and goes to onRoomConfig.
	 * language sets xml:lang on the request.
	 */
	public final boolean requestRoomConfig(String room, String language) {
		return sendRaw("<iq id='" + nextId() + "' to='" + StringUtil.escapeXml(room) + "' type='get' xml:lang='" + StringUtil.escapeXml(language)
			+ "'><query xmlns='http://jabber.org/protocol/muc#owner'/></iq>");
	}

	/**
	 * formXml is the submitted form, inserted as given.
	 */
	public final boolean setRoomConfig(String room, String formXml) {
		return sendRaw("<iq id='" + nextId() + "' to='" + StringUtil.escapeXml(room)
				+ "' type='set'><query xmlns='http://jabber.org/protocol/muc#owner'>" + formXml + "</query></iq>");
	}

	/**
	 * Features are written from the last list element to the first; an empty list gives an empty
	 * query.
	 */
	public final boolean sendDiscoInfoResult(String to, String id, ItemList features) {
		String xml = "<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to) + "' type='result'>";
		xml = xml + "<query xmlns='http://jabber.org/protocol/disco#info'>";
		for (int i = features.size() - 1; i >= 0; i--) {
			xml = xml + "<feature var='" + StringUtil.escapeXml((String) features.elementAt(i)) + "'/>";
		}
		xml = xml + "</query>";
		return sendRaw(xml + "</iq>");
	}

	private boolean sendTimeResult(String to, String id, String utc, String display) {
		return sendRaw("<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to)
				+ "' type='result'>" + "<query xmlns='jabber:iq:time'>" + "<utc>"
				+ StringUtil.escapeXml(utc) + "</utc>" + "<display>"
				+ StringUtil.escapeXml(display) + "</display>" + "</query>" + "</iq>");
	}

	/**
	 * Answers an offer by choosing one stream method, echoing the offer's id. The method is
	 * inserted as given.
	 */
	public final boolean acceptFileTransfer(String to, String id, String method) {
		String xml = "<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to) + "' type='result'>"
				+ "<si xmlns='http://jabber.org/protocol/si'>"
				+ "<feature xmlns='http://jabber.org/protocol/feature-neg'>" + "<x xmlns='jabber:x:data' type='submit'>" + "<field var='stream-method'>"
				+ "<value>" + method + "</value>" + "</field>" + "</x>" + "</feature>" + "</si>" + "</iq>";
		return sendRaw(xml);
	}

	/**
	 * Declines with a 403 error code under the offer's id.
	 */
	public final boolean declineFileTransfer(String to, String id) {
		return sendRaw("<iq to='" + StringUtil.escapeXml(to) + "' id='" + StringUtil.escapeXml(id)
			+ "' type='error'><error code='403'>Declined</error></iq>");
	}

	/**
	 * The caller supplies both id and sid. The id is tagged 4, so the reply returns as
	 * onFileOfferAccepted with the chosen si, or as a file error. Each stream method becomes an
	 * option of the list-single field, and desc is written only when non-empty.
	 */
	public final boolean offerFileTransfer(String to, String id, String sid, String fileName, int size,
			String desc, ItemList streamMethods) {
		String xml = "<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to) + "' type='set'>"
				+ "<si xmlns='http://jabber.org/protocol/si' id='" + StringUtil.escapeXml(sid)
				+ "' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
				+ "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='"
				+ StringUtil.escapeXml(fileName) + "' size='" + size + "'>";
		if (desc.length() > 0) {
			xml = xml + "<desc>" + StringUtil.escapeXml(desc) + "</desc>";
		}
		xml = xml + "</file>";

		xml = xml + "<feature xmlns='http://jabber.org/protocol/feature-neg'>"
				+ "<x xmlns='jabber:x:data' type='submit'>"
				+ "<field var='stream-method' type='list-single'>";
		for (int i = 0; i < streamMethods.size(); i++) {
			xml = xml + "<option><value>" + ((String) streamMethods.elementAt(i)) + "</value></option>";
		}
		xml = xml + "</field>" + "</x>" + "</feature>" + "</si>" + "</iq>";

		pendingRequests.putValue(id, new Integer(4));
		return sendRaw(xml);
	}

	/**
	 * Tag 1: a result reports onIbbOpened for this id, and an error reports a file error.
	 */
	public final boolean openIbbStream(String to, String id, String sid, int blockSize) {
		String xml = "<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to)
				+ "' type='set'>" + "<open xmlns='http://jabber.org/protocol/ibb' sid='"
				+ StringUtil.escapeXml(sid) + "' block-size='" + blockSize + "'/>" + "</iq>";

		pendingRequests.putValue(id, new Integer(1));
		return sendRaw(xml);
	}

	/**
	 * Data travels in a message, which gets no reply on success. The id is tagged 2 so that an
	 * error message for it can be reported. data is inserted as given, so it must already be
	 * encoded.
	 */
	public final boolean sendIbbData(String to, String id, String sid, int seq,
			String data) {
		String xml = "<message id='" + StringUtil.escapeXml(id) + "' to='"
				+ StringUtil.escapeXml(to) + "'>"
				+ "<data xmlns='http://jabber.org/protocol/ibb' sid='"
				+ StringUtil.escapeXml(sid) + "' seq='" + seq + "'>" + data
				+ "</data>" + "</message>";
		pendingRequests.putValue(id, new Integer(2));
		return sendRaw(xml);
	}

	/**
	 * Tag 3 reports only errors; a result needs no action.
	 */
	public final boolean closeIbbStream(String to, String id, String sid) {
		String xml = "<iq id='" + StringUtil.escapeXml(id) + "' to='"
				+ StringUtil.escapeXml(to) + "' type='set'>"
				+ "<close xmlns='http://jabber.org/protocol/ibb' sid='"
				+ StringUtil.escapeXml(sid) + "'/>" + "</iq>";
		pendingRequests.putValue(id, new Integer(3));
		return sendRaw(xml);
	}

	/** Legacy code of a stanza error: its code attribute, or else the code of its condition. */
	private static String errorCode(XmlParser error) {
		// When the error has a code attribute, the loop does not run and that code is returned.
		// Otherwise the first listed condition present decides; for example, an item-not-found
		// child gives "404". With neither, the empty code attribute is returned.
		String[] conditions = {"not-authorized", "forbidden", "item-not-found", "not-allowed", "not-acceptable",
				"registration-required", "conflict", "service-unavailable"};
		String[] codes = {"401", "403", "404", "405", "406", "407", "409", "503"};
		for (int i = 0; i < conditions.length && error.getAttribute("code").length() == 0; i++) {
			if (error.getChild(conditions[i]).toString().length() > 0) {
				return codes[i];
			}
		}
		return error.getAttribute("code");
	}

	/**
	 * Maps a numeric error code to a stanza error condition name. Codes without a case, such as 6,
	 * give undefined-condition.
	 */
	private static String errorCondition(int errorCode) {
		switch (errorCode) {
		case 1:
			return "resource-constraint";
		case 2:
			return "service-unavailable";
		case 3:
			return "not-authorized";
		case 4:
			return "bad-request";
		case 5:
			return "internal-server-error";
		case 7:
			return "feature-not-implemented";
		case 8:
			return "not-acceptable";
		case 9:
			return "item-not-found";
		}
		return "undefined-condition";
	}

	/**
	 * Code 4 maps to bad-request in errorCondition.
	 */
	public final boolean sendBadRequest(String to, String id) {
		return sendIqError(to, id, 4);
	}

	public final boolean sendIqError(String to, String id, int errorCode) {
		String errorName = errorCondition(errorCode);
		return sendRaw("<iq to='" + StringUtil.escapeXml(to) + "' id='" + StringUtil.escapeXml(id)
				+ "' type='error'><error type='cancel'>" + "<" + errorName
				+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>" + "</error></iq>");
	}

	public final boolean sendMessageError(String to, String id, int errorCode) {
		String errorName = errorCondition(errorCode);
		return sendRaw("<message to='" + StringUtil.escapeXml(to) + "' id='" + StringUtil.escapeXml(id)
				+ "' type='error'><error type='cancel'>" + "<" + errorName
				+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>" + "</error></message>");
	}

	/**
	 * Tag 18 returns the proxy's streamhost element through onProxyInfo.
	 */
	public final boolean requestProxyInfo(String proxy) {
		String id = "" + nextId();
		String xml = "<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(proxy) + "' type='get'>"
				+ "<query xmlns='http://jabber.org/protocol/bytestreams'/>"
				+ "</iq>";
		pendingRequests.putValue(id, new Integer(18));
		return sendRaw(xml);
	}

	/**
	 * The port and zeroconf attributes are added only when non-empty. Tag 19 reports the
	 * streamhost-used JID the target chose.
	 */
	public final boolean sendStreamHostOffer(String to, String id, String sid, String jid,
			String host, String port, String zeroconf) {
		String xml = "<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to) + "' type='set'>"
				+ "<query xmlns='http://jabber.org/protocol/bytestreams' sid='" + StringUtil.escapeXml(sid)
				+ "' mode='tcp'>" + "<streamhost jid='" + StringUtil.escapeXml(jid) + "' host='"
				+ StringUtil.escapeXml(host) + "' "
				+ (port.length() > 0 ? ("port='" + StringUtil.escapeXml(port) + "'") : "") + " "
				+ (zeroconf.length() > 0 ? ("zeroconf='" + StringUtil.escapeXml(zeroconf) + "'") : "") + " />"
				+ "</query>" + "</iq>";
		pendingRequests.putValue(id, new Integer(19));
		return sendRaw(xml);
	}

	/**
	 * First step of proxy discovery, tagged 20. The items in the result are then queried one by
	 * one in requestItemsInfo.
	 */
	public final boolean requestDiscoItems(String of) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(of) + "' type='get'>"
				+ "<query xmlns='http://jabber.org/protocol/disco#items' />" + "</iq>";
		pendingRequests.putValue(id, new Integer(20));
		return sendRaw(xml);
	}

	// Requests disco#info from every item of the list to find proxies
	private void requestItemsInfo(XmlParser query) {
		// Items without a jid are skipped. Each request gets a fresh id tagged 21, and its write
		// result is not checked.
		XmlParser child = new XmlParser();

		while (query.nextChild(child)) {
			if (child.readName().equals("item")) {
				String jid = child.getAttribute("jid");
				if (jid.length() > 0) {
					String id = "" + nextId();
					String xml = "<iq id='" + id + "' to='"
							+ StringUtil.escapeXml(jid) + "' type='get'>"
							+ "<query xmlns='http://jabber.org/protocol/disco#info' />"
							+ "</iq>";

					pendingRequests.putValue(id, new Integer(21));
					sendRaw(xml);
				}
			}
		}
	}

	/**
	 * Stops at the first identity with category proxy and type bytestreams, so setProxy is called
	 * at most once per disco#info reply.
	 */
	private void checkProxyIdentity(String proxy, XmlParser query) {
		XmlParser child = new XmlParser();

                while (query.nextChild(child)) {
			// If (the service is a proxy)
			if (child.readName().equals("identity")
					&& child.getAttribute("category").equals("proxy")
					&& child.getAttribute("type").equals("bytestreams")) {
				listener.setProxy(proxy);
				break;
			}
		}
	}

	/**
	 * Tag 22 reports onProxyActivated with the proxy's JID and this id when the result arrives.
	 */
	public final boolean activateBytestream(String to, String id, String sid,
			String targetJid) {
		String xml = "<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to) + "' type='set'>"
				+ "<query xmlns='http://jabber.org/protocol/bytestreams' sid='"
				+ StringUtil.escapeXml(sid) + "'>" + "<activate>"
				+ StringUtil.escapeXml(targetJid) + "</activate>" + "</query>"
				+ "</iq>";
		pendingRequests.putValue(id, new Integer(22));
		return sendRaw(xml);
	}

	public final boolean sendStreamHostUsed(String to, String id, String jid) {
		return sendRaw("<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to) + "' type='result'>"
				+ "<query xmlns='http://jabber.org/protocol/bytestreams'>"
				+ "<streamhost-used jid='" + StringUtil.escapeXml(jid) + "'/>"
				+ "</query>" + "</iq>");
	}

	/**
	 * Unlike requestDiscoInfoNode, this uses the caller's id. The id is tagged 23, so the features
	 * return to onFileTargetFeatures under that id.
	 */
	public final boolean requestDiscoInfo(String of, String id) {
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(of) + "' type='get'>"
			+ "<query xmlns='http://jabber.org/protocol/disco#info' />" + "</iq>";
		pendingRequests.putValue(id, new Integer(23));
		return sendRaw(xml);
	}

	/**
	 * Not tracked in pendingRequests; only the write result is returned.
	 */
	public final boolean sendGtalk2voipBody(String to, String body) {
		return sendRaw("<iq id='" + nextId() + "' type='set' to='" + StringUtil.escapeXml(to) + "'>"
				+ "<gtalk2voip xmlns:ses='http://www.gtalk2voip.com/session'>"
				+ "<body>" + StringUtil.escapeXml(body) + "</body>" + "</gtalk2voip>"
				+ "</iq>");
	}

	/**
	 * The node attribute is added only when non-empty. Tags 5 and 6 return parsed items or parsed
	 * info to the listener.
	 */
	public final boolean requestDiscoItemsNode(String of, String node) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(of) + "' type='get'>"
				+ "<query xmlns='http://jabber.org/protocol/disco#items' "
				+ (node.length() > 0 ? ("node='" + StringUtil.escapeXml(node) + "'") : "")
				+ "/></iq>";
		pendingRequests.putValue(id, new Integer(5));
		return sendRaw(xml);
	}

	public final boolean requestDiscoInfoNode(String of, String node) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(of) + "' type='get'>"
				+ "<query xmlns='http://jabber.org/protocol/disco#info' "
				+ (node.length() > 0 ? ("node='" + StringUtil.escapeXml(node) + "'") : "")
				+ "/></iq>";
		pendingRequests.putValue(id, new Integer(6));
		return sendRaw(xml);
	}

	/**
	 * Tags 7 and 8 route the form and the submission result to the registration callbacks. xData
	 * is inserted as given.
	 */
	public final boolean requestRegistration(String of) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(of)
				+ "' type='get'><query xmlns='jabber:iq:register'/></iq>";
		pendingRequests.putValue(id, new Integer(7));
		return sendRaw(xml);
	}

	public final boolean submitRegistration(String of, String xData) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(of)
				+ "' type='set'><query xmlns='jabber:iq:register'>" + xData
				+ "</query></iq>";
		pendingRequests.putValue(id, new Integer(8));
		return sendRaw(xml);
	}

	/**
	 * sessionid and action are added only when non-empty, so the first step of a command omits
	 * both. data is inserted as given, and tag 9 returns the command element.
	 */
	public final boolean sendCommand(String to, String node, String action, String sid, String data) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(to)
				+ "' type='set'><command xmlns='http://jabber.org/protocol/commands' node='"
				+ StringUtil.escapeXml(node) + "'"
				+ (sid.length() > 0 ? (" sessionid='" + StringUtil.escapeXml(sid) + "'") : "")
				+ (action.length() > 0 ? (" action='" + StringUtil.escapeXml(action) + "'") : "")
				+ ">" + data + "</command></iq>";
		pendingRequests.putValue(id, new Integer(9));
		return sendRaw(xml);
	}

	/**
	 * Tags 10 and 11 return the search form and the search results to the search callbacks.
	 */
	public final boolean requestSearchForm(String of) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(of)
				+ "' type='get'><query xmlns='jabber:iq:search'/></iq>";
		pendingRequests.putValue(id, new Integer(10));
		return sendRaw(xml);
	}

	public final boolean submitSearch(String of, String xData) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(of)
				+ "' type='set'><query xmlns='jabber:iq:search'>" + xData
				+ "</query></iq>";
		pendingRequests.putValue(id, new Integer(11));
		return sendRaw(xml);
	}

	/**
	 * Answers the request that dispatchStanza reported through onVersionRequest, echoing its
	 * sender and id.
	 */
	public final boolean sendVersionResult(String to, String id, String softwareName, String softwareVersion, String softwareOs) {
		return sendRaw("<iq type='result' to='" + StringUtil.escapeXml(to) + "' id='" + StringUtil.escapeXml(id)
				+ "'><query xmlns='jabber:iq:version'><name>" + StringUtil.escapeXml(softwareName)
				+ "</name>" + "<version>" + StringUtil.escapeXml(softwareVersion) + "</version>" + "<os>"
				+ StringUtil.escapeXml(softwareOs) + "</os>" + "</query></iq>");
	}

	/**
	 * Tag 24: a result yields the name, version and os texts of the queried entity.
	 */
	public final boolean requestVersion(String to) {
		String id = "" + nextId();
		String xml = "<iq id='" + id + "' to='" + StringUtil.escapeXml(to)
				+ "' type='get'><query xmlns='jabber:iq:version'/></iq>";
		pendingRequests.putValue(id, new Integer(24));
		return sendRaw(xml);
	}

	/**
	 * Answers pings with an empty result that echoes the request's id.
	 */
	private boolean sendEmptyResult(String to, String id) {
		return sendRaw("<iq id='" + StringUtil.escapeXml(id) + "' to='" + StringUtil.escapeXml(to) + "' type='result'/>");
	}

	/**
	 * Redirects a call session to a target built from user plus a fixed resource on the transport
	 * domain.
	 */
	public final boolean sendRedirect(String sid,String jid,String user){
                return sendRaw("<iq to='"+StringUtil.escapeXml(jid)+"' type='set' id='"+nextId()+"' ><session type='redirect' id='"+StringUtil.escapeXml(sid)+"' initiator='"+StringUtil.escapeXml(jid)+"' xmlns='http://www.google.com/session'><target name='"+StringUtil.escapeXml(user)+"@gtalk2voip.com/GTalk2VoIP' /></session></iq>");

        }
}
