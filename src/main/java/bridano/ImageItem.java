/*
 * Form item that shows one image centred at the top, with an optional outline when it is selected;
 * its height follows the image and is zero when there is none.
 */
package bridano;

final class ImageItem extends FormItem {
  protected SafeImage image;
  protected boolean showBorder;
  protected int borderColor = 2250171;

  public ImageItem(GameScreen screen, SafeImage image) {
    this(screen, image, true);
  }

  public ImageItem(GameScreen screen, SafeImage image, boolean showBorder) {
    super(screen);
    this.image = image;
    this.showBorder = showBorder;
    setSize(itemWidth, itemHeight);
  }

  public void drawItem(Graphics2 g, boolean selected) {
    g.setColor(getContainer().getBackgroundColor());
    g.fillRect(0, 0, itemWidth, getHeight());

    if (this.image != null) {
      g.drawImage(this.image, itemWidth / 2, 0, 17);
    }

    // The outline needs the border enabled, the item selected and a non-empty image.
    if (showBorder && selected && getHeight() > 0) {
      g.setColor(borderColor);
      g.setStrokeStyle(1);
      g.drawRect(0, 0, itemWidth - 1, getHeight() - 1);
    }
  }

  public int getHeight() {
    int height = 0;
    if (image != null) {
      height = image.getHeight();
    }
    return height;
  }

  public void setSize(int itemWidth, int itemHeight) {
    this.itemWidth = itemWidth;
    this.itemHeight = itemHeight;
  }

  public void setImage(SafeImage newImage) {
    int oldHeight = getHeight();
    image = newImage;
    // A height change is passed to the container as a delta so items below can move before refresh
    // redraws; for example, going from no image to a 48-pixel image reports 48.
    if (getHeight() - oldHeight != 0) {
      getContainer().paintItem(this, getHeight() - oldHeight);
    }
    getContainer().refresh();
  }

  public boolean isActionKey(int key) {
    // Key 6 counts as an action key on top of the inherited ones.
    if (key == 6) {
      return true;
    }
    return super.isActionKey(key);
  }
}
