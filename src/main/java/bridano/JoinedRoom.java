package bridano;

// a joined room
final class JoinedRoom {
  public String nick = "";
  /**
   * occupants and contact are created with the object, so neither starts null.
   */
  public KeyValueStore occupants = new KeyValueStore();
  public int role;
  public int joinedAt;
  public int affiliation;
  public String subject = "";
  public Contact contact = new Contact();

  /**
   * Only the occupants are cleared; the other fields keep their values.
   */
  public void clear() {
    occupants.clearAll();
  }
}
