/*
 * A form item that draws a title label, a box showing the current choice with a drop-down icon at
 * its right, and a small footer line below. Choices are MenuEntry objects kept in options, each
 * with a name and a label: selectByName and getSelectedValue work on names, while selectByValue
 * and indexOfValue work on labels. A release inside the box, or key 8 or -13, fires action 1 if
 * one is mapped and otherwise builds an OptionList picker and shows it. The picker reports back
 * through onResult with id 215, which copies its items and selected index into this field and
 * fires action 12.
 */
package bridano;

class SelectField extends FormItem implements ResultListener {
    protected StyledText labelField;
    protected StyledText inputField;
    
    protected int frameColor;
    protected int highlightColor;
    protected int idleColor;
    protected int textColor;
    protected int boxColor;
    
    protected TextFont style;
    protected TextFont focusStyle;
    
    protected SafeImage icon; 
    protected int offset;     
    
    protected String selectedText;  
    protected int selectedIndex;    
    
    protected ItemList options = new ItemList();  
    
    /**
     * The picker is static, so it is shared by every SelectField. onResult reads it, so it must
     * still hold the picker this field showed when result 215 arrives. Each constructor resets it
     * to null.
     */
    protected static OptionList pickerScreen = null;  
    
    public SelectField (GameScreen container, String title) {
        super(container);
        frameColor = 2250171;
        highlightColor = 14080485;
        pickerScreen = null;
        // -1 means nothing is chosen: getSelectedValue then returns "", and createPicker passes -1
        // to the picker.
        selectedIndex = -1;
        style = container.getFont();
        focusStyle = container.getBoldFont();
        idleColor = container.getBorderColor();
        textColor = container.getTextColor();
        boxColor = container.getBackgroundColor();
        labelField = new StyledText(container, title, focusStyle);
        selectedText = "";
        icon = IconSet.getIcon(24);
        // The footer keeps the face and style of the body font but uses size 8.
        inputField = new StyledText(container, "", new TextFont(style.getFace(), style.getStyle(), 8));
        // setSize is called here because it also computes offset from the font height and sizes
        // both text fields.
        this.setSize(itemWidth, itemHeight);
    }
    
    public final void setStyle(TextFont theStyle) {
        style = theStyle;
        // The label font is rebuilt with style value 1 at the new size, and setSize is rerun
        // because offset depends on the font height.
        focusStyle = new TextFont(style.getFace(), 1, style.getSize());
        labelField.setFont(focusStyle);
        this.setSize(itemWidth, itemHeight);
    }
    
    public final String getSelectedText() {
        return selectedText;
    }
    
    public final String getSelectedValue() {
        if (selectedIndex >= 0 && selectedIndex < options.size()) {
            return ((MenuEntry)options.elementAt(selectedIndex)).name;
        }
        return "";
    }
    
    public final void selectByValue(String text) {
        // The shown text is set even when no option label matches; the index is then -1, so
        // getSelectedValue returns "" while this text stays visible.
        selectedText = text;
        selectedIndex = this.indexOfValue(text);
        this.getContainer().refresh();
    }
    
    public final void selectByName(String name) {
        selectedIndex = this.indexOfName(name);
        // An unknown name sets the index to -1 but leaves the previous selectedText on screen.
        if (selectedIndex >= 0) {
            selectedText = ((MenuEntry)options.elementAt(selectedIndex)).label;
        }
        this.getContainer().refresh();
    }
    
