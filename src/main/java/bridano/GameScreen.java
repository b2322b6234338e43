package bridano;

import javax.microedition.lcdui.Displayable;

/**
 * Screen contract used by form items to reach their container's fonts, metrics and navigation.
 */
interface GameScreen {
  public abstract DisplayManager getNavigator();

  public abstract void refresh();

  public abstract Displayable getDisplayable();

  public abstract TextFont getFont();

  public abstract TextFont getStyle();

  public abstract int getWidth2();

  public abstract int getHeight2();

  public abstract int getSelectedTextColor();

  public abstract int getLineHeight();

  public abstract int getMargin();

  public abstract int getViewX();

  public abstract int getScrollOffset();

  public abstract int getThumbColor();

  public abstract boolean hasPointerEvents();

  public abstract int getStateCode();

  public abstract void attachScreen(GameScreen gamescreen);

  public abstract void paintItem(FormItem item, int i);

  public abstract void onResult(int i);
}
