package bridano;

/**
 * A contact, room or room occupant. Compared by identity (ChatScreen keys its chats by it).
 */
final class Contact {
  /**
   * The strings start empty rather than null, and the numbers at 0.
   */
  public String jid = "";
  public String fullJid = "";
  public String realJid = "";
  public String name = "";
  public String statusText = "";
  public String group = "";
  public int transport;
  public int status;
  public int priority;
  public int affiliation;
  public int role;
  public int subscription;
  public boolean voice;
  public boolean authRequested;
  public boolean unread;
  /**
   * Unlike the strings, resources starts null.
   */
  public KeyValueStore resources;
}
