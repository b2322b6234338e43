package bridano;

/**
 * A screen showing a list of groups.
 */
final class ListScreen extends ChatCanvas {
    
    /**
     * The RosterList used to draw all elements.
     **/
    public RosterList list;
    
    /**
     * Title of the active screen.
     **/
    private String titleText = "";
    
    public ListScreen(
        DisplayManager navigator, String title, KeyValueStore occupants,
        ResultListener processor, int next, int reply) {
        super(navigator);
        setListener(processor);
        headerBar.setAlignment(0);
        topBar.setAlignment(0);
        setHeader(Localizer.get(99) + " - " + title, IconSet.getIcon(31));
        titleText = title;
        addCommand(next, 23, 1);
        addCommand(
            7566134, 1, 2);
        list = new RosterList(
            this, 0, 0, reply);
        // The group list replaces the content panel, so items added through this canvas go into
        // the list.
        content = list;
        
        // Groups of status 0 are skipped.
        ItemList items = occupants.valuesVector();
        for (int i = 0; i < items.size(); i++) {
            Contact occupant = (Contact)items.elementAt(i);
            // Groups of status 0 are not listed
            if (occupant.status != 0)
                list.insertSorted(occupant);
        }
    }
    
    public final Contact selectedItem() {
        return list.selectedItem();
    }
    
    public final String getTitleText() {
        return titleText;
    }
}
