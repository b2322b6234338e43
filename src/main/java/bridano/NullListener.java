package bridano;

/**
 * Implements Actions with every method empty, for use where a listener is required but calls
 * should have no effect.
 */
final class NullListener implements Actions {
    public final void refresh() {
    }

    public final void showMenu() {
    }

    public final void goBack() {
    }

    public final void goHome() {
    }

    /**
     * Each item, path and text argument is accepted and ignored, including null.
     */
    public final void openItem(XmlParser item) {
    }

    public final void openPath(String path) {
    }

    public final void selectItem(XmlParser item) {
    }

    public final void playMedia(String stream, String title) {
    }

    public final void deleteEntry(String path) {
    }

    public final void showError(String error) {
    }

    public final void sendMessage(String recipients, String subject, String text, String attachments) {
    }

    public final void sendText(String recipients, String attachments, String text) {
    }

    public final void setVolume(int percentage) {
    }

    public final void copyItem(XmlParser item) {
    }

    public final void editItem(String path, XmlParser xml) {
    }

    public final void downloadItem(String path, XmlParser xml) {
    }

    public final void addItem(String path, XmlParser xml) {
    }

    public final void moveItem(String path, XmlParser xml) {
    }

    public final void cutItem(String path, XmlParser xml) {
    }

    public final void addItemTo(String source, String target, XmlParser xml) {
    }

    public final void moveItemTo(String source, String target, XmlParser xml) {
    }

    public final void insertItem(String source, String target, XmlParser xml, boolean start) {
    }

    public final void copyItemTo(String source, String target, XmlParser xml) {
    }

    public final void downloadItemTo(String source, String target, XmlParser xml) {
    }

    public final void loadTrack(String path) {
    }

    public final void renameItem(String text, XmlParser xml) {
    }

    public final void removeItem(XmlParser xml) {
    }

    public final void searchFor(String path) {
    }

    public final void setTitle(String icon, String title) {
    }

    public final void setSubtitle(String icon, String title) {
    }

    public final void updateItem(String icon, String title, XmlParser xml) {
    }

    public final void expandItem(XmlParser xml) {
    }

    public final void shareText(String text) {
    }

    public final void notifyUser(String title, String text, String expanded) {
    }

    public final void listChildren(String path, ItemList displayables) {
    }

    public final void previewItem(String path, XmlParser xml) {
    }

    public final void bindList(ItemList array, KeyValueStore arguments) {
    }

    public final void tagItem(String items, XmlParser xml) {
    }

    public final void likeItem(String items, XmlParser xml) {
    }

    public final void flagItem(String items, XmlParser xml) {
    }

    public final void pinItem(String items, XmlParser xml) {
    }

    public final void hideItem(String items, XmlParser xml) {
    }

    public final void unhideItem(String items, XmlParser xml) {
    }

    public final void lockItem(String items, XmlParser xml) {
    }

    public final void unlockItem(String items, XmlParser xml) {
    }

    public final void exportItem(String items, XmlParser xml) {
    }

    public final void importItem(String items, XmlParser xml) {
    }

    public final void renameTo(String path, String title) {
    }

    public final void sortItem(String items, XmlParser xml) {
    }

    public final void clearQueue() {
    }

    public final void setCover(String icon, String title) {
    }

    public final void reload() {
    }

    public final void removeTag(String title) {
    }

    public final void stopPlayback() {
    }

    public final void showDialog(String title, String text, String icon, String command) {
    }

    public final void scrollTo(String items, XmlParser xml) {
    }

    public final void reset() {
    }

    public final void repeatItem(String items, XmlParser xml) {
    }

    public final void favoriteItem(XmlParser xml) {
    }

    public final void onUpdate() {
    }
}
