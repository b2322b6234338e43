package bridano;

import javax.microedition.lcdui.Displayable;

/**
 * Full-screen canvas with header, content, soft keys and popup menus.
 */
class ChatCanvas extends GameCanvas
    implements GameScreen, ResultListener, SizeListener {
    /**
     * Holder for the sizes computed when laying out a popup list.
     **/
    protected Position sizes = new Position();

    /**
     * The canvas needs to be redrawn.
     **/
    protected boolean dirty = false;

    /**
     * Panel containing the title of the canvas.
     **/
    protected FramedPanel titlePanel;
    /**
     * Panel containing all content elements on the canvas.
     **/
    protected ScrollPanel content;
    /**
     * Panel containing the menu softkeys on the canvas.
     **/
    protected SoftKey softKeys;
    /**
     * Header bar at the top of the canvas.
     * It is shown while the top bar has no text.
     **/
    protected ScrollableTextField headerBar;

    /**
     * List shown as the popup menu.
     **/
    protected KeypadMenu mainList;
    /**
     * List shown as the second-level popup menu.
     **/
    protected KeypadMenu popupList;

    /**
     * Bar on top of the canvas.
     * It is drawn instead of the header bar while it has text.
     **/
    protected ScrollableTextField topBar;
    /**
     * Bar above the softkeys.
     * It is drawn while it has text.
     **/
    protected ScrollableTextField bottomBar;
    /**
     * Object handling all changes to other screens and the display.
     **/
    protected DisplayManager midlet;
    /**
     * The displayable to show when going back.
     **/
    protected Displayable nextDisplayable;

    /**
     * Flag if a popup menu is currently shown.
     **/
    protected boolean popupVisible = false;
    /**
     * Height of the currently shown popup menu in pixel.
     **/
    protected int popupHeight = 0;
    /**
     * Width of the currently shown popup menu in pixel.
     **/
    protected int popupWidth = 0;
    /**
     * Anchor of the currently shown popup menu:
     * 1 for the right side, 0 for the left side.
     **/
    protected int popupAnchor = 1;

    /**
     * Flag if a second-level popup menu is currently shown.
     **/
    protected boolean secondPopupVisible = false;
    /**
     * Height of the currently shown second level popup in pixels.
     **/
    protected int secondPopupHeight = 0;
    /**
     * Width of the currently shown second level popup in pixels.
     **/
    protected int secondPopupWidth = 0;

    /**
     * Value was set on the left softkey before the popup menu.
     **/
    protected int savedLeftValue;
    /**
     * Value was set on the right softkey before the popup menu.
     **/
    protected int savedRightValue;
    /**
     * Label was set on the left softkey before a popup menu.
     **/
    protected ValueHolder savedLeft;
    /**
     * Label was set on the right softkey before the popup menu.
     **/
    protected ValueHolder savedRight;

    /**
     * Font used to draw text in the canvas and it's elements.
     **/
    protected TextFont font;
    /**
     * Background color of the canvas.
     **/
    protected int backgroundColor = 0xFFFFFF;
    /**
     * Color used for the background parts of selectable elements.
     **/
    protected int highlightColor = 0xFFFFFF;
    /**
     * Color of the text.
     **/
    protected int textColor = 0;
    /**
     * Color of the scrollbar track.
     **/
    protected int trackColor = 0xFFFFFF;
    /**
     * Border color of the canvas.
     **/
    protected int borderColor = 0x5599FF;
    /**
     * Color of the selected menu.
     **/
    protected int selectedColor = 0x5599FF;
    /**
     * Color of the separator lines.
     **/
    protected int lineColor = 0x557799;

    /**
     * Flag if the title of the canvas should be drawn or not.
     **/
    protected boolean titleVisible = false;
    /**
     * Index of the popup entry that opened the second popup.
     **/
    protected int pendingPopupIndex = -1;

    /**
     * Canvas height at the last layout.
     **/
    protected int lastHeight;
    /**
     * Canvas width at the last layout.
     **/
    protected int lastWidth;
    /**
     * The listener which needs to be notified in case of a result
     * or an action.
     **/
    protected ResultListener resultListener;

    /**
     * Creates the canvas with its bars, panels and popup lists.
     **/
    public ChatCanvas(DisplayManager midlet) {
        this.midlet = midlet;
        this.nextDisplayable = null;
        setFullScreenMode(true);
        font = StringUtil.newFontMetrics(SettingsStore.defaultFontSize);
        // Create screen elements in the correct order.
        headerBar = new ScrollableTextField(this, "");
        headerBar.setBarColor(0x5599FF);
        headerBar.setColor(0xFFFFFF);
        softKeys = new SoftKey(this);
        titlePanel = new FramedPanel(this);
        content = new ScrollPanel(this, 0, 0);
        mainList = new KeypadMenu(this,
            getWidth() * 1,
            getHeight() - headerBar.getHeight() - softKeys.getHeight(),
            100215);
        mainList.setFont(font);
        popupList = new KeypadMenu(this,
            getWidth() * 1,
            getHeight() - headerBar.getHeight() - softKeys.getHeight(),
            100215);
        popupList.setFont(font);
        topBar = new ScrollableTextField(this, "");
        topBar.setBarColor(0xCC4444);
        topBar.setColor(0xFFFFFF);
        bottomBar = new ScrollableTextField(this, "");
        bottomBar.setBarColor(0xCC4444);
        bottomBar.setColor(0xFFFFFF);
        // Set standard attributes
        this.resultListener = this;
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        layoutAll();
    }

    /**
     * Draw the elements of this canvas (and it's children).
     * Use the width and height of the canvas as the size.
     * @param g  Graphics object to draw on.
     */
    public void drawContent(Graphics2 g) {
        // As we are drawing now, we don't need to draw again
        dirty = false;

        int currentWidth = getWidth();
        int currentHeight = getHeight();
        // Re-layout if the canvas size changed
        if ((lastWidth != currentWidth) || (lastHeight != currentHeight)) {
            currentWidth = getWidth();
            currentHeight = getHeight();
            layoutAll();
        }

        // Draw one of the top bars
        // Draw the topBar by default if it's present else headerBar
        ScrollableTextField shownBar;
        if (topBar.getText().length() > 0) {
            topBar.drawItem(g, false);
            shownBar = topBar;
        } else {
            headerBar.drawItem(g, false);
            shownBar = headerBar;
        }
        // Each element is drawn by moving the translation down past the previous one.
        g.translate(0, shownBar.getHeight());
        // Draw the title panel if necessary
        if (titleVisible) {
            titlePanel.drawItem(g, true);
            g.translate(0, titlePanel.preferredHeight());
        }
        // Content panel
        content.drawItem(g, !popupVisible && !secondPopupVisible);
        // Draw the bottomBar if necessary
        if (bottomBar.getText().length() > 0) {
            g.translate(
                0 - g.getTranslateX(),
                getHeight() - bottomBar.getHeight() - softKeys.getHeight() -
                g.getTranslateY());
            bottomBar.drawItem(g, false);
        }
        // Draw Softkeys
        g.translate(
            0 - g.getTranslateX(),
            getHeight() - softKeys.getHeight() - g.getTranslateY());
        softKeys.drawItem(g, false);

        g.translate(
            0 - g.getTranslateX(),
            0 - g.getTranslateY());

        // Draw two lines between the elements
        g.setColor(lineColor);
        g.setStrokeStyle(0);
        // Top line
        g.drawLine(
            0,
            0,
            getWidth() - 1,
            0);

        // Bottom line
        g.drawLine(
            0,
            getHeight() - softKeys.getHeight() - 1,
            getWidth() - 1,
            getHeight() - softKeys.getHeight() - 1);

        // Draw the popup menu on top if necessary

        if (popupVisible) {
            int xPos = 0;
            int yPos = 0;
            if (popupAnchor == 1) {
                // Anchor 1 puts the popup flush right, anchor 0 flush left; both sit directly
                // above the softkeys. Any other anchor leaves it at the top left corner.
                xPos = currentWidth - popupWidth;
                yPos = currentHeight - softKeys.getHeight() - popupHeight;
            } else if (popupAnchor == 0) {
                xPos = 0;
                yPos = currentHeight - softKeys.getHeight() - popupHeight;
            }
            g.translate(
                xPos - g.getTranslateX(),
                yPos - g.getTranslateY());
            mainList.drawItem(g, true);
        }

        // Draw the second popup menu on top if necessary
        if (popupVisible && secondPopupVisible) {
            int xPos = 0;
            int yPos = 0;
            if (popupAnchor == 1) {
                // The second popup goes left of a right-anchored first popup, clamped at 0. For a
                // width of 240, popup 100 and second popup 160, 240-100-160 is -20, so it starts
                // at 0 and overlaps the first one.
                xPos = 0 > (currentWidth - popupWidth - secondPopupWidth) ?
                    0 : currentWidth - popupWidth - secondPopupWidth;
                yPos = currentHeight - softKeys.getHeight() -
                    secondPopupHeight;
            } else if (popupAnchor == 0) {
                // For a left anchor it goes right of the first popup, but is pulled back so it
                // ends one pixel before the right edge.
                xPos = popupWidth < (currentWidth - secondPopupWidth - 1) ?
                    popupWidth : currentWidth - secondPopupWidth - 1;
                yPos = currentHeight - softKeys.getHeight() -
                    secondPopupHeight;
            }
            SelectableRow row;
            // The second popup is raised to the row that opened it, when that row lies above the
            // default position. The row's y was taken from the translation it was drawn at, so it
            // already includes the main list scroll offset.
            if ((pendingPopupIndex >= 0) &&
                (pendingPopupIndex < mainList.getItemCount()) &&
                ((row = (SelectableRow)mainList.getItem(pendingPopupIndex))
                 != null)) {
                int rowY = row.getDrawnY();
                if (yPos > rowY) {
                    yPos = rowY;
                }
            }
            g.translate(
                xPos - g.getTranslateX(),
                yPos - g.getTranslateY());
            popupList.drawItem(g, true);
        }

        // Reset the translation
        g.translate(
            0 - g.getTranslateX(),
            0 - g.getTranslateY());
    }

    public void layoutAll() {
        // Layout elements
        lastWidth = getWidth();
        lastHeight = getHeight();
        headerBar.setSize(getWidth(), getHeight());
        topBar.setSize(getWidth(), getHeight());
        bottomBar.setSize(getWidth(), getHeight());
        titlePanel.setSize(getWidth(), titlePanel.preferredHeight());
        content.setSize(
            getWidth(),
            contentAvailableHeight());
        softKeys.setSize(getWidth(), getHeight());
        // Re-measure the visible popup lists
        if (popupVisible) {
            layoutList(mainList, sizes);
            popupWidth = sizes.x;
            popupHeight = sizes.y;
            if (secondPopupVisible) {
                layoutList(popupList, sizes);
                secondPopupWidth = sizes.x;
                secondPopupHeight = sizes.y;
            }
        }
    }

    public void paintItem(FormItem source, int dirty) {
        if (source == titlePanel) {
            // The title panel changed, so layout again
            int currentWidth = getWidth();
            int currentHeight = getHeight();
            layoutAll();
        }
    }

    public final void setPopupVisible(boolean value) {
        setPopupVisible(value, popupAnchor);
    }

    /**
     * Show or hide the popup menu.
     * When shown, the softkeys are saved and replaced by OK and
     * cancel, and the first entry is selected. When hidden, the
     * softkeys are restored and the second popup is hidden too.
     * @param value the popup will be visible if true.
     * @param newAnchor  anchor on which the popup will be visible
     */
    public final void setPopupVisible(boolean value, int newAnchor) {
        popupAnchor = newAnchor;
        if (value) {
            // Measure the list
            layoutList(mainList, sizes);
            popupWidth = sizes.x;
            popupHeight = sizes.y;
            // Save current settings of the softkeys
            savedLeftValue = softKeys.getAction(2);
            savedRightValue = softKeys.getAction(3);
            savedLeft = softKeys.getValue(2);
            savedRight = softKeys.getValue(3);

            // Set new values and labels on the softkeys
            ValueHolder newLeft = new ValueHolder(Localizer.get(4), 1, 0);
            ValueHolder newRight = new ValueHolder(Localizer.get(3), 3, 0);
            softKeys.setValue(2, 100215, newLeft);
            softKeys.setValue(3, 100214, newRight);
            // Set first entry in the popup selected
            mainList.selectItem(0);
            popupVisible = true;
        } else {
            // Restore values and labels from softkeys
            softKeys.setValue(2, savedLeftValue, savedLeft);
            softKeys.setValue(3, savedRightValue, savedRight);
            popupVisible = false;
            secondPopupVisible = false;
        }
    }

    public final void setSecondPopupVisible(boolean value) {
        // The second popup is only shown on top of the first one
        if (popupVisible && value) {
            // Measure the list
            layoutList(popupList, sizes);
            secondPopupWidth = sizes.x;
            secondPopupHeight = sizes.y;
            popupList.selectItem(0);
            secondPopupVisible = true;
        } else {
            secondPopupVisible = false;
        }
    }

    /**
     * Set the listener which receives the results not handled here.
     */
    public final void setListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * Handle a result. Popup OK and cancel and the back key are
     * handled here, all other results go to the listener.
     * @param result The action which was executed
     * either as received from the left softkey or the result
     * of a menu selection.
     */
    public void onResult(int result) {

        // OK acts on the second popup when it is open, else on the main list. A checked row keeps
        // the popup open so several choices can be toggled.
        if (result == 100215) {
            KeypadMenu listPanel;
            if (secondPopupVisible) {
                listPanel = popupList;
            } else {
                listPanel = mainList;
            }
            int selectedIndex = listPanel.getSelectedIndex();
            if (selectedIndex >= 0) {
                SelectableRow row =
                    (SelectableRow)listPanel.getItem(selectedIndex);
                if (!row.isChecked()) {
                    setPopupVisible(false);
                }
                int itemId = row.getItemId();
                // The entry id is resent as a result; the check against 100215 stops an entry
                // using the OK id from recursing forever.
                if (result != itemId) {
                    pendingPopupIndex = selectedIndex;
                    onResult(itemId);
                }
            }
        } else if (result == 100214) {
            setPopupVisible(false);
        } else if (result == 7566134) {
            goBack();
        } else if ((resultListener != null) && (resultListener != this)) {
            resultListener.onResult(result);
        }
    }

    /**
     * Set a softkey.
     * Types 1 and 4 are placed in slot 2, all other types in slot 3.
     * @param value Result sent by the softkey
     * @param label Localizer id of the label
     * @param type Type of the label
     */
    public final void addCommand(int value, int label, int type) {
        ValueHolder keyLabel =
            new ValueHolder(Localizer.get(label), type, 0);
        // Choose the slot by the label type
        int slot;
        // Types 1 and 4 go to the left slot 2, all other types to the right slot 3.
        if ((type != 4) && (type != 1)) {
            slot = 3;
        } else {
            slot = 2;
        }
        softKeys.setValue(slot, value, keyLabel);
    }

    public final void resetSoftKey(int which) {
        // Only the slot whose current result equals which is cleared; if neither matches nothing
        // changes.
        if (softKeys.getAction(2) == which) {
            softKeys.setValue(
                2, 0, new ValueHolder());
        } else if (softKeys.getAction(3) == which) {
            softKeys.setValue(
                3, 0, new ValueHolder());
        }
    }

    /**
     * Show the stored displayable, if any.
     */
    public final void goBack() {
        if (nextDisplayable != null) {
            midlet.show(nextDisplayable);
        }
    }

    public void dispatchPointer(int what, int xPos, int yPos) {
        // Handle events on popup elements
        if (popupVisible && secondPopupVisible) {
            int xTranslation = 0;
            int yTranslation = 0;
            if (popupAnchor == 1) {
                // This placement must match drawContent exactly, or touches land outside the drawn
                // second popup.
                xTranslation = 0 > (getWidth() - popupWidth - secondPopupWidth) ?
                    0 : getWidth() - popupWidth - secondPopupWidth;
                yTranslation = getHeight() - softKeys.getHeight() -
                    secondPopupHeight;
            } else if (popupAnchor == 0) {
                xTranslation = popupWidth < (getWidth() - secondPopupWidth - 1) ?
                    popupWidth : getWidth() - secondPopupWidth - 1;
                yTranslation = getHeight() - softKeys.getHeight() -
                    secondPopupHeight;
            }
            SelectableRow row;
            if ((pendingPopupIndex >= 0) &&
                (pendingPopupIndex < mainList.getItemCount()) &&
                ((row = (SelectableRow)mainList.getItem(pendingPopupIndex))
                 != null)) {
                int rowY = row.getDrawnY();
                if (yTranslation > rowY) {
                    yTranslation = rowY;
                }
            }
            // Check for events on the the popup
            if ((xPos >= xTranslation) &&
                ((xPos) < (xTranslation + secondPopupWidth)) &&
                (yPos >= yTranslation) &&
                ((yPos) < (yTranslation + secondPopupHeight))) {
                if (what == 9) {
                    popupList.onPress(xPos - xTranslation, yPos - yTranslation);
                    softKeys.onPress(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                } else if (what == 10) {
                    popupList.onDrag(xPos - xTranslation, yPos - yTranslation);
                    softKeys.onDrag(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                } else if (what == 11) {
                    popupList.onRelease(xPos - xTranslation, yPos - yTranslation);
                    softKeys.onRelease(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                }
            } else
                // Check the softkeys
                if ((yPos) > (getHeight() - softKeys.getHeight())) {
                if (what == 9) {
                    softKeys.onPress(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                } else if (what == 10) {
                    softKeys.onDrag(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                } else if (what == 11) {
                    softKeys.onRelease(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                }
            } else {
                // Pressed somewhere else - close the second popup
                setSecondPopupVisible(false);
            }
            return;
        } else if (popupVisible) {
            int xTranslation = 0;
            int yTranslation = 0;
            if (popupAnchor == 1) {
                xTranslation = getWidth() - popupWidth;
                yTranslation = getHeight() - softKeys.getHeight() - popupHeight;
            } else if (popupAnchor == 0) {
                xTranslation = 0;
                yTranslation = getHeight() - softKeys.getHeight() - popupHeight;
            }
            // Check for events on the the popup
            if ((xPos >= xTranslation) &&
                ((xPos) < (xTranslation + popupWidth)) &&
                (yPos >= yTranslation) &&
                ((yPos) < (yTranslation + popupHeight))) {
                if (what == 9) {
                    mainList.onPress(xPos - xTranslation, yPos - yTranslation);
                    softKeys.onPress(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                } else if (what == 10) {
                    mainList.onDrag(xPos - xTranslation, yPos - yTranslation);
                    softKeys.onDrag(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                } else if (what == 11) {
                    mainList.onRelease(xPos - xTranslation, yPos - yTranslation);
                    softKeys.onRelease(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                }
            } else
                // Check the softkeys
                if ((yPos) > (getHeight() - softKeys.getHeight())) {
                if (what == 9) {
                    softKeys.onPress(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                } else if (what == 10) {
                    softKeys.onDrag(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                } else if (what == 11) {
                    softKeys.onRelease(xPos,
                        yPos - (getHeight() - softKeys.getHeight()));
                }
            } else {
                // Pressed somewhere else - close the popup
                setPopupVisible(false);
            }
            return;
        }
        // Messagelist is listening on all events
        if (what == 9) {
            // headerBar will only handle events if it's visible
            if (topBar.getText().length() == 0) {
                headerBar.onPress(xPos, yPos);
            }
            if (titleVisible) {
                titlePanel.onPress(xPos, yPos - headerBar.getHeight());
            }
            content.onPress(
                xPos, yPos - headerBar.getHeight() -
                (titleVisible ? titlePanel.preferredHeight() : 0));
            softKeys.onPress(xPos, yPos - (getHeight() - softKeys.getHeight()));
        } else if (what == 10) {
            // headerBar will only handle events if it's visible
            if (topBar.getText().length() == 0) {
                headerBar.onDrag(xPos, yPos);
            }
            if (titleVisible) {
                titlePanel.onDrag(xPos, yPos - headerBar.getHeight());
            }
            content.onDrag(
                xPos, yPos - headerBar.getHeight() -
                    (titleVisible ? titlePanel.preferredHeight() : 0));
            softKeys.onDrag(
                xPos, yPos - (getHeight() - softKeys.getHeight()));
        } else if (what == 11) {
            // headerBar will only handle events if it's visible
            if (topBar.getText().length() == 0) {
                headerBar.onRelease(xPos, yPos);
            }
            if (titleVisible) {
                titlePanel.onRelease(xPos, yPos - headerBar.getHeight());
            }
            content.onRelease(
                xPos, yPos - headerBar.getHeight() - (titleVisible ?
                    titlePanel.preferredHeight() : 0));
            softKeys.onRelease(xPos, yPos - (getHeight() - softKeys.getHeight()));
        }
    }

    public void pointerPressed(int xPos, int yPos) {
        dispatchPointer(
            9, xPos, yPos);
        repaint();
    }

    public void pointerDragged(int xPos, int yPos) {
        dispatchPointer(
            10, xPos, yPos);
        repaint();
    }

    public void pointerReleased(int xPos, int yPos) {
        dispatchPointer(
            11, xPos, yPos);
        repaint();
    }

    /**
     * Handle a key event; which is 6 for a press and 7 for a repeat.
     */
    public void handleKey(int which, int keyCode) {
        int gameKeyCode = mapKeyCode(keyCode);
        // Key -11 (back) always goes to onBackKey, even while a popup is open.
        if (gameKeyCode == -11) {
            onBackKey();
        } else if (popupVisible && secondPopupVisible) {
            if (which == 6) {
                // Key 2 closes only the second popup and stops the key reaching the list.
                if (gameKeyCode == 2) {
                    setSecondPopupVisible(false);
                    return;
                } else {
                    popupList.handleKey(gameKeyCode);
                    softKeys.handleKey(gameKeyCode);
                }
            } else if (which == 7) {
                popupList.onKeyRepeat(gameKeyCode);
                softKeys.onKeyRepeat(gameKeyCode);
            }
        } else if (popupVisible) {
            if (which == 6) {
                mainList.handleKey(gameKeyCode);
                softKeys.handleKey(gameKeyCode);
            } else if (which == 7) {
                mainList.onKeyRepeat(gameKeyCode);
                softKeys.onKeyRepeat(gameKeyCode);
            }
        } else {
            if (which == 6) {
                if ((gameKeyCode == 2) ||
                    (gameKeyCode == 5)) {
                    // The title panel only gets up and down keys while there is no input text.
                    if (!hasTitle()) {
                        titlePanel.handleKey(gameKeyCode);
                    }
                }
                content.handleKey(gameKeyCode);
                softKeys.handleKey(gameKeyCode);
            } else if (which == 7) {
                if ((gameKeyCode == 2) ||
                    (gameKeyCode == 5)) {
                    if (!hasTitle()) {
                        titlePanel.onKeyRepeat(gameKeyCode);
                    }
                }
                content.onKeyRepeat(gameKeyCode);
                softKeys.onKeyRepeat(gameKeyCode);
            }
        }
    }

    public void keyPressed(int keyCode) {
        handleKey(6, keyCode);
        repaint();
    }

    public void keyRepeated(int keyCode) {
        handleKey(7, keyCode);
        repaint();
    }

    /**
     * Set the header bar text without an image.
     * @param text text to set.
     */
    public final void setHeader(String text) {
        setHeader(text, null);
    }

    /**
     * Set the header bar of the canvas to the given text and image.
     * The header bar is not shown while the top bar has text.
     * @param text text to set.
     * @param icon image to set before the text.
     */
    public final void setHeader(String text, SafeImage icon) {
        headerBar.setText(text);
        headerBar.setHeaderImage(icon);
    }

    public final void setTopBarText(String newText) {
        topBar.setText(newText);
    }

    /**
     * Set the text of the bottom bar; an empty text hides it.
     * @param newText text to set.
     */
    public final void setBottomText(String newText) {
        // A layout is only needed when the bar appears or disappears, since that changes the
        // content height.
        boolean diff = (bottomBar.getText().length() > 0) !=
            (newText.length() > 0);
        bottomBar.setText(newText);
        if (diff) {
            // Make sure to redraw the layout
            int currentWidth = getWidth();
            int currentHeight = getHeight();
            layoutAll();
        }
    }

    /**
     * Reload the font from the settings and apply it to the elements.
     */
    public void reloadFont() {
        font = StringUtil.newFontMetrics(SettingsStore.defaultFontSize);
        headerBar.setFont(font);
        topBar.setFont(font);
        bottomBar.setFont(font);
        softKeys.setStyle(getBoldFont());
        mainList.setFont(font);
        popupList.setFont(font);
        titlePanel.setFont(this.font);
        content.setFont(this.font);
        // Layout again with the new font
        layoutAll();
    }

    /**
     * Get the font setted.
     **/
    public final TextFont getFont() {
        return font;
    }

    /**
     * Get the font setted with bold style.
     **/
    public final TextFont getBoldFont() {
        return new TextFont(
            font.getFace(), 1,
            font.getSize());
    }

    /**
     * Get the font setted with small size.
     **/
    public final TextFont getSmallFont() {
        return new TextFont(
            font.getFace(), font.getStyle(),
            8);
    }

    public final void setContentAlignment(int newAlign) {
        content.setAlignment(newAlign);
    }

    /**
     * Set the color used to draw a selected item.
     * @param newColor  color (rgb)
     */
    public final void setSelectedColor(int newColor) {
        selectedColor = newColor;
    }

    /**
     * Set the color used to fill the background.
     * @param newColor  color (rgb)
     */
    public final void setBackgroundColor(int newColor) {
        backgroundColor = newColor;
    }

    /**
     * Set the color used to fill the background parts
     * of selectable elements.
     * @param newColor  color (rgb)
     */
    public final void setHighlightColor(int newColor) {
        highlightColor = newColor;
    }

    /**
     * Set the color used to draw the text.
     * @param newColor  color (rgb)
     */
    public final void setTextColor(int newColor) {
        textColor = newColor;
    }

    /**
     * Get the color used to draw a selected item.
     * @return  color (rgb)
     */
    public final int getSelectionColor() {
        return selectedColor;
    }

    /**
     * Get the color used to fill the background.
     * @return  color (rgb)
     */
    public final int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Get the color used to fill the background parts
     * of selectable elements.
     * @return  color (rgb)
     */
    public final int getSelectedTextColor() {
        return highlightColor;
    }

    /**
     * Get the color used to draw the text.
     * @return  color (rgb)
     */
    public final int getTextColor() {
        return textColor;
    }

    public final int getThumbColor() {
        return lineColor;
    }

    public final int getBorderColor() {
        return borderColor;
    }

    public final int getTrackColor() {
        return trackColor;
    }

    /**
     * Set the margins of the content panel.
     * @param left  size of the margin in pixel
     * @param right  size of the margin in pixel
     * @param top  size of the margin in pixel
     * @param bottom  size of the margin in pixel
     */
    public final void setContentMargins(
        final int left, final int right, final int top, final int bottom) {
        content.setMargins(left, right, top, bottom);
    }

    /**
     * Insert a FormItem at dest position.
     **/
    public final void insertItem(int dest, FormItem insertItem) {
        if (insertItem.getContainer() != content) {
            insertItem.setContainer(content);
        }
        content.insertItem(dest, insertItem);
    }

    /**
     * Add a FormItem after the last item.
     **/
    public final int addItem(FormItem nextItem) {
        if (nextItem.getContainer() != content) {
            nextItem.setContainer(content);
        }
        return content.addItem(nextItem);
    }

    /**
     * Remove the FormItem at index position.
     **/
    public void removeItem(int index) {
        content.removeItem(index);
    }

    public void clearItems() {
        content.clearItems();
    }

    /**
     * Get the FormItem at index position.
     **/
    public FormItem getItem(int index) {
        return content.getItem(index);
    }

    /**
     * Get the number of items in the screen.
     * @return number of items in the screen
     */
    public final int getItemCount() {
        return content.getItemCount();
    }

    /**
     * Set the Item which should be shown highlighted.
     * @param value index of the FormItem to show highlighted
     */
    public final void selectItem(int value) {
        content.selectItem(value);
    }

    /**
     * Get the currently highlighted item.
     * @return index of the highlighted item
     */
    public final int getSelectedIndex() {
        return content.getSelectedIndex();
    }

    public final int getViewHeight() {
        return getHeight();
    }

    public final int getViewWidth() {
        return getWidth();
    }

    public final DisplayManager getNavigator() {
        return midlet;
    }

    /**
     * Hook for attaching a screen; does nothing here.
     */
    public void attachScreen(GameScreen screen) {
    }

    /**
     * Set the title panel visible or not.
     */
    public final void setTitleVisible(final boolean value) {
        if (titleVisible != value) {
            titleVisible = value;
            int currentWidth = getWidth();
            int currentHeight = getHeight();
            layoutAll();
        }
    }

    /**
     * Get whether the title panel is visible.
     * @return true if the title is visible
     */
    public final boolean isTitleVisible() {
        return titleVisible;
    }

    public StringSource getInputSource() {
        return null;
    }

    /**
     * Check whether the input source has text.
     * @return false if there is no input source or its text is empty
     */
    public final boolean hasTitle() {
        StringSource source = getInputSource();
        if ((source != null) && (source.getString().length() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    public void onBackKey() {
        softKeys.fireAction(3);
    }

    //------------------------------------------------------------------------
    // Helper methods for GameLibrary canvases
    //------------------------------------------------------------------------
    /**
     * Show this canvas.
     */
    public final void returnHere() {
        midlet.show(getDisplayable());
    }

    /**
     * Remember the displayable to go back to and show this canvas.
     * @param newNext  the displayable to show when going back
     */
    public void show(final Displayable newNext) {
        nextDisplayable = newNext;
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        layoutAll();
        midlet.show(getDisplayable());
    }

    public final void refresh() {
        dirty = true;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    public final void setContentPaged(boolean newValue) {
        content.setPaged(newValue);
    }

    /**
     * Size change notification; does nothing here.
     */
    public void onSizeChanged(final int paramSize) {
    }

    // Help Methods
    public final KeypadMenu getRightMenu() {
        return popupList;
    }

    public final KeypadMenu getLeftMenu() {
        return mainList;
    }

    public boolean hasPointerEvents() {
        return super.hasPointerEvents();
    }

    public final void setContentWrapping(final boolean newValue) {
        content.setWrapping(newValue);
    }

    /**
     * The list is sized to the space between header and softkeys, then shrunk to its preferred
     * width and height. When it does not fit in height it keeps the full height and gains extra
     * width, presumably for a scrollbar.
     */
    public final void layoutList(final KeypadMenu poList, Position sizes) {
        int currentWidth = getWidth();
        int currentHeight = getHeight() - softKeys.getHeight() -
                            headerBar.getHeight();
        poList.setSize(currentWidth, currentHeight);
        int prefWidth = poList.preferredWidth();
        int prefHeight;
        if (prefWidth < currentWidth) {
            currentWidth = prefWidth;
            poList.setSize(currentWidth, currentHeight);
        }
        // The result is returned in sizes, which is shared; callers must copy x and y before the
        // next call.
        if (((prefHeight = poList.getHeight()) < currentHeight)) {
            currentHeight = prefHeight;
        } else {
            currentWidth += poList.getScrollBarWidth();
        }
        poList.setSize(currentWidth, currentHeight);
        sizes.x = currentWidth;
        sizes.y = currentHeight;
    }

    /**
     * Get the height available for content.
     * @return available height to draw the content.
     */
    public final int contentHeight() {
        // Bottom bar height is excluded here; contentAvailableHeight subtracts it too.
        return getHeight() - headerBar.getHeight() -
               softKeys.getHeight() -
               (isTitleVisible() ? titlePanel.preferredHeight() : 0);
    }

    /**
     * Get the height available for content.
     * In contrast to the contentHeight this also subtracts
     * the bottom bar while it is present.
     * @return available height to draw the content.
     */
    public final int contentAvailableHeight() {
        return contentHeight() -
               (bottomBar.getText().length() > 0 ? bottomBar.getHeight() : 0);
    }
}
