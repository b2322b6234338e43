package bridano;

/**
 * Screen show in response to a service discovery.
 * Actions to do with services found and browsable
 * items.
 */
final class DiscoveryScreen extends OptionList {
    /**
     * Items we found are hold here.
     **/
    private ItemList discoItems = new ItemList();
    /**
     * Result sent to the listener on abort.
     **/
    private int parentId;
    /**
     * The title of the list.
     **/
    private String title;
    /**
     * Set if several items have the same label; then all labels
     * show the jid too.
     **/
    private boolean hasDuplicateNames = false;

    public DiscoveryScreen(
        final DisplayManager navigator, final ResultListener eventProcessor,
        final int nextAbort, final int parentId, final String headerText,
        final ItemList items, final ItemList identities,
        final KeyValueStore feats, final String title) {

        // Set up the list properties
        super(navigator);
        this.title = title;
        setListener(eventProcessor, nextAbort);
        setHeader(headerText);
        this.parentId = parentId;
        this.discoItems = items;

        DiscoIdentity identity;

        // Actions are added before the items, so item entries can be told from actions by their
        // numeric names.
        int i = 0;
        // Offer actions for the advertised features and identities
        if (feats.containsKey("jabber:iq:register")) {
            addItem(new MenuEntry(
                "register", Localizer.get(191),
                IconSet.getIcon(27)));
        }
        if (feats.containsKey("http://jabber.org/protocol/commands")) {
            // Identities are searched from last to first and at most one execute and one join
            // action is added.
            for (i = identities.size() - 1; i >= 0; i--) {
                identity = (DiscoIdentity)identities.elementAt(i);
                if (identity.category.equals("automation") &&
                    identity.type.equals("command-node")) {
                    addItem(new MenuEntry(
                        "execute", Localizer.get(193),
                        IconSet.getIcon(27)));
                    break;
                }
            }
        }
        for (i = identities.size() - 1; i >= 0; i--) {
            identity = (DiscoIdentity)identities.elementAt(i);
            if (identity.category.equals("conference") &&
                identity.type.equals("text")) {
                addItem(new MenuEntry(
                    "join", Localizer.get(195),
                    IconSet.getIcon(27)));
                break;
            }
        }
        if (feats.containsKey("jabber:iq:search")) {
            addItem(new MenuEntry(
                "search", Localizer.get(194),
                IconSet.getIcon(27)));
        }

        // Check if we find multiple items with the same name
        KeyValueStore labels = new KeyValueStore();
        DiscoItem item;
        String label;
        // Labels are collected to find a duplicate; one duplicate makes every label show its jid
        // too.
        for (i = 0; i < items.size(); i++) {
            item = (DiscoItem)items.elementAt(i);
            label = formatLabel(item.jid, item.name, false);
            if (labels.containsKey(label)) {
                hasDuplicateNames = true;
                break;
            }
            labels.putValue(label, "");
        }

        // Add an item for each discoverable entry
        for (i = 0; i < items.size(); i++) {
            item = (DiscoItem)items.elementAt(i);
            // Item entries are named by their index into items, which selectedEntry parses back.
            addItem(new MenuEntry(
                "" + i,
                formatLabel(item.jid, item.name, hasDuplicateNames),
                IconSet.getIcon(27)));
        }
        // Select first item
        selectItem(0);
    }

    /**
     * Gets the disco item of the selected entry, or null if the
     * selected entry is not an item.
     */
    private DiscoItem selectedEntry() {
        // Item entries are named by their index
        int index = -1;
        int number;
        String name = getSelectedName();
        // The parse seems to give 0 on failure, so a 0 result only counts when the label really is
        // "0"; action names therefore give null.
        if (((number = Platform.parseIntSafe(name)) != 0) ||
            ((number == 0) && name.equals("0"))) {
            index = number;
            if ((index >= 0) && (index < discoItems.size())) {
                return (DiscoItem)discoItems.elementAt(index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public final String selectedJid() {
        DiscoItem item;
        if ((item = selectedEntry()) != null) return item.jid;
        return "";
    }

    public final String selectedDisplayName() {
        DiscoItem item;
        if ((item = selectedEntry()) != null)
            return formatLabel(item.jid, item.name, hasDuplicateNames);
        return "";
    }

    public final String selectedNode() {
        DiscoItem item;
        if ((item = selectedEntry()) != null) return item.node;
        return "";
    }

    public final void onResult(final int result) {
        // Result 224 is passed on as parentId instead of being handled by the base list.
        if (result == 224) {
            listener.onResult(parentId);
        } else {
            super.onResult(result);
        }
    }

    public final String getTitle() {
        return title;
    }

    private static String formatLabel(final String jid, final String name,
                                      final boolean shouldShowJid) {
        String s  = jid;
        // A name wins over the jid; with no name the jid alone is shown. For name "Chat" and jid
        // "chat.host" with duplicates the label is "Chat (chat.host)".
        if (name.length() > 0) {
            s = name + (shouldShowJid ? " (" + jid + ")" : "");
        }
        return s;
    }
}
