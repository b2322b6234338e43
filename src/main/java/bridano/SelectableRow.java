/*
 * List row with a label, an optional left icon picked by a code, a check icon on the right when
 * checked, and an optional divider strip below. setSize measures the row height and the preferred
 * width from the text and icons. drawItem paints the selection fill, a bevelled border and the
 * divider, and getHeight includes the divider so the list spaces rows to match. Key and pointer
 * input become actions through fireAction.
 */
package bridano;

// selectable row in list
final class SelectableRow
extends ListItem
{
  protected int itemId;

  // checked
  protected boolean checked;
  /**
   * The code given at construction, kept even when no left icon is shown.
   */
  protected int iconCode;
  protected boolean showDivider;
  protected int dividerHeight;
  /**
   * Translate y of the last draw, read back through getDrawnY.
   */
  protected int drawnY;
  /**
   * Full width the row needs, computed in setSize.
   */
  protected int preferredWidth;

  public SelectableRow(GameScreen screen, int itemId, String label, boolean checked, int iconCode, boolean showDivider, SafeImage icon) {
    
    super(screen, new TextLayout(label, screen.getFont(), screen.getSelectedTextColor(), screen.getTextColor()), null, true, icon);
    disabled = true;

    padding++;
    iconMargin = 2;
    extraSpace = 8;
    extraWidth = 8;
    drawnY = 0;
    textAlign = 1;

    this.itemId = itemId;
    this.checked = checked;

    int quarterFontHeight;

    // The divider is a quarter of the font height but at least 6 pixels: a 16-pixel font gives 6,
    // and a 32-pixel font gives 8.
    dividerHeight = (quarterFontHeight = screen.getFont().getHeight() / 4) > 6 ? quarterFontHeight : 6;
    
    this.iconCode = iconCode;
    
    if (iconCode != 0) {
      // The left icon is added only on devices without pointer events.
      if (screen.hasPointerEvents() == false) {
        leftIcon = getIconForCode(iconCode);
      }
    }
    this.showDivider = showDivider;

    if (checked == true) {
      rightIcon = IconSet.getIcon(22);
    }
    setSize(itemWidth, itemHeight);
  }

  /**
   * Codes 48 through 57 map in order to icons 7 through 16, 42 maps to 17 and 35 maps to 18. Any
   * other code gives null, and so no icon.
   */
  private static SafeImage getIconForCode(int code) {
    SafeImage icon = null;
    switch (code) {
      case 35:
      icon = IconSet.getIcon(18);
      break;
      
      case 42:
      icon = IconSet.getIcon(17);
      break;

      case 48:
      icon = IconSet.getIcon(7);
      break;

      case 49:
      icon = IconSet.getIcon(8);
      break;

      case 50:
      icon = IconSet.getIcon(9);
      break;

      case 51:
      icon = IconSet.getIcon(10);
      break;

      case 52:
      icon = IconSet.getIcon(11);
      break;

      case 53:
      icon = IconSet.getIcon(12);
      break;

      case 54:
      icon = IconSet.getIcon(13);
      break;

      case 55:
      icon = IconSet.getIcon(14);
      break;

      case 56:
      icon = IconSet.getIcon(15);
      break;

      case 57:
      icon = IconSet.getIcon(16);
      break;
    } 
    return icon;
  }
  
  public void drawItem(Graphics2 g, boolean selected) {
    drawnY = g.getTranslateY();

    if (selected) {
      int color = selected ? getContainer().getSelectionColor() : getContainer().getBackgroundColor();

      // A row shorter than the item gets a gradient fill; otherwise it gets a flat fill in the
      // selection colour.
      if (rowHeight < itemHeight) {
        Drawing.fillGradient(g, 0, 0, itemWidth, rowHeight, color, 60, offset);
      } else {
        g.setColor(color);
        g.fillRect(0, 0, itemWidth, rowHeight);
      }
    }
    super.drawItem(g, selected);

    // border
    if (selected) {
      // Darker top and left edges with lighter right and bottom edges form a bevel.
      g.setColor(StringUtil.adjustBrightness(getContainer().getBackgroundColor(), -64));
      g.drawLine(0, 0, 0, rowHeight - 1);
      g.drawLine(0, 0, itemWidth - 1, 0);
      g.setColor(StringUtil.adjustBrightness(getContainer().getBackgroundColor(), 64));
      g.drawLine(itemWidth - 1, 0, itemWidth - 1, rowHeight - 1);
      g.drawLine(itemWidth - 1, rowHeight - 1, 0, rowHeight - 1);
    }
    
    if (showDivider) {
      // The divider sits below the row area in the background colour, with a dark line and a light
      // line at its middle.
      int dividerTop = rowHeight;
      g.setColor(getContainer().getBackgroundColor());
      g.fillRect(0, dividerTop, itemWidth, dividerHeight);
      g.setColor(StringUtil.adjustBrightness(getContainer().getBackgroundColor(), -64));
      g.drawLine(0, dividerTop + dividerHeight / 2, itemWidth - 1, dividerTop + dividerHeight / 2);
      g.setColor(StringUtil.adjustBrightness(getContainer().getBackgroundColor(), 64));
      g.drawLine(0, dividerTop + dividerHeight / 2 + 1, itemWidth - 1, dividerTop + dividerHeight / 2 + 1);
    }
  }

  public void setSize(int cx, int cy) {
    super.setSize(cx, cy);
    
    // The base height gains one pixel, which also shifts where drawItem places the divider.
    rowHeight++;
    // The row's full width: the text, both icons with gaps, the margins and the extra space.
    preferredWidth = text.getWidth() + 1 +
    (leftIcon != null ? leftIcon.getWidth() + iconGap : 0) +
    (rightIcon != null ? rightIcon.getWidth() + iconGap : 0) +
    2 * iconMargin + extraSpace + extraWidth;
  }

  public int getHeight() {
    return rowHeight + (showDivider ? dividerHeight : 0);
  }

  public boolean isChecked() {
    return checked;
  }

  public int getIconCode() {
    return iconCode;
  }

  public void handleKey(int key) {
    // On a checked row, key 5 fires action 4 instead of the default handling.
    if (key == 5 && checked) {
      fireAction(4);
    }
    else {
      super.handleKey(key);
    }
  }

  public int getItemId() {
    return itemId;
  }

  public boolean isActionKey(int key) {
    boolean result = false;
    // Key 7 is an action key in addition to the inherited ones.
    if (7 == key) {
      result = true;
    } else {
      result = super.isActionKey(key);
    }
    return result;
  }

  public int getDrawnY() {
    return drawnY;
  }

  public int getPreferredWidth() {
    return preferredWidth;
  }

  public void onPress(int cx, int cy) {
    // A press inside the row, divider included, records its position and fires action 9; a press
    // outside resets the position to -1.
    if (cx >= 0 && cx < itemWidth && cy >= 0 && cy < getHeight()) {
      selectedX = cx;
      selectedY = cy;
      fireAction(9);
    }
    else {
      selectedX = selectedY = -1;
    }
  }
}
