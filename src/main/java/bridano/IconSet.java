/*
 * Lazily builds a table of 48 icons on the first getIcon call, loading PNG files whose paths start
 * with Platform.getSeparator(). Vertical strips are cut into square tiles sized by the image width
 * and stepped downward. Horizontal strips use the image height and step rightward, and four images
 * are loaded whole. A strip that returns null from SafeImage.load leaves its slots null, and
 * getIcon hands back null for those slots as well as for indexes out of range.
 */
package bridano;

final class IconSet {
  private static SafeImage[] icons;

  /**
   * Loads the icons, cutting most of them as square tiles from strip images.
   */
  private static void loadIcons() {
    // The size must stay in step with the 0..47 bound in getIcon. Slot 0 is never assigned, so it
    // stays null.
    icons = new SafeImage[48];
    // i stays 0 throughout, so it is the fixed x for vertical strips and the fixed y for
    // horizontal ones.
    int i = 0;

    final int len = icons.length;

    for (int j = 0; j < len; j++)
      icons[j] = null;

    SafeImage safeimage = null;
    if ((safeimage = SafeImage.load(Platform.getSeparator() + "misc.png")) != null) {
      // The tile side equals the strip width, and tile n starts at y = n * width. For a 16-pixel
      // strip, icon 27 is tile 7 at y = 112. Slot numbers do not follow strip order, so reordering
      // the artwork means editing these indexes.
      int tileSize = safeimage.getWidth();
      icons[1] = SafeImage.crop(safeimage, i, 0 * tileSize, tileSize, tileSize, 0);
      icons[2] = SafeImage.crop(safeimage, i, 1 * tileSize, tileSize, tileSize, 0);
      icons[3] = SafeImage.crop(safeimage, i, 2 * tileSize, tileSize, tileSize, 0);
      icons[4] = SafeImage.crop(safeimage, i, 3 * tileSize, tileSize, tileSize, 0);
      icons[5] = SafeImage.crop(safeimage, i, 4 * tileSize, tileSize, tileSize, 0);
      icons[43] = SafeImage.crop(safeimage, i, 5 * tileSize, tileSize, tileSize, 0);
      icons[44] = SafeImage.crop(safeimage, i, 6 * tileSize, tileSize, tileSize, 0);
      icons[27] = SafeImage.crop(safeimage, i, 7 * tileSize, tileSize, tileSize, 0);
      icons[30] = SafeImage.crop(safeimage, i, 8 * tileSize, tileSize, tileSize, 0);
      icons[29] = SafeImage.crop(safeimage, i, 9 * tileSize, tileSize, tileSize, 0);
      icons[6] = SafeImage.crop(safeimage, i, 10 * tileSize, tileSize, tileSize, 0);
    }

    if ((safeimage = SafeImage.load(Platform.getSeparator() + "hotkeys_small.png")) != null) {
      // The tile side equals the strip height, and tile n starts at x = n * height. For a 20-pixel
      // strip, icon 18 is tile 11 at x = 220.
      int tileSize = safeimage.getHeight();
      icons[7] = SafeImage.crop(safeimage, 0 * tileSize, i, tileSize, tileSize, 0);
      icons[8] = SafeImage.crop(safeimage, 1 * tileSize, i, tileSize, tileSize, 0);
      icons[9] = SafeImage.crop(safeimage, 2 * tileSize, i, tileSize, tileSize, 0);
      icons[10] = SafeImage.crop(safeimage, 3 * tileSize, i, tileSize, tileSize, 0);
      icons[11] = SafeImage.crop(safeimage, 4 * tileSize, i, tileSize, tileSize, 0);
      icons[12] = SafeImage.crop(safeimage, 5 * tileSize, i, tileSize, tileSize, 0);
      icons[13] = SafeImage.crop(safeimage, 6 * tileSize, i, tileSize, tileSize, 0);
      icons[14] = SafeImage.crop(safeimage, 7 * tileSize, i, tileSize, tileSize, 0);
      icons[15] = SafeImage.crop(safeimage, 8 * tileSize, i, tileSize, tileSize, 0);
      icons[16] = SafeImage.crop(safeimage, 9 * tileSize, i, tileSize, tileSize, 0);
      icons[17] = SafeImage.crop(safeimage, 10 * tileSize, i, tileSize, tileSize, 0);
      icons[18] = SafeImage.crop(safeimage, 11 * tileSize, i, tileSize, tileSize, 0);
    }

    if ((safeimage = SafeImage.load(Platform.getSeparator() + "rows.png")) != null) {
      int tileSize = safeimage.getHeight();
      // This strip fills its slots in reverse order: tile 0 goes to 24 and tile 2 goes to 22.
      icons[24] = SafeImage.crop(safeimage, 0 * tileSize, i, tileSize, tileSize, 0);
      icons[23] = SafeImage.crop(safeimage, 1 * tileSize, i, tileSize, tileSize, 0);
      icons[22] = SafeImage.crop(safeimage, 2 * tileSize, i, tileSize, tileSize, 0);
    }

    if ((safeimage = SafeImage.load(Platform.getSeparator() + "contacts.png")) != null) {
      int tileSize = safeimage.getWidth();
      icons[19] = SafeImage.crop(safeimage, i, 0 * tileSize, tileSize, tileSize, 0);
      icons[42] = SafeImage.crop(safeimage, i, 1 * tileSize, tileSize, tileSize, 0);
      icons[31] = SafeImage.crop(safeimage, i, 2 * tileSize, tileSize, tileSize, 0);
      icons[26] = SafeImage.crop(safeimage, i, 3 * tileSize, tileSize, tileSize, 0);
      icons[21] = SafeImage.crop(safeimage, i, 4 * tileSize, tileSize, tileSize, 0);
      icons[20] = SafeImage.crop(safeimage, i, 5 * tileSize, tileSize, tileSize, 0);
    }

    if ((safeimage = SafeImage.load(Platform.getSeparator() + "balloons.png")) != null) {
      int tileSize = safeimage.getWidth();
      icons[25] = SafeImage.crop(safeimage, i, 0 * tileSize, tileSize, tileSize, 0);
      icons[37] = SafeImage.crop(safeimage, i, 1 * tileSize, tileSize, tileSize, 0);
      icons[36] = SafeImage.crop(safeimage, i, 2 * tileSize, tileSize, tileSize, 0);
    }

    if ((safeimage = SafeImage.load(Platform.getSeparator() + "rockets.png")) != null) {
      int tileSize = safeimage.getWidth();
      icons[38] = SafeImage.crop(safeimage, i, 0 * tileSize, tileSize, tileSize, 0);
      icons[39] = SafeImage.crop(safeimage, i, 1 * tileSize, tileSize, tileSize, 0);
      icons[40] = SafeImage.crop(safeimage, i, 2 * tileSize, tileSize, tileSize, 0);
      icons[41] = SafeImage.crop(safeimage, i, 3 * tileSize, tileSize, tileSize, 0);
    }

    if ((safeimage = SafeImage.load(Platform.getSeparator() + "calling.png")) != null) {
      int tileSize = safeimage.getWidth();
      icons[32] = SafeImage.crop(safeimage, i, 0 * tileSize, tileSize, tileSize, 0);
      icons[33] = SafeImage.crop(safeimage, i, 1 * tileSize, tileSize, tileSize, 0);
      icons[34] = SafeImage.crop(safeimage, i, 2 * tileSize, tileSize, tileSize, 0);
      icons[35] = SafeImage.crop(safeimage, i, 3 * tileSize, tileSize, tileSize, 0);
    }

    // These four icons are used whole without cropping, and each is null if its load fails.
    icons[28] = SafeImage.load(Platform.getSeparator() + "keyboard.png");
    icons[45] = SafeImage.load(Platform.getSeparator() + "plus.png");
    icons[46] = SafeImage.load(Platform.getSeparator() + "red_star_small.png");
    icons[47] = SafeImage.load(Platform.getSeparator() + "yellow_star_small.png");
  }

  public static SafeImage getIcon(int k) {
    // The first call loads every image, so that call carries the full loading cost.
    if (icons == null) loadIcons();
    // Indexes outside 0..47 give null instead of throwing.
    return k >= 0 && k <= 47 ? icons[k] : null;
  }
}
