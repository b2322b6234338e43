package bridano;

/**
 * Form item showing one image centred at the top; its height always follows the image, and is 0
 * with no image.
 */
final class ImageItem extends FormItem {
  protected SafeImage image;
  protected boolean showBorder;
  protected int borderColor = 2250171;

  public ImageItem(GameScreen var1, SafeImage var2) {
    this(var1, var2, true);
  }

  public ImageItem(GameScreen var1, SafeImage image, boolean showBorder) {
    super(var1);
    this.image = image;
    this.showBorder = showBorder;
    setSize(itemWidth, itemHeight);
  }

  public void drawItem(Graphics2 var1, boolean var2) {
    var1.setColor(getContainer().getBackgroundColor());
    var1.fillRect(0, 0, itemWidth, getHeight());

    if (this.image != null) {
      var1.drawImage(this.image, itemWidth / 2, 0, 17);
    }

    if (showBorder && var2 && getHeight() > 0) {
      var1.setColor(borderColor);
      var1.setStrokeStyle(1);
      var1.drawRect(0, 0, itemWidth - 1, getHeight() - 1);
    }
  }

  public int getHeight() {
    int var1 = 0;
    if (image != null) {
      var1 = image.getHeight();
    }
    return var1;
  }

  public void setSize(int itemWidth, int itemHeight) {
    this.itemWidth = itemWidth;
    this.itemHeight = itemHeight;
  }

  /**
   * When the height changes, the container is told the difference so the items below can move
   * before the refresh.
   */
  public void setImage(SafeImage var1) {
    int var2 = 0;
    var2 = getHeight();
    image = var1;
    if (getHeight() - var2 != 0) {
      getContainer().paintItem(this, getHeight() - var2);
    }
    getContainer().refresh();
  }

  public boolean isActionKey(int key) {
    if (key == 6) {
      return true;
    }
    return super.isActionKey(key);
  }
}
