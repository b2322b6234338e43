/*
 * Declares the callbacks an implementer must supply. Each one is a void method, so the caller
 * never learns whether an event was handled. Parameters are either strings already pulled out of a
 * stanza (sender, id, code, text) or an XmlParser handle on the element itself. With an XmlParser,
 * the implementer reads any remaining fields itself.
 */
package bridano;

/**
 * Callback surface through which the XMPP session reports connection state, stanzas and replies to
 * its listener.
 */
interface Actions
{
	/**
	 * Loss is reported as a bare int code, whereas the other failure callbacks pass strings or an
	 * XmlParser.
	 */
	public void onConnectionLost(int code);
	public void onConnectAttempt();
	public void onConnecting();
	public void onAuthenticated();
	public void onOnline();
	public void onAuthFailed();
	public void onLoggedOut();
	public void onCaptcha(String token);
	public void onRegistrationRequired(String jid, XmlParser form);
	public void onStreamError(XmlParser error);
	public void onAccountCreated();
	public void onRoster(XmlParser iq);
	public void onPresence(XmlParser presence);
	public void onRoomPresence(XmlParser presence);
	public void onMessageError(String from, String code, String text);
	public void onSubscriptionRequest(String from);
	public void onChatError(String from, String code, String text);
	public void onFileOfferError(String id, XmlParser error);
	/**
	 * The id lets an implementer match this chunk with the same id seen in onIbbOpen and
	 * onIbbClose. The acknowledge flag is the only boolean passed to any callback here.
	 */
	public void onIbbData(String from, String id, XmlParser data, boolean acknowledge);
	public void onRoomMessage(String from, String body, String stamp, String subject);
	public void onComposing(String from);
	public void onPaused(String from);
	public void onMessage(String from, String body);
	public void onIbbOpened(String id);
	public void onFileOfferAccepted(String from, String id, XmlParser result);
	/**
	 * Several callbacks form pairs of the same shape, one for the result and one ending in Error
	 * for the failure, such as onDiscoItems/onDiscoError and onCommandResult/onCommandError. An
	 * implementer should handle both halves.
	 */
	public void onDiscoError(String jid, XmlParser error);
	public void onDiscoItems(String jid, ItemList items);
	public void onDiscoInfoError(String jid, XmlParser error);
	/**
	 * This is the only discovery callback without a jid, so an implementer that needs the
	 * responding address must keep it from its own request.
	 */
	public void onDiscoInfo(ItemList identities, KeyValueStore features);
	public void onRegistrationFormError(String jid, XmlParser error);
	public void onRegistrationForm(String jid, XmlParser form);
	public void onRegistrationError(String jid, XmlParser error);
	public void onRegistered();
	public void onCommandError(String jid, XmlParser error);
	public void onCommandResult(String jid, XmlParser command);
	public void onSearchFormError(String jid, XmlParser error);
	public void onSearchForm(String jid, XmlParser form);
	public void onSearchError(String jid, XmlParser error);
	public void onSearchResult(String jid, XmlParser result);
	public void onVCardError(String from, XmlParser error);
	public void onVCard(String from, XmlParser vcard);
	public void onError(String from, XmlParser error);
	public void onProxyInfo(XmlParser streamhost);
	/**
	 * These pass the iq id so the implementer can correlate or answer the request that carried it.
	 */
	public void onStreamhostNotify(String jid, String iqId);
	public void onProxyActivated(String jid, String iqId);
	public void onFileTargetFeatures(String id, XmlParser features);
	public void onVersionError(String from, XmlParser error);
	public void onVersion(String from, String name, String version, String os);
	public void onStatusChanged();
	public void onCallSession(XmlParser iq);
	public void onVersionRequest(String from, String id);
	public void onCallbackMessage(String text);
	public void onRoomConfig(String roomJid, XmlParser form);
	public void onAffiliationList(String from, XmlParser list);
	public void onDiscoInfoRequest(String from, String id);
	public void onFileOffer(String from, String id, XmlParser offer);
	public void onIbbOpen(String from, String id, XmlParser open);
	public void onIbbClose(String from, String id, XmlParser close);
	public void onBytestreamInitiate(String jid, String iqId, XmlParser query);
	/**
	 * Unlike every other member, this hands a proxy JID to the implementer rather than reporting
	 * an event.
	 */
	public void setProxy(String proxyJid);
}