    public final void drawItem(Graphics2 g, boolean selected) {
        int labelHeight = 0;  
        int boxSize = 0;  
        int savedX = 0;  
        int savedY = 0;  
        if (selected) {
            Drawing.fillGradient(g, 0, 0, itemWidth, this.getHeight(), highlightColor, 60);
        }
        labelField.drawItem(g, false);
        labelHeight = labelField.getHeight();
        // The box height is the larger of the font height and the icon height, with 0 used for a
        // missing icon. For example, a 14 px font and a 16 px icon give 16.
        boxSize = (style.getHeight() > (icon != null ? icon.getHeight() : 0)) ? style.getHeight() 
            : (icon != null ? icon.getHeight(): 0);
        g.setColor(boxColor);
        g.fillRect(2, labelHeight + 2, itemWidth - 4, boxSize);
        g.setStrokeStyle(0);
        if (selected) {
            g.setColor(frameColor);
            // When selected, the item gets a double frame and a double divider. The divider sits
            // boxSize + 2 px from the right edge, which leaves a square button area for the icon.
            g.drawRect(0, labelHeight, itemWidth - 1, boxSize + 4 - 1);
            g.drawRect(1, labelHeight + 1, itemWidth - 2 - 1, boxSize + 2 - 1);
            g.drawLine(itemWidth - 2 - boxSize, labelHeight + 1, itemWidth - 2 - boxSize, labelHeight + 1 + boxSize + 2 - 1);
            g.drawLine(itemWidth - 2 - boxSize + 1, labelHeight + 1, itemWidth - 2 - boxSize + 1, labelHeight + 1 + boxSize + 2 - 1);
        }
        else {
            g.setColor(idleColor);
            g.drawRect(1, labelHeight + 1, itemWidth - 2 - 1, boxSize + 2 - 1);
            g.drawLine(itemWidth - 2 - boxSize, labelHeight + 1, itemWidth - 2 - boxSize, labelHeight + 1 + boxSize + 2 - 1);
        }
        if (icon != null) {
            // The coordinates are the middle of the square button area at the right end of the
            // box.
            g.drawImage(
                    icon,  
                    itemWidth - (2) - boxSize / 2,  
                    labelHeight + (2) + boxSize / 2,  
                    3
                    );
        }
        savedX = g.getClipX();
        savedY = g.getClipY();
        // The clip set below keeps the text within itemWidth - 6 - boxSize and within the box
        // height, while never growing past the old clip. Its height is what remains of the old
        // clip below the label, floored at 0 and capped at boxSize; for example, an old clip
        // height of 40 with a 12 px label gives 26, capped to a 16 px box.
        int orig_w = g.getClipWidth();
        int orig_h = g.getClipHeight();
        // limit the text to the box left of the drop-down button
        g.setClip(
                savedX > (2) ? savedX : (2), 
                savedY > labelHeight + (2) ? savedY : labelHeight + (2),
                orig_w < itemWidth - 4 - (2) - boxSize ? orig_w : itemWidth - 4 - (2) - boxSize, 
                
                ((orig_h - labelHeight - (2)) > 0 ? (orig_h - labelHeight - (2)) : 0) < boxSize ? 
                    ((orig_h - labelHeight - (2)) > 0 ? (orig_h - labelHeight - (2)) : 0) : boxSize
                );
        g.setColor(textColor);
        g.setFont(style);
        int top = 0;
        if (Settings.smoothFonts) {
            // With smooth fonts, the text is moved down by the leading computed from the font
            // height and baseline.
            top += TextFont.computeLeading(style.getHeight(), style.getBaseline());
        }
        g.drawString(selectedText, 0 + (3), labelHeight + (2) + top, 20);
        // The saved clip is restored, so the footer and later items are not cut to the text box.
        g.setClip(savedX, savedY, orig_w, orig_h);
        savedX = g.getTranslateX();
        savedY = g.getTranslateY();
        // The footer goes below the label and the box, which is the font height plus 4 px of
        // frame.
        g.translate(0, labelField.getHeight() + style.getHeight() + 4);
        inputField.drawItem(g, false);
        // translate is relative, so moving by the saved values minus the current ones returns
        // exactly to the origin the method started with.
        g.translate(savedX - g.getTranslateX(), savedY - g.getTranslateY());
    }
    
    public final int getHeight() {
        // offset, a quarter of the font height set in setSize, adds spacing below the footer. For
        // example, a 16 px font adds 4 px.
        return labelField.getHeight() + style.getHeight() + 4 + offset + inputField.getHeight();
    }
    
    public final void setSize(int w, int h) {
        itemWidth = w;
        itemHeight = h;
        offset = style.getHeight() / 4;
        labelField.setSize(w, h);
        inputField.setSize(w, h);
    }
    
