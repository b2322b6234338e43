/*
 * Contract for the screen that hosts form items. Items read their fonts, colours and view size
 * from it, ask it to refresh or to repaint a single item, and report commands through onResult;
 * CheckBoxItem, for example, passes its height change to paintItem.
 */
package bridano;

import javax.microedition.lcdui.Displayable;

interface GameScreen {
  public abstract DisplayManager getNavigator();

  public abstract void refresh();

  public abstract Displayable getDisplayable();

  public abstract TextFont getFont();

  public abstract TextFont getBoldFont();

  public abstract int getSelectionColor();

  public abstract int getBackgroundColor();

  public abstract int getSelectedTextColor();

  public abstract int getTextColor();

  public abstract int getBorderColor();

  public abstract int getViewWidth();

  public abstract int getTrackColor();

  public abstract int getThumbColor();

  public abstract boolean hasPointerEvents();

  public abstract int getViewHeight();

  public abstract void attachScreen(GameScreen gamescreen);

  public abstract void paintItem(FormItem item, int i);

  public abstract void onResult(int i);
}
