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
    private ItemList items2 = new ItemList();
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
        final DisplayManager midlet, final ResultListener eventProcessor,
        final int nextAbort, final int parentId, final String headerText,
        final ItemList items, final ItemList identities,
        final KeyValueStore feats, final String title) {

        // Set up the list properties
        super(midlet);
        this.title = title;
        setListener(eventProcessor, nextAbort);
        setHeader(headerText);
        this.parentId = parentId;
        this.items2 = items;

        DiscoIdentity tmpIdentity;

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
                tmpIdentity = (DiscoIdentity)identities.elementAt(i);
                if (tmpIdentity.category.equals("automation") &&
                    tmpIdentity.type.equals("command-node")) {
                    addItem(new MenuEntry(
                        "execute", Localizer.get(193),
                        IconSet.getIcon(27)));
                    break;
                }
            }
        }
        for (i = identities.size() - 1; i >= 0; i--) {
            tmpIdentity = (DiscoIdentity)identities.elementAt(i);
            if (tmpIdentity.category.equals("conference") &&
                tmpIdentity.type.equals("text")) {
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
        KeyValueStore tmpKv = new KeyValueStore();
        DiscoItem tmpItem;
        String tmpText;
        // Labels are collected to find a duplicate; one duplicate makes every label show its jid
        // too.
        for (i = 0; i < items.size(); i++) {
            tmpItem = (DiscoItem)items.elementAt(i);
            tmpText = formatLabel(tmpItem.jid, tmpItem.name, false);
            if (tmpKv.containsKey(tmpText)) {
                hasDuplicateNames = true;
                break;
            }
            tmpKv.putValue(tmpText, "");
        }

        // Add an item for each discoverable entry
        for (i = 0; i < items.size(); i++) {
            tmpItem = (DiscoItem)items.elementAt(i);
            // Item entries are named by their index into items, which selectedEntry parses back.
            addItem(new MenuEntry(
                "" + i,
                formatLabel(tmpItem.jid, tmpItem.name, hasDuplicateNames),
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
        int tmpLabel;
        String tmpLabelString = getSelectedName();
        String tmpString = tmpLabelString;
        // The parse seems to give 0 on failure, so a 0 result only counts when the label really is
        // "0"; action names therefore give null.
        if (((tmpLabel = Platform.parseIntSafe(tmpString)) != 0) ||
            ((tmpLabel == 0) && tmpLabelString.equals("0"))) {
            index = tmpLabel;
            if ((index >= 0) && (index < items2.size())) {
                DiscoItem item = (DiscoItem)items2.elementAt(index);
                return item;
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
