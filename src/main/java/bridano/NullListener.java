/*
 * Implements every Actions callback as an empty method. An event source holding it can report
 * connection, roster, presence, messaging, room, file-transfer, discovery, registration, search
 * and version events with no effect. The class keeps no state, and its methods return nothing and
 * throw nothing. Any number of calls, in any order, leave everything unchanged.
 */
package bridano;

final class NullListener implements Actions {
    /**
     * The lifecycle callbacks here and below take no arguments, and nothing follows from a login
     * failure or success through this listener.
     */
    public final void onAuthFailed() {
    }

    public final void onConnecting() {
    }

    public final void onAuthenticated() {
    }

    public final void onOnline() {
    }

    /**
     * Each argument is accepted and ignored, including null.
     */
    public final void onRoster(XmlParser iq) {
    }

    public final void onSubscriptionRequest(String from) {
    }

    public final void onPresence(XmlParser presence) {
    }

    /**
     * Incoming chat text and its sender are dropped without being stored.
     */
    public final void onMessage(String from, String body) {
    }

    public final void onComposing(String from) {
    }

    public final void onPaused(String from) {
    }

    public final void onRoomMessage(String from, String body, String stamp, String subject) {
    }

    public final void onMessageError(String from, String code, String text) {
    }

    /**
     * The loss code is discarded, so this listener starts no reconnect or notice.
     */
    public final void onConnectionLost(int code) {
    }

    public final void onRoomPresence(XmlParser presence) {
    }

    public final void onAffiliationList(String from, XmlParser list) {
    }

    public final void onRoomConfig(String roomJid, XmlParser form) {
    }

    public final void onVCard(String from, XmlParser vcard) {
    }

    public final void onVCardError(String from, XmlParser error) {
    }

    public final void onError(String from, XmlParser error) {
    }

    /**
     * File-offer and in-band stream callbacks neither accept nor reject anything, and the ids
     * passed in are not recorded.
     */
    public final void onFileOffer(String from, String id, XmlParser offer) {
    }

    public final void onIbbOpen(String from, String id, XmlParser open) {
    }

    public final void onIbbData(String from, String id, XmlParser data, boolean acknowledge) {
    }

    public final void onIbbClose(String from, String id, XmlParser close) {
    }

    public final void onFileOfferAccepted(String from, String id, XmlParser result) {
    }

    public final void onIbbOpened(String id) {
    }

    public final void onFileOfferError(String id, XmlParser error) {
    }

    public final void onProxyInfo(XmlParser streamhost) {
    }

    /**
     * Ignores the proxy JID; no field holds it, so no later call here can use it.
     */
    public final void setProxy(String proxyJid) {
    }

    public final void onStreamhostNotify(String jid, String iqId) {
    }

    public final void onProxyActivated(String jid, String iqId) {
    }

    public final void onBytestreamInitiate(String jid, String iqId, XmlParser query) {
    }

    public final void onCallSession(XmlParser iq) {
    }

    public final void onCallbackMessage(String text) {
    }

    public final void onChatError(String from, String code, String text) {
    }

    public final void onDiscoItems(String jid, ItemList items) {
    }

    public final void onDiscoError(String jid, XmlParser error) {
    }

    public final void onDiscoInfo(ItemList identities, KeyValueStore features) {
    }

    public final void onDiscoInfoError(String jid, XmlParser error) {
    }

    public final void onRegistrationForm(String jid, XmlParser form) {
    }

    public final void onRegistrationFormError(String jid, XmlParser error) {
    }

    public final void onRegistrationError(String jid, XmlParser error) {
    }

    public final void onCommandResult(String jid, XmlParser command) {
    }

    public final void onCommandError(String jid, XmlParser error) {
    }

    public final void onSearchForm(String jid, XmlParser form) {
    }

    public final void onSearchFormError(String jid, XmlParser error) {
    }

    public final void onSearchResult(String jid, XmlParser result) {
    }

    public final void onSearchError(String jid, XmlParser error) {
    }

    /**
     * Requests such as disco info and version queries get no reply from this listener.
     */
    public final void onDiscoInfoRequest(String from, String id) {
    }

    public final void onFileTargetFeatures(String id, XmlParser features) {
    }

    public final void onRegistered() {
    }

    public final void onVersionRequest(String from, String id) {
    }

    public final void onLoggedOut() {
    }

    /**
     * Nothing is done with the captcha token.
     */
    public final void onCaptcha(String token) {
    }

    public final void onConnectAttempt() {
    }

    public final void onVersion(String from, String name, String version, String os) {
    }

    public final void onVersionError(String from, XmlParser error) {
    }

    public final void onAccountCreated() {
    }

    public final void onRegistrationRequired(String jid, XmlParser form) {
    }

    public final void onStreamError(XmlParser error) {
    }

    public final void onStatusChanged() {
    }
}
