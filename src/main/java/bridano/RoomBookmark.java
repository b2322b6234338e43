package bridano;

/**
 * A room bookmark: the room is room@server.
 */
final class RoomBookmark {
  public String room = "";
  public String server = "";
  public String nick = "";
  public String password = "";
  /**
   * Defaults to true, so a new bookmark starts with the presence box checked.
   */
  public boolean showPresence = true;
  public String description = "";
}
