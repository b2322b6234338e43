package bridano;

// contact records
final class ContactRecord {
  public String name = "";
  public KeyValueStore details = new KeyValueStore();
  public int type;
  public int index;
  public int flags;
  public String note = "";
  public GroupKey info = new GroupKey();

  /**
   * Only the details are cleared; the other fields keep their values.
   */
  public void reset() {
    details.clearAll();
  }
}