    public final void onPress(int px, int py) {
        // A press outside the item, or on the label, clears the pressed point so that the
        // following release does nothing.
        if (px < 0 || px >= itemWidth
                || py < 0 || py >= this.getHeight()
                || py < labelField.getHeight()) {
            selectedX = -1;
            selectedY = -1;
            return;
        }
        selectedX = px;
        selectedY = py;
        this.fireAction(9);
    }
    
    public final void onRelease(int px, int py) {
        if (px < 0 || px >= itemWidth
                || py < 0 || py >= this.getHeight()
                || py < labelField.getHeight()
                || selectedY < 0) {
            selectedX = -1;
            selectedY = -1;
            return;
        }
        // Action 11 fires before the choice is opened. A mapped action 1 takes the place of the
        // built-in picker.
        this.fireAction(11);
        if (this.getAction(1) != 0) {
            this.fireAction(1);
        }
        else {
            pickerScreen = this.createPicker();
            pickerScreen.show(this.getContainer().getDisplayable());
        }
        // The pressed point is cleared after each handled release, so a second release without a
        // new press is ignored.
        selectedX = -1;
        selectedY = -1;
    }
    
    public final void handleKey(int key) {
        switch (key) {
            // Keys 8 and -13 open the choice in the same way as a release, but without firing
            // action 11.
            case 8:
            case -13:  
                {
                    if (this.getAction(1) != 0) {
                        this.fireAction(1);
                    }
                    else {
                        pickerScreen = this.createPicker();
                        pickerScreen.show(this.getContainer().getDisplayable());
                    }
                    break;
                }
        }
    }
    
    protected OptionList createPicker() {
        OptionList optionList = new OptionList(this.getContainer().getNavigator());
        // The id 215 given here is the one that onResult matches.
        optionList.setListener(this, 215);
        optionList.setHeader(labelField.getText());
        // Walking from the last option to the first while inserting at 0 keeps the original order.
        // For example, [a, b, c] inserts c, then b before it, then a.
        for (int i = options.size() - 1; i >= 0; i--) {
            optionList.insertItem(0, (MenuEntry)options.elementAt(i));
        }
        optionList.selectItem(selectedIndex);
        return optionList;
    }
    
    public void onResult(int screenID) {
        switch (screenID) {
            case 215:
                {
                    // The options are replaced by the picker's items, so whatever the picker holds
                    // at this point becomes the list.
                    options = pickerScreen.getItems();
                    selectedIndex = pickerScreen.getSelectedIndex();
                    // A negative index from the picker leaves the old selectedText shown.
                    if (selectedIndex >= 0) {
                        selectedText = ((MenuEntry)options.elementAt(selectedIndex)).label;
                    }
                    this.fireAction(12);
                    // Showing the container's displayable through the navigator returns the screen
                    // from the picker to the form.
                    this.getContainer().getNavigator().show(this.getContainer().getDisplayable());
                    break;
                }
        }
    }
    
    public final void insertOption(int index, String name, String label) {
        options.insertElementAt(new MenuEntry(name, label), index);
    }
    
    public final void addOption(String name, SafeImage icon) {
        options.addElement(new MenuEntry(name, icon));
    }
    
    public final void addOptionWithIcon(String name, String label, SafeImage icon) {
        options.addElement(new MenuEntry(name, label, icon));
    }
    
    public final void setFooterText(String text) {
        inputField.setText(text);
    }
    
    public final void setFooterColor(int value) {
        inputField.setColor(value);
    }
    
    public final int indexOfValue(String label) {
        // If labels repeat, the first match wins; -1 means no option has this label.
        for (int i = 0; i < options.size(); i++) {
            if (((MenuEntry)options.elementAt(i)).label.equals(label)) {
                return i;
            }
        }
        return -1;
    }
    
    public final int indexOfName(String name) {
        // If names repeat, the first match wins; -1 means no option has this name.
        for (int i = 0; i < options.size(); i++) {
            if (((MenuEntry)options.elementAt(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }
    
    public boolean isActionKey(int key) {
        // Key 23 is accepted as an action key in addition to those the base class accepts.
        if (23 == key) {  
            return true;
        }
        return super.isActionKey(key);
    }
    
    public final void setLabel(String text) {
        // The picker header is copied from this label when the picker is built, so a change here
        // shows in the next picker.
        labelField.setText(text);
        this.getContainer().refresh();
    }
}
