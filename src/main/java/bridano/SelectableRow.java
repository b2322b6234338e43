package bridano;

// selectable row in list
final class SelectableRow
extends ListItem
{
  protected int itemId;

  // checked
  protected boolean checked;
  protected int iconCode;
  protected boolean showDivider;
  protected int dividerHeight;
  protected int state;
  protected int totalHeight;

  public SelectableRow(GameScreen var1, int var2, String var3, boolean var4, int var5, boolean var6, SafeImage var7) {
    
    // Text row for a selectable list; an icon code is mapped to an icon only on devices without
    // pointer input.
    super(var1, new TextLayout(var3, var1.getFont(), var1.getSelectedTextColor(), var1.getTextColor()), null, true, var7);
    disabled = true;

    padding++;
    iconMargin = 2;
    extraSpace = 8;
    extraWidth = 8;
    state = 0;
    textAlign = 1;

    itemId = var2;
    checked = var4;

    int var8;

    // The divider height is a quarter of the font height, but at least 6 pixels.
    dividerHeight = (var8 = var1.getFont().getHeight() / 4) > 6 ? var8 : 6;
    
    iconCode = var5;
    
    if (iconCode != 0) {
      if (var1.hasPointerEvents() == false) {
        leftIcon = getIconForCode(iconCode);
      }
    }
    showDivider = var6;

    // Checked rows get the check icon on the right.
    if (var4 == true) {
      rightIcon = IconSet.getIcon(22);
    }
    setSize(itemWidth, itemHeight);
  }

  /**
   * Maps the key characters '#', '*' and '0' to '9' to their icons; other codes give null.
   */
  private static SafeImage getIconForCode(int var0) {
    SafeImage var1 = null;
    switch (var0) {
      case 35:
      var1 = IconSet.getIcon(18);
      break;
      
      case 42:
      var1 = IconSet.getIcon(17);
      break;

      case 48:
      var1 = IconSet.getIcon(7);
      break;

      case 49:
      var1 = IconSet.getIcon(8);
      break;

      case 50:
      var1 = IconSet.getIcon(9);
      break;

      case 51:
      var1 = IconSet.getIcon(10);
      break;

      case 52:
      var1 = IconSet.getIcon(11);
      break;

      case 53:
      var1 = IconSet.getIcon(12);
      break;

      case 54:
      var1 = IconSet.getIcon(13);
      break;

      case 55:
      var1 = IconSet.getIcon(14);
      break;

      case 56:
      var1 = IconSet.getIcon(15);
      break;

      case 57:
      var1 = IconSet.getIcon(16);
      break;
    } 
    return var1;
  }
  
  public void drawItem(Graphics2 var1, boolean var2) {
    state = var1.getTranslateY();

    if (var2) {
      int var5 = var2 ? getContainer().getSelectionColor() : getContainer().getBackgroundColor();

      // When the row is shorter than the item, it is painted as a gradient; otherwise it is a flat
      // fill.
      if (rowHeight < itemHeight) {
        Drawing.fillGradient(var1, 0, 0, itemWidth, rowHeight, var5, 60, offset);
      } else {
        var1.setColor(var5);
        var1.fillRect(0, 0, itemWidth, rowHeight);
      }
    }
    super.drawItem(var1, var2);

    // border
    if (var2) {
      var1.setColor(StringUtil.adjustBrightness(getContainer().getBackgroundColor(), -64));
      var1.drawLine(0, 0, 0, rowHeight - 1);
      var1.drawLine(0, 0, itemWidth - 1, 0);
      var1.setColor(StringUtil.adjustBrightness(getContainer().getBackgroundColor(), 64));
      var1.drawLine(itemWidth - 1, 0, itemWidth - 1, rowHeight - 1);
      var1.drawLine(itemWidth - 1, rowHeight - 1, 0, rowHeight - 1);
    }
    
    // The divider sits below the row as a background band with a dark and light line across its
    // middle.
    if (showDivider) {
      int var9 = rowHeight;
      var1.setColor(getContainer().getBackgroundColor());
      var1.fillRect(0, var9, itemWidth, dividerHeight);
      var1.setColor(StringUtil.adjustBrightness(getContainer().getBackgroundColor(), -64));
      var1.drawLine(0, var9 + dividerHeight / 2, itemWidth - 1, var9 + dividerHeight / 2);
      var1.setColor(StringUtil.adjustBrightness(getContainer().getBackgroundColor(), 64));
      var1.drawLine(0, var9 + dividerHeight / 2 + 1, itemWidth - 1, var9 + dividerHeight / 2 + 1);
    }
  }

  public void setSize(int cx, int cy) {
    super.setSize(cx, cy);
    
    rowHeight++;
    // Despite its name, totalHeight holds the row's full itemWidth: the text, both icons with gaps,
    // the margins and the extra space.
    totalHeight = text.getWidth() + 1 +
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

  public void handleKey(int var1) {
    // Key 5 on a checked row raises action 4 instead of the default handling.
    if (var1 == 5 && checked) {
      fireAction(4);
    }
    else {
      super.handleKey(var1);
    }
  }

  public int getItemId() {
    return itemId;
  }

  public boolean isActionKey(int key) {
    boolean var2 = false;
    if (7 == key) {
      var2 = true;
    } else {
      var2 = super.isActionKey(key);
    }
    return var2;
  }

  public int getState() {
    return state;
  }

  public int getTotalHeight() {
    return totalHeight;
  }

  /**
   * Presses outside the row, divider included, clear the stored pointer position to -1.
   */
  public void onPress(int cx, int cy) {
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
