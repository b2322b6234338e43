package bridano;

/**
 * List row showing an icon, a title, a subtitle and an optional icon on the right.
 */
class TitledRow extends FormItem {

    protected Contact data;
    protected boolean highlighted;
    protected String title = "";
    protected String subtitle = "";
    protected SafeImage titleIcon;
    protected SafeImage subtitleIcon;
    protected int rowHeight;

    /**
     * Standard constructor.
     * 
     * @param parent The parent
     * @param group The item containing the details
     */
    public TitledRow(GameScreen parent, Contact group) {
        super(parent);
        data = group;
        title = data.name;
		// Line breaks are flattened because the subtitle is drawn on the same single line as the
		// title.
		subtitle = TitledRow.subtitleFor(data, true).replace('\n', ' ');

		titleIcon = TitledRow.iconForItem(data);
        subtitleIcon = TitledRow.iconForState(data.transport);
        // Mode 4 takes priority over level 3; both replace the state icon.
        if (data.affiliation == 4) {
            subtitleIcon = IconSet.getIcon(46);
        } else if (data.role == 3) {
            subtitleIcon = IconSet.getIcon(47);
        }
        // Row height depends on the icons, so the size is set only after they are chosen.
        setSize(itemWidth, itemHeight);
    }

    public static SafeImage iconForItem(Contact aData) {
        SafeImage res = null;
        if (aData == null) {
            // Do nothing
        } else if (aData.authRequested) {
            res = IconSet.getIcon(5);
        } else if (aData.unread) {
            res = IconSet.getIcon(6);
        } else {
            res = TitledRow.iconForType(aData.status);
        }
        return res;
    }

    public static SafeImage iconForState(int aState) {
        SafeImage res = null;

        switch (aState) {
            case 6:
                res = IconSet.getIcon(19);
                break;
            case 7:
                res = IconSet.getIcon(20);
                break;
            case 8:
                res = IconSet.getIcon(26);
                break;
            case 10:
                res = IconSet.getIcon(21);
                break;
            case 1:
                res = IconSet.getIcon(31);
                break;
            default:
                res = IconSet.getIcon(42);
                break;
        }
        return res;
    }

    /**
     * Returns the localized label for a type.
     */
    public static String labelForType(int aType) {
		String returnValue = "";

		switch (aType) {
			case 1:
				returnValue = Localizer.get(144);
				break;
			case 2:
				returnValue = Localizer.get(146);
				break;
			case 3:
				returnValue = Localizer.get(147);
				break;
			case 4:
				returnValue = Localizer.get(145);
				break;
			case 5:
				returnValue = Localizer.get(148);
				break;
			case 6:
				returnValue = Localizer.get(220);
				break;
			case 0:
				returnValue = Localizer.get(241);
				break;
			default:
				break;
		}

		return returnValue;
	}

    public static String subtitleFor(Contact aItem, boolean aOmitTypeLabel) {
        String res = "";
        if (aItem == null) {
            res = "";
        } else if (aItem.authRequested) {
            res = Localizer.get(45);
        } else if (aItem.statusText.length() > 0) {
            res = aItem.statusText;
        } else if (aOmitTypeLabel) {
            res = "";
        } else {
            res = TitledRow.labelForType(aItem.status);
        }
        return res;
    }

    public static SafeImage iconForType(int aType) {
        SafeImage result = null;

        switch (aType) {
            case 1:
                result = IconSet.getIcon(2);
                break;
            case 2:
                result = IconSet.getIcon(3);
                break;
            case 3:
                result = IconSet.getIcon(4);
                break;
            case 4:
                result = IconSet.getIcon(43);
                break;
            case 5:
                result = IconSet.getIcon(44);
                break;
            case 0:
                result = IconSet.getIcon(1);
                break;
            case 6:
                result = IconSet.getIcon(1);
                break;
            default:
                break;
        }
        return result;
    }

    public static SafeImage getKindIcon(int aType) {
        SafeImage result = iconForType(aType);
        return result;
    }

    /**
     * Returns the height of the row.
     */
    public final int getHeight() {
        return rowHeight;
    }

