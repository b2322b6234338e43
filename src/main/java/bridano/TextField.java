/*
 * Draws a labelled, framed entry box with an optional footer line below it, and keeps the edited
 * value and a caret position. The value changes through three paths: setText and insert from code,
 * keys typed while the item has focus, and a TextInputBox whose OK result copies back the text and
 * the caret. The height is the label height plus the box (rows of font height) plus the footer
 * height; label and footer changes relayout the item and report any height change so the rows
 * below move.
 */
package bridano;

/**
 * Labelled text entry field. The value is edited in a TextInputBox opened by FIRE, enter or a
 * tap; OK stores the text and fires action 12, as does each key typed in place. The constraints
 * are those of lcdui.TextField (0 any, 3 phone number, 4 URL, 5 decimal, 65536 password, shown
 * masked).
 */
class TextField extends FormItem implements ResultListener, StringSource {
    protected StyledText labelField;
    protected StyledText footerField;
    protected String value;
    protected int constraints;
    protected int rows;
    /**
     * Index in value where typed characters go and before which clear deletes; it ranges from 0 to
     * value.length().
     */
    protected int caret;
    protected int gravity;

    protected TextFont style;
    protected int normalColor;
    protected int selectedColor;
    protected int backgroundColor;
    protected int textColor;

    protected TextInputBox editBox;

    public TextField(GameScreen container, String label, String value) {
        this(container, label, value, 0, 1);
    }

    public TextField(GameScreen container, String label, String value, int constraints) {
        this(container, label, value, constraints, 1);
    }

    public TextField(GameScreen container, String label, String value, int constraints, int rows) {
        super(container);
        // A null value becomes empty, and the caret starts after the last character.
        this.value = value == null ? "" : value;
        this.caret = this.value.length();
        this.constraints = constraints;
        this.rows = rows;
        style = container.getFont();
        normalColor = container.getBorderColor();
        selectedColor = 2250171;
        backgroundColor = container.getBackgroundColor();
        textColor = container.getTextColor();
        labelField = new StyledText(container, label, container.getBoldFont());
        footerField = new StyledText(container, "", new TextFont(style.getFace(), style.getStyle(), 8));
        setSize(itemWidth, itemHeight);
    }

    public final String getString() {
        return value;
    }

    public final void setText(String newValue) {
        // newValue must not be null, since its length is read next; the height is not recomputed
        // here.
        value = newValue;
        caret = value.length();
        getContainer().refresh();
    }

    /** The label; forms use it as the name of the value. */
    public final String getHint() {
        return labelField.getText();
    }

    public final void setHint(String label) {
        labelField.setText(label);
        relayout();
    }

    public final void setFooterText(String text) {
        footerField.setText(text);
        relayout();
    }

    public final void setFooterColor(int color) {
        footerField.setColor(color);
    }

    public final void setFont(TextFont font) {
        style = font;
        relayout();
    }

    public final void setNormalColor(int color) {
        normalColor = color;
    }

    public final void setSelectedColor(int color) {
        selectedColor = color;
    }

    public final void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public final void setGravity(int newGravity) {
        gravity = newGravity;
    }

    public final int getCaret() {
        return caret;
    }

    public final void insert(String text, int position) {
        // A position outside 0..length appends: inserting "X" at 9 into "abc" gives "abcX" with
        // the caret at 4.
        if (position < 0 || position > value.length()) {
            position = value.length();
        }
        value = value.substring(0, position) + text + value.substring(position);
        caret = position + text.length();
        getContainer().refresh();
    }

    private void relayout() {
        int oldHeight = getHeight();
        setSize(itemWidth, itemHeight);
        if (getHeight() != oldHeight) {
            getContainer().paintItem(this, getHeight() - oldHeight);
        }
        getContainer().refresh();
    }

    private int boxHeight() {
        // rows lines of the field font plus two pixels of frame on each side; a 12-pixel font with
        // one row gives 16.
        return style.getHeight() * rows + 4;
    }

    public final int getHeight() {
        return labelField.getHeight() + boxHeight() + footerField.getHeight();
    }

    public final void setSize(int w, int h) {
        // Only the label and the footer are resized; the box size comes from the font and rows
        // when it is drawn.
        itemWidth = w;
        itemHeight = h;
        labelField.setSize(w, h);
        footerField.setSize(w, h);
    }

