package bridano;

/**
 * Callback surface through which UI items and parsed XML commands request navigation, editing and
 * playback.
 */
interface Actions
{
	public void setVolume (int volume);

	public void showMenu ();
	public void goBack ();

	public void goHome();
	public void refresh();

	public void openItem(XmlParser item);
	public void selectItem(XmlParser item);
	public void openPath(String path);
	public void playMedia(String url, String name);
	public void deleteEntry(String url);
	public void showError(String error);
	public void sendMessage(String number, String text, String query, String action);
	public void sendText(String text, String query, String action);
	public void copyItem(XmlParser item);
	public void editItem(String url, XmlParser item);
	public void downloadItem(String url, XmlParser item);
	public void addItem(String url, XmlParser item);
	public void moveItem(String url, XmlParser item);
	public void cutItem(String url, XmlParser item);
	public void addItemTo(String url, String position, XmlParser item);
	public void moveItemTo(String url, String position, XmlParser item);
	public void insertItem(String xml, String position, XmlParser item, boolean cut);
	public void copyItemTo(String url, String position, XmlParser item);
	public void downloadItemTo(String url, String position, XmlParser item);
	public void loadTrack(String url);
	public void renameItem(String url, XmlParser item);
	public void removeItem(XmlParser item);
	public void searchFor(String query);
	public void setTitle(String title, String url);
	public void setSubtitle(String subtitle, String url);
	public void updateItem(String url, String nextUrl, XmlParser item);
	public void expandItem(XmlParser item);
	public void shareText(String text);
	public void notifyUser(String text, String css, String url);
	public void listChildren(String url, ItemList children);
	public void previewItem(String url, XmlParser item);
	public void bindList(ItemList children, ListAdapter adapter);
	public void tagItem(String value, XmlParser tag);
	public void likeItem(String value, XmlParser tag);
	public void flagItem(String value, XmlParser tag);
	public void pinItem(String value, XmlParser tag);
	public void hideItem(String value, XmlParser tag);
	public void unhideItem(String value, XmlParser tag);
	public void lockItem(String value, XmlParser tag);
	public void unlockItem(String value, XmlParser tag);
	public void exportItem(String value, XmlParser tag);
	public void importItem(String value, XmlParser tag);
	public void renameTo(String value, String key);
	public void sortItem(String value, XmlParser tag);
	public void clearQueue();
	public void setCover(String value, String key);
	public void reload();
	public void removeTag(String value);
	public void stopPlayback();
	public void showDialog(String text, String title, String positive, String negative);
	public void scrollTo(String value, XmlParser tag);
	public void reset();
	public void repeatItem(String value, XmlParser tag);
	public void favoriteItem(XmlParser tag);
	public void resetAll();
}
