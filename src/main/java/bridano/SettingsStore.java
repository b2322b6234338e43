/*
 * Keeps the application's settings in static fields and persists them in the record store named
 * "settings". saveSettings writes every field, the room bookmarks and the disco servers as one
 * XML-like string of escaped attributes. It then encodes the string and keeps it as the only
 * record in the store. loadSettings reads the first record back, parses it with XmlParser and sets
 * the fields. Both hold saveLock while the store is open, so a save and a load never touch the
 * store at the same time.
 */
package bridano;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class SettingsStore extends Config
{
  /**
   * Shared by saveSettings and loadSettings, so store access is serialized.
   */
  private static Object saveLock = new Object();

  public static String account = "Jabber";

  public static String username = "";

  public static String password = "";

  public static String phone = "";

  public static String encryption = "no_encryption";

  public static boolean compression = false;

  public static String host = "";

  public static String port = "";

  public static int pingInterval = 180000;

  public static boolean pingReconnect = true;

  public static boolean showOffline = false;

  public static boolean sortStatus = true;

  public static int notifyVolume = 0;

  public static boolean notifyVibrate = true;

  public static int defaultFontSize = 8;

  public static boolean firstRun = true;

  public static int lastUpdate = 0;

  public static String language = "en";

  public static String defaultDir = "";

  public static int lastStatus = 1;

  public static String lastStatusText = "";

  public static int lastStatusPriority = 100;

  /**
   * Room bookmarks keyed by room@server, as rebuilt in loadSettings.
   */
  public static KeyValueStore rooms = new KeyValueStore();

  /**
   * Only the keys matter; each server is stored with an empty value.
   */
  public static KeyValueStore discoServers = new KeyValueStore();

  public static String uniqId = "";

  public static String lastPhoneNumber = "+";

  public static void saveSettings()
  {
    StringBuffer sb = new StringBuffer();

    // Booleans are written as yes or no, and strings go through escapeXml so quotes and markup in
    // values cannot break the attribute syntax.
    sb.append("<settings ");
    sb.append(" account='" + StringUtil.escapeXml(account) + "'");

    sb.append(" username='" + StringUtil.escapeXml(username) + "'");

    sb.append(" password='" + StringUtil.escapeXml(password) + "'");

    sb.append(" phone='" + StringUtil.escapeXml(phone) + "'");

    sb.append(" encryption='" + StringUtil.escapeXml(encryption) + "'");

    sb.append(" compression='" + (compression ? "yes" : "no") + "'");

    sb.append(" host='" + StringUtil.escapeXml(host) + "'");

    sb.append(" port='" + StringUtil.escapeXml(port) + "'");

    sb.append(" pingInterval='" + pingInterval + "'");

    sb.append(" pingReconnect='" + (pingReconnect ? "yes" : "no") + "'");

    // The attribute names here, such as show_offline and last_update, must match the names
    // loadSettings reads, whatever the field is called.
    sb.append(" show_offline='" + (showOffline ? "yes" : "no") + "'");

    sb.append(" sortStatus='" + (sortStatus ? "yes" : "no") + "'");

    sb.append(" notifyVolume='" + notifyVolume + "'");

    sb.append(" notifyVibrate='" + (notifyVibrate ? "yes" : "no") + "'");

    sb.append(" defaultFontSize='" + defaultFontSize + "'");

    sb.append(" firstRun='" + (firstRun ? "yes" : "no") + "'");

    sb.append(" last_update='" + lastUpdate + "'");

    sb.append(" language='" + StringUtil.escapeXml(language) + "'");

    sb.append(" defaultDir='" + StringUtil.escapeXml(defaultDir) + "'");

    sb.append(" lastStatus='" + lastStatus + "'");

    sb.append(" lastStatusText='" + StringUtil.escapeXml(lastStatusText) + "'");

    sb.append(" lastStatusPriority='" + lastStatusPriority + "'");

    sb.append(" uniqId='" + StringUtil.escapeXml(uniqId) + "'");

    sb.append(" lastPhoneNumber='" + StringUtil.escapeXml(lastPhoneNumber) + "'");

    sb.append(" version='" + StringUtil.escapeXml("5.70.02") + "'");

    sb.append(" >");

    sb.append("<rooms>");
    // Each room's own fields are written; the map key is rebuilt on load.
    ItemList items = rooms.valuesVector();
    for (int i = 0; i < items.size(); i++)
    {
      RoomBookmark room = (RoomBookmark)items.elementAt(i);

      sb.append("<item room='" + StringUtil.escapeXml(room.room) + "'");

      sb.append(" host='" + StringUtil.escapeXml(room.server) + "'");

      sb.append(" nick='" + StringUtil.escapeXml(room.nick) + "'");

      sb.append(" password='" + StringUtil.escapeXml(room.password) + "' ");

      sb.append(" showJoinedAndLeft='" + (room.showPresence ? "yes" : "no") + "' ");

      sb.append("/>");
    }
    sb.append("</rooms>");

    sb.append("<disco-servers>");
    items = discoServers.keysVector();
    for (int i = 0; i < items.size(); i++)
    {
      String server = (String)items.elementAt(i);

      // Only the host is written, since the values are always empty.
      sb.append("<item host='" + StringUtil.escapeXml(server) + "'/>");
    }
    sb.append("</disco-servers>");

    sb.append("</settings>");

    // The whole document is encoded before storage, so loadSettings has to decode it with the same
    // Utf8Codec routine.
    byte[] data = Utf8Codec.encodeUtf8(sb.toString());
    synchronized (saveLock)
    {
      RecordStore store = null;
      try
      {
        store = RecordStore.openRecordStore("settings", true);

        // The new record is added before the old ones are deleted, so if adding fails the previous
        // settings stay in the store.
        int newRecordId = store.addRecord(data, 0, data.length);

        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

        // only the record just written is kept
        int recordId = 0;
        while (enumeration.hasNextElement())
        {
          if ((recordId = enumeration.nextRecordId()) == newRecordId)
            continue;
          store.deleteRecord(recordId);
        }

        store.closeRecordStore();
      }
      catch (Throwable e)
      {
        // Failures are swallowed, so a failed save leaves the in-memory values as they are,
        // without any error reaching the caller.
        try { store.closeRecordStore(); } catch (Throwable ignored) { }
      }
    }
  }

  public static void loadSettings()
  {
    byte[] data = null;
    synchronized (saveLock)
    {
      RecordStore store = null;
      try
      {
        store = RecordStore.openRecordStore("settings", true);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        // Only the first record is read; saveSettings keeps a single record, so this is the latest
        // save.
        if (enumeration.numRecords() > 0)
          data = enumeration.nextRecord();
        store.closeRecordStore();
      }
      catch (Throwable e)
      {
        try { store.closeRecordStore(); } catch (Throwable ignored) { }
      }
    }
    // With no stored record or a failed read, every field keeps its default.
    if (data == null)
      return;
    char[] chars = Utf8Codec.decodeUtf8(data).toCharArray();

    XmlParser settings = new XmlParser(chars, 0, chars.length);

    // These fields are set without a length check, so they take whatever getAttribute returns even
    // when the attribute is missing; the guarded fields below keep their defaults instead.
    account = settings.getAttribute("account");

    username = settings.getAttribute("username");

    password = settings.getAttribute("password");

    phone = settings.getAttribute("phone");

    if (settings.getAttribute("encryption").length() > 0)
      encryption = settings.getAttribute("encryption");

    if (settings.getAttribute("compression").length() > 0)
      compression = settings.getAttribute("compression").equals("yes");

    host = settings.getAttribute("host");

    port = settings.getAttribute("port");

    if (settings.getAttribute("pingReconnect").length() > 0)
      pingReconnect = settings.getAttribute("pingReconnect").equals("yes");
    if (settings.getAttribute("pingInterval").length() > 0)
    {
      // the stored value is replaced by a fixed interval
      pingInterval = Platform.parseIntSafe(settings.getAttribute("pingInterval"));
      pingInterval = 60000;
    }
    if (settings.getAttribute("show_offline").length() > 0)
      showOffline = settings.getAttribute("show_offline").equals("yes");

    if (settings.getAttribute("sortStatus").length() > 0)
      sortStatus = settings.getAttribute("sortStatus").equals("yes");

    if (settings.getAttribute("notifyVibrate").length() > 0)
      notifyVibrate = settings.getAttribute("notifyVibrate").equals("yes");

    if (settings.getAttribute("notifyVolume").length() > 0)
      notifyVolume = Platform.parseIntSafe(settings.getAttribute("notifyVolume"));

    if (settings.getAttribute("defaultFontSize").length() > 0)
    {
      defaultFontSize = Platform.parseIntSafe(settings.getAttribute("defaultFontSize"));
    }

    // The version attribute is read but not used.
    settings.getAttribute("version");

    if (settings.getAttribute("firstRun").length() > 0)
      firstRun = settings.getAttribute("firstRun").equals("yes");

    lastUpdate = Platform.parseIntSafe(settings.getAttribute("last_update"));

    if (settings.getAttribute("language").length() > 0)
      language = settings.getAttribute("language");

    if (settings.getAttribute("defaultDir").length() > 0)
      defaultDir = settings.getAttribute("defaultDir");

    if (settings.getAttribute("lastStatus").length() > 0)
      lastStatus = Platform.parseIntSafe(settings.getAttribute("lastStatus"));

    lastStatusText = settings.getAttribute("lastStatusText");

    if (settings.getAttribute("lastStatusPriority").length() > 0)
      lastStatusPriority = Platform.parseIntSafe(settings.getAttribute("lastStatusPriority"));

    uniqId = settings.getAttribute("uniqId");

    lastPhoneNumber = settings.getAttribute("lastPhoneNumber");

    // Cleared first, so the bookmarks hold only what was stored.
    rooms.clearAll();
    XmlParser roomsNode;
    // An empty child string means the element is missing, and the bookmarks stay empty.
    if ((roomsNode = settings.getChild("rooms")).toString().length() > 0)
    {
      XmlParser item = new XmlParser();
      while (roomsNode.nextChild(item))
      {
        RoomBookmark room = new RoomBookmark();

        room.room = item.getAttribute("room");

        room.server = item.getAttribute("host");

        room.nick = item.getAttribute("nick");

        room.password = item.getAttribute("password");

        if (item.getAttribute("showJoinedAndLeft").length() > 0)
          room.showPresence = item.getAttribute("showJoinedAndLeft").equals("yes");
        String key;
        // The key joins room and server with "@": room "a" on server "b" gives "a@b", so a second
        // item with the same pair replaces the first.
        if ((key = room.room + "@" + room.server).length() > 0)
          rooms.putValue(key, room);
      }
    }
    discoServers.clearAll();
    XmlParser serversNode;
    // Servers with an empty host attribute are skipped.
    if ((serversNode = settings.getChild("disco-servers")).toString().length() > 0)
    {
      XmlParser item = new XmlParser();
      while (serversNode.nextChild(item))
      {
        String server;
        if ((server = item.getAttribute("host")).length() > 0)
          discoServers.putValue(server, "");
      }
    }
  }
}