    public final void drawItem(Graphics2 g, boolean selected) {
        labelField.drawItem(g, false);
        int top = labelField.getHeight();
        int boxHeight = boxHeight();
        g.setColor(backgroundColor);
        g.fillRect(1, top + 1, itemWidth - 2, boxHeight - 2);
        g.setColor(selected ? selectedColor : normalColor);
        g.setStrokeStyle(0);
        g.drawRect(0, top, itemWidth - 1, boxHeight - 1);
        if (selected) {
            // A focused field gets a second, inner frame, so its border is two pixels thick.
            g.drawRect(1, top + 1, itemWidth - 3, boxHeight - 3);
        }
        String shown = value;
        // Password fields draw one asterisk per character, so the drawn width still follows the
        // value length.
        if ((constraints & 65536) != 0) {
            StringBuffer masked = new StringBuffer();
            for (int i = 0; i < value.length(); i++) {
                masked.append('*');
            }
            shown = masked.toString();
        }
        // The caller's clip is saved so the text can be clipped to the inside of the frame and the
        // clip restored before the footer is drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(2, top + 2, itemWidth - 4, boxHeight - 4);
        g.setColor(textColor);
        g.setFont(style);
        if (rows > 1) {
            TextLayout layout = new TextLayout(shown, style, textColor);
            // Lines wrap to the box width less the 3-pixel margins; lines past rows are not drawn.
            layout.wrapLines(itemWidth - 6, true);
            int y = top + 2;
            for (int i = 0; i < layout.getLineCount() && i < rows; i++) {
                ItemList line = layout.getLine(i);
                for (int j = 0, x = 3; j < line.size(); j++) {
                    TextRun run = (TextRun) line.elementAt(j);
                    g.drawSubstring(shown, run.start, run.length, x, y, 20);
                    x += layout.getRunWidth(run);
                }
                y += style.getHeight();
            }
        } else {
            // A long value keeps its end in view.
            int x = 3;
            int width = style.stringWidth(shown);
            // Text wider than the box is shifted left so its end meets the right margin: itemWidth
            // 100 and width 130 give x = 100 - 3 - 130 = -33, and the clip hides the start.
            if (width > itemWidth - 6) {
                x = itemWidth - 3 - width;
            }
            g.drawString(shown, x, top + 2, 20);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(0, top + boxHeight);
        footerField.drawItem(g, false);
        // Translating by the difference puts the origin back where it was before the footer
        // offset.
        g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
    }

    /**
     * Open the editor; a mapped action 30 hands editing to the screen instead.
     */
    protected void openEditor() {
        if (getAction(30) != 0) {
            fireAction(30);
            return;
        }
        // The box opens with the label as its title and the current value and constraints; only
        // result 12 is treated as OK by onResult.
        editBox = new TextInputBox(this, getContainer().getNavigator(), labelField.getText(), value, constraints);
        editBox.addCommandById(12, 5, 4);
        editBox.addCommandById(13, 3, 2);
        editBox.showFrom(getContainer().getDisplayable());
    }

    public void onResult(int id) {
        if (id == 12) {
            // Only OK copies the text and caret back; any other id drops the edit. Either way the
            // box is released and the container's screen is shown again.
            value = editBox.getString();
            caret = editBox.getCaretPosition();
            relayout();
            fireAction(12);
        }
        editBox = null;
        getContainer().getNavigator().show(getContainer().getDisplayable());
    }

    /**
     * FIRE and enter send actions 4 and 5 where they are mapped, else open the editor. Typed
     * characters and clear edit the value in place and fire action 12.
     */
    public void handleKey(int key) {
        if ((key == 8 && getAction(4) == 0) || (key == -13 && getAction(5) == 0)) {
            openEditor();
        } else if (key >= 32) {
            insert(String.valueOf((char) key), caret);
            fireAction(12);
        } else if (key == -8) {
            // Clear at caret 0 does nothing; with "abcd" and caret 3 it yields "abd" and caret 2.
            if (caret > 0) {
                value = value.substring(0, caret - 1) + value.substring(caret);
                caret--;
                getContainer().refresh();
                fireAction(12);
            }
        } else {
            super.handleKey(key);
        }
    }

    public void onRelease(int x, int y) {
        // Whether a press was under way is read before super.onRelease handles the release.
        boolean pressed = selectedX >= 0 && selectedY >= 0;
        super.onRelease(x, y);
        // A tap opens the editor only when it ends inside the item below the label and no action 1
        // is mapped.
        if (pressed && getAction(1) == 0 && x >= 0 && x < itemWidth && y >= labelField.getHeight() && y < getHeight()) {
            openEditor();
        }
    }

    public boolean isActionKey(int key) {
        if (key == 25) {
            return true;
        }
        return super.isActionKey(key);
    }
}
