package bridano;

/**
 * A plain holder for a room's name, host, nick and password, with every field starting empty.
 */
final class RoomRecord
{
  public String roomName = "";

  public String roomHost = "";

  public String nick = "";

  public String roomPassword = "";

}
