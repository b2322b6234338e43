package bridano;

/** Service discovery item: jid, name and node. */
final class DiscoItem {
    public String jid;
    public String name;
    public String node;

    /**
     * No empty defaults: each field holds what is passed, null included.
     */
    public DiscoItem(String jid, String name, String node) {
        this.jid = jid;
        this.name = name;
        this.node = node;
    }
}
