package bridano;

/**
 * Implements Actions with every method empty, for use where a listener is required but calls
 * should have no effect.
 */
final class NullListener implements Actions {
    public final void onAuthFailed() {
    }

    public final void onConnecting() {
    }

    public final void onAuthenticated() {
    }

    public final void onOnline() {
    }

    /**
     * Each item, path and text argument is accepted and ignored, including null.
     */
    public final void onRoster(XmlParser item) {
    }

    public final void onSubscriptionRequest(String path) {
    }

    public final void onPresence(XmlParser item) {
    }

    public final void onMessage(String stream, String title) {
    }

    public final void onComposing(String path) {
    }

    public final void onPaused(String error) {
    }

    public final void onRoomMessage(String recipients, String subject, String text, String attachments) {
    }

    public final void onMessageError(String recipients, String attachments, String text) {
    }

    public final void onConnectionLost(int percentage) {
    }

    public final void onRoomPresence(XmlParser item) {
    }

    public final void onAffiliationList(String path, XmlParser xml) {
    }

    public final void onRoomConfig(String path, XmlParser xml) {
    }

    public final void onVCard(String path, XmlParser xml) {
    }

    public final void onVCardError(String path, XmlParser xml) {
    }

    public final void onError(String path, XmlParser xml) {
    }

    public final void onFileOffer(String source, String target, XmlParser xml) {
    }

    public final void onIbbOpen(String source, String target, XmlParser xml) {
    }

    public final void onIbbData(String source, String target, XmlParser xml, boolean start) {
    }

    public final void onIbbClose(String source, String target, XmlParser xml) {
    }

    public final void onFileOfferAccepted(String source, String target, XmlParser xml) {
    }

    public final void onIbbOpened(String path) {
    }

    public final void onFileOfferError(String text, XmlParser xml) {
    }

    public final void onProxyInfo(XmlParser xml) {
    }

    public final void setProxy(String path) {
    }

    public final void onStreamhostNotify(String icon, String title) {
    }

    public final void onProxyActivated(String icon, String title) {
    }

    public final void onBytestreamInitiate(String icon, String title, XmlParser xml) {
    }

    public final void onCallSession(XmlParser xml) {
    }

    public final void onCallbackMessage(String text) {
    }

    public final void onChatError(String title, String text, String expanded) {
    }

    public final void onDiscoItems(String path, ItemList displayables) {
    }

    public final void onDiscoError(String path, XmlParser xml) {
    }

    public final void onDiscoInfo(ItemList array, KeyValueStore arguments) {
    }

    public final void onDiscoInfoError(String items, XmlParser xml) {
    }

    public final void onRegistrationForm(String items, XmlParser xml) {
    }

    public final void onRegistrationFormError(String items, XmlParser xml) {
    }

    public final void onRegistrationError(String items, XmlParser xml) {
    }

    public final void onCommandResult(String items, XmlParser xml) {
    }

    public final void onCommandError(String items, XmlParser xml) {
    }

    public final void onSearchForm(String items, XmlParser xml) {
    }

    public final void onSearchFormError(String items, XmlParser xml) {
    }

    public final void onSearchResult(String items, XmlParser xml) {
    }

    public final void onSearchError(String items, XmlParser xml) {
    }

    public final void onDiscoInfoRequest(String path, String title) {
    }

    public final void onFileTargetFeatures(String items, XmlParser xml) {
    }

    public final void onRegistered() {
    }

    public final void onVersionRequest(String icon, String title) {
    }

    public final void onLoggedOut() {
    }

    public final void onCaptcha(String title) {
    }

    public final void onConnectAttempt() {
    }

    public final void onVersion(String title, String text, String icon, String command) {
    }

    public final void onVersionError(String items, XmlParser xml) {
    }

    public final void onAccountCreated() {
    }

    public final void onRegistrationRequired(String items, XmlParser xml) {
    }

    public final void onStreamError(XmlParser xml) {
    }

    public final void onStatusChanged() {
    }
}
