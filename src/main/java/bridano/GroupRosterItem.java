package bridano;

/**
 * Roster row with a second text line.
 */
final class GroupRosterItem extends TitledRow {
    /**
     * Constructor with init.
     *
     * @param screen Owner screen.
     * @param item Contact, group or header item to represent.
     * @param subtitle Optional second line
     */
    public GroupRosterItem(GameScreen screen, Contact item, String subtitle) {
        super(screen, item);
        this.subtitle = subtitle;
    }

    public final boolean isActionKey(int key) {
        // Key 35 is claimed on top of whatever TitledRow reports, which sets this row type apart
        // from plain rows.
        return 35 == key ? true : super.isActionKey(key);
    }
}