    /**
     * Draws the row
     * 
     * @param g The Graphics object
     * @param highlighted True if and only if the row is in "focus."
     */
    public final void drawItem(Graphics2 g, boolean highlighted) {
        this.highlighted = highlighted;
        if (highlighted) {
            // Show list element highlight
            int color = getContainer().getSelectionColor();
            Drawing.fillGradient(g, 0, 0, itemWidth, rowHeight, color, 60, 5);
        }

        // Draw icon on the left.
        if (titleIcon != null) {
            // The icon is centred vertically; one taller than the row is drawn at the top.
            int thisHeight = titleIcon.getHeight() < rowHeight ? (rowHeight - titleIcon.getHeight()) / 2 : 0;
            g.drawImage(titleIcon, 2, thisHeight, 20);
        }

        // Write the text row.
        TextFont font = getContainer().getFont();
        g.setFont(font);
        // Calculate the vertical and horizontal position of the text line.
        int x, y = 0;

        x = 2 + (titleIcon != null ? 2 + titleIcon.getWidth() : 0) + 0;
        int h = font.getHeight();
        y = h < rowHeight ? (rowHeight - h) / 2 : 0;
        // Width left for the text between the left icon and the right icon, with a 2-pixel gap at
        // the end.
        int maxLabelWidth = itemWidth - x - (subtitleIcon != null ? subtitleIcon.getWidth() + 2 : 0) - 2;
        final int tx = g.getClipX();
        final int ty = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // The clip is the intersection of the label area and the current clip, so long text is cut
        // off, not drawn under the right icon.
        g.setClip(// Clip on size of the label
        x > tx ? x : tx,//=Math.max(tx, x),
                y > ty ? y : ty,//=Math.max(ty, y),
                (x + maxLabelWidth < tx + clipWidth ? x + maxLabelWidth : tx + clipWidth) - (x > tx ? x : tx),//=Math.min(x + maxLabelWidth, tx + clipWidth) - Math.max(tx, x),
                (y + h < ty + clipHeight ? y + h : ty + clipHeight) - (y > ty ? y : ty)//=Math.min(y + h, ty + clipHeight) - Math.max(ty, y)
        );
        g.setColor(0);
        g.drawString(title, x, y, 20);
        int usernameWidth;
        // The subtitle follows the title only if the title leaves room; the clip cuts off whatever
        // is too long.
        if (subtitle.length() > 0 && (usernameWidth = getContainer().getFont().stringWidth(title)) < maxLabelWidth) {
            g.setColor(0x808080);
            g.drawString(" - " + subtitle, x + usernameWidth, y, 20);
        }
        g.setClip(tx, ty, clipWidth, clipHeight);

        if (subtitleIcon != null) {
            // Anchor 17 centres the image horizontally on x, so x is the icon's centre.
            x = itemWidth - subtitleIcon.getWidth() / 2 - 1 - 1;    // Horizontal centre of the icon at the right edge.
            y = subtitleIcon.getHeight() < rowHeight ? (rowHeight - subtitleIcon.getHeight()) / 2 : 0;
            g.drawImage(subtitleIcon, x, y, 17);
        }

        g.setStrokeStyle(0);
        g.setColor(0xC0C0C0);
        // Separator line on the row's bottom pixel.
        g.drawLine(0, getHeight() - 1, itemWidth - 1, getHeight() - 1);
    }

    /**
     * Sets the size of the row.
     * 
     * @param x The width
     * @param y The height
     */
    public final void setSize(int x, int y) {
        itemWidth = x;
        itemHeight = y;

        // Calculate the required row height.
        int th = titleIcon != null ? titleIcon.getHeight() : 0;
        int sh = subtitleIcon != null ? subtitleIcon.getHeight() : 0;
        int fh = getContainer().getFont().getHeight();

        // The row fits the tallest icon or the font, plus 3 pixels.
        rowHeight = Math.max(th, sh) > fh ? Math.max(th, sh) : fh;
        rowHeight += 1 + 1 + 1;    // Padding
    }

    public final Contact getData() {
        return data;
    }

    /**
     * Returns true if and only if event-triggering keys are handled.
     */
    public boolean isActionKey(int key) {
        boolean returnValue = false;

        if (9 == key) {
            returnValue = true;
        } else {
            returnValue = super.isActionKey(key);
        }
        return returnValue;
    }

    /**
     * Callback: Pointing device is pressed.
     */
    public final void onPress(int x, int y) {
        selectedX = -1;
        selectedY = -1;
        // A press fires action 9 only on a row already highlighted, so the first tap only selects
        // the row.
        if (x >= 0 && x < itemWidth && y >= 0 && y < getHeight() && highlighted) {
            selectedX = x;
            selectedY = y;
			fireAction(9);
        }
    }
}
