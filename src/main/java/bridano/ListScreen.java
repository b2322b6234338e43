package bridano;

/**
 * A screen showing a list of groups.
 */
final class ListScreen extends ChatCanvas {
    
    /**
     * The GroupList used to draw all elements.
     **/
    public GroupList list;
    
    /**
     * Title of the active screen.
     **/
    private String titleText = "";
    
    public ListScreen(
        DisplayManager midlet, String title, KeyValueStore groups,
        ResultListener processor, int next, int reply) {
        super(midlet);
        setResultListener(processor);
        headerBar.setAlignment(0);
        topBar.setAlignment(0);
        setHeader(Localizer.get(99) + " - " + title, IconSet.getIcon(31));
        titleText = title;
        setSoftKey(next, 23, 1);
        setSoftKey(
            7566134, 1, 2);
        list = new GroupList(
            this, 0, 0, reply);
        // The group list replaces the content panel, so items added through this canvas go into
        // the list.
        content = list;
        
        // Groups of kind 0 are skipped.
        ItemList items = groups.valuesVector();
        for (int i = 0; i < items.size(); i++) {
            GroupKey tmpGroup = (GroupKey)items.elementAt(i);
            // Groups of kind 0 are not listed
            if (tmpGroup.kind != 0)
                list.addGroup(tmpGroup);
        }
    }
    
    public final GroupKey selectedItem() {
        return list.getSelected();
    }
    
    public final String getTitleText() {
        return titleText;
    }
}
