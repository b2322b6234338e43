/*
 * A list row with a bold label and a square check box drawn around icon 29, tracking a checked
 * flag that the user can toggle. drawItem lets ListItem paint the row, then frames the icon area
 * with a two-pixel border and fills it white when unchecked. A key press or a tap inside the box
 * flips the flag, asks the container to refresh, and fires action 12. isActionKey answers true for
 * 5, and OptionList.getItems relies on that to find these rows.
 */
package bridano;

final class CheckBoxItem extends ListItem
{

  public CheckBoxItem(GameScreen gamescreen, String s, boolean flag)
  {
    super(gamescreen, new TextLayout(s, gamescreen.getBoldFont(), gamescreen.getTextColor()), IconSet.getIcon(29), true, null);
    verticalAlign = 1;
    activeColor = 2250171;
    inactiveColor = 14080485;
    showFocusFrame = false;
    checked = flag;
    label = s;
    disabled = true;
    font = gamescreen.getBoldFont();
    textColor = gamescreen.getTextColor();
    autoSize = false;
    // The border colour when not highlighted comes from the screen's getBorderColor value.
    hintColor = gamescreen.getBorderColor();
    setSize(itemWidth, itemHeight);
  }

  public final void drawItem(Graphics2 graphics2, boolean flag)
  {
    if (flag)
    {
      // The gradient is painted before the parent draws the row, so the label and icon land on top
      // of it.
      Drawing.fillGradient(graphics2, 0, 0, itemWidth, getHeight(), inactiveColor, 60);
    }
    super.drawItem(graphics2, flag);
    if (leftIcon != null)
    {
      int i = 0;
      // A verticalAlign of 0 centres the box in the row, while any other value puts its top at
      // padding. For example, a 30-pixel row with a 12-pixel icon gives i = 15 - 6 = 9.
      if (verticalAlign == 0)
      {
        i = rowHeight / 2 - leftIcon.getHeight() / 2;
      }
      else
      {
        i = padding;
      }
      int j = iconMargin;
      // An unchecked box has its whole icon area painted white before the frame goes on.
      if (!checked)
      {
        graphics2.setColor(0xffffff);
        graphics2.fillRect(j, i, leftIcon.getWidth(), leftIcon.getHeight());
      }
      graphics2.setColor(flag ? activeColor : hintColor);
      graphics2.setStrokeStyle(0);
      graphics2.drawRect(j, i, leftIcon.getWidth() - 1, leftIcon.getHeight() - 1);
      // This second rectangle is inset one pixel on every side, which makes the frame two pixels
      // thick.
      graphics2.drawRect(j + 1, i + 1, leftIcon.getWidth() - 2 - 1, leftIcon.getHeight() - 2 - 1);
    }
    // The constructor sets showFocusFrame to false, so this frame only appears if a subclass or
    // caller turns it back on.
    if (flag && showFocusFrame)
    {
      graphics2.setColor(activeColor);
      graphics2.setStrokeStyle(1);
      graphics2.drawRect(0, 0, itemWidth - 1, rowHeight - 1);
    }
  }

  public final boolean isChecked()
  {
    return checked;
  }

  private void setChecked(boolean flag)
  {
    checked = flag;
    getContainer().refresh();
  }

  public final void setText(String s)
  {
    // The height is taken before the relayout so that any change can be passed on. For example,
    // going from 20 to 34 sends 14 to the container's paintItem.
    int i = getHeight();
    label = s;
    text = new TextLayout(label, font, textColor);
    setSize(itemWidth, itemHeight);
    int j;
    if ((j = getHeight() - i) != 0)
    {
      getContainer().paintItem(this, j);
    }
    getContainer().refresh();
  }

  public final void setColor(int i)
  {
    textColor = i;
    super.setColor(i);
  }

  public final void handleKey(int i)
  {
    if (i == 8 || i == -13)
    {
      // The flag is flipped before fireAction, so the listener sees the new state.
      setChecked(!checked);
      fireAction(12);
    }
  }

  public final void onPress(int i, int j)
  {
    // The hit box repeats drawItem's placement. With no icon it has zero size, so taps never
    // toggle, but super.onPress always runs.
    int k = 0;
    if (verticalAlign == 0)
    {
      k = rowHeight / 2 - (leftIcon != null ? leftIcon.getHeight() / 2 : 0);
    }
    else
    {
      k = padding;
    }
    int l = iconMargin;
    if (i >= l && i < l + (leftIcon != null ? leftIcon.getWidth() : 0) && j >= k && j < k + (leftIcon != null ? leftIcon.getHeight() : 0))
    {
      setChecked(!checked);
      fireAction(12);
    }
    super.onPress(i, j);
  }

  public final int getHeight()
  {
    // A quarter of the font height is added below the row, so a 16-pixel font adds 4 pixels.
    return super.getHeight() + font.getHeight() / 4;
  }

  public final boolean isActionKey(int i)
  {
    if (5 == i)
    {
      return true;
    }
    else
    {
      return super.isActionKey(i);
    }
  }

  protected TextFont font;
  protected int textColor;
  protected boolean checked;
  protected String label;
  protected int activeColor;
  protected int inactiveColor;
  protected int hintColor;
  protected boolean showFocusFrame;
}
