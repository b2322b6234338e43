package bridano;

/**
 * Grid of square image cells laid out row by row; subclasses supply the cell size, count and
 * images through getCellWidth, getCellCount and getCell.
 */
class ImageGrid
extends ChatCanvas
{

  private int commandId;
  private ResultListener listener;
  private int itemCount;
  private int cellSize;
  private int columns;
  private int rows;
  private int selected;

  public ImageGrid(DisplayManager var1, String var2, ResultListener var3, int var4) {
    super(var1);
    itemCount = 0;
    cellSize = 0;
    columns = 0;
    rows = 0;
    selected = 0;
    setContentMargins(0, 0, 0, 0);
    listener = var3;
    commandId = var4;
    setHeader(var2);
    addCommand(225, 1, 2);
    addCommand(224, 2, 1);
  }

  public void drawContent(Graphics2 var1) {
    super.drawContent(var1);
    var1.setColor(255);
    var1.setStrokeStyle(0);
    // The selection frame is placed from the selected index: column is selected % columns, row is
    // selected / columns, shifted up by the current scroll.
    var1.drawRect(content.m_marginLeft + cellSize * (selected % columns), headerBar.getHeight() + content.m_marginTop + cellSize * (selected / columns) - content.getScrollOffset(), cellSize, cellSize);
  }

  public void layoutAll() {
    getWidth();
    getHeight();
    content.clearItems();
    setContentMargins(0, 0, 0, 0);
    super.layoutAll();
    layoutCells(content.getViewWidth(), content.getViewHeight());
  }

  /**
   * With no cells it returns early and leaves columns at 0, so drawing or key handling before any
   * cells exist would divide by zero.
   */
  protected void layoutCells(int var1, int var2) {
    itemCount = getCellCount();
    if (itemCount == 0)
      return;
    cellSize = getCellWidth();
    // If getCellWidth returns 0 with a nonzero count, this division throws.
    int var3 = var2 / cellSize;
    // leave room for the scrollbar when not all cells fit
    if (itemCount > var3 * (var1 / cellSize))
      var1 -= content.getScrollBarPosition();
    columns = var1 / cellSize;
    // Rows are rounded up below: 10 items in 4 columns gives 2 here, then the flag is false and
    // rows becomes 3.
    rows = itemCount / columns;
    boolean var4;
    if (rows * columns < itemCount) {
      var4 = false;
    } else {
      var4 = true;
    }
    // While columns exceed rows and more rows still fit the visible height, one column is dropped,
    // so the grid leans toward a squarer shape.
    while (true) {
      if (var4) {
        if (columns > rows && rows < var3) {
          columns--;
          rows = itemCount / columns;
          if (rows * columns < itemCount) {
            var4 = false;
            continue;
          }
          var4 = true;
          continue;
        }
        int var5 = 0;
        while (var5 < rows) {
          ItemList var6 = new ItemList();
          // The last row may be short; the index check stops at itemCount.
          for (int var7 = 0; var7 < columns && var5 * columns + var7 < itemCount; ++var7) {
            SafeImage var8 = getCell(var5 * columns + var7);
            if (var8 != null) {
              var6.addElement(var8);
            }
          }
          ImageStrip var11 = new ImageStrip(this, var6, cellSize, cellSize);
          content.addItem(var11);
          ++var5;
        }
        // Horizontal margin centres the grid; the vertical margin is clamped at 0 when the rows
        // are taller than the view, so content is never pushed up.
        int var9 = (var1 - columns * cellSize) / 2;
        int var10;
        if ((var10 = (var2 - rows * cellSize) / 2) < 0) {
          var10 = 0;
        }
        setContentMargins(var9, var9, var10, var10);
        return;
      }
      rows++;
      var4 = true;
    }
  }

  public int getCellWidth() {
    return 0;
  }

  public int getCellCount() {
    return 0;
  }

  public SafeImage getCell(int var1) {
    return null;
  }

  public void onResult(int var1) {
    if (var1 == 225) {
      goBack();
    }
    else if (var1 == 224) {
      listener.onResult(commandId);
    }
    else {
      super.onResult(var1);
    }
  }

  /**
   * Keys of type 6 or 7 move the selection with wraparound inside the current row or column.
   */
  public void handleKey(int var1, int var2) {
    super.handleKey(var1, var2);
    int var3 = 0;
    if ((var3 = mapKeyCode(var2)) == -11) {
      // The back key was already handled by super.handleKey.
    }
    else if (var1 == 6 && (var3 == 8 || var3 == -13)) {
      onResult(224);
    }
    else {
      if (var1 == 6 || var1 == 7) {
        int var5 = 0;
        int var6 = 0;
        var5 = selected % columns;
        var6 = selected / columns;
        if (var3 == 2) {
          if (--var5 < 0) {
            var5 = columns - 1;
          }
        }
        else if (var3 == 5) {
          if (++var5 >= columns) {
            var5 = 0;
          }
        }
        else if (var3 == 1) {
          if (--var6 < 0) {
            var6 = rows - 1;
          }
        }
        else if (var3 == 6) {
          if (++var6 >= rows) {
            var6 = 0;
          }
        }
        // Wrapping into the short last row can give an index past the end, so it is clamped to the
        // last item.
        selected = var6 * columns + var5;
        if (selected >= itemCount) {
          selected = itemCount - 1;
        }
        selectItem(var6);
      }
    }
  }

  public void dispatchPointer(int var1, int var2, int var3) {
    super.dispatchPointer(var1, var2, var3);

    // A tap counts only inside the grid's horizontal span and, vertically, between the content top
    // and whichever comes first: the grid bottom or the bottom bar.
    if (var1 == 9 && var2 >= content.m_marginLeft && var2 < content.m_marginLeft + columns * cellSize) {

      int var4 = headerBar.getHeight() + content.m_marginTop; // top
      int var5;
      if (getHeight() - bottomBar.getHeight() < headerBar.getHeight() + content.m_marginTop + rows * cellSize)
        var5 = getHeight() - bottomBar.getHeight();
      else
        var5 = headerBar.getHeight() + content.m_marginTop + rows * cellSize;

      if (var3 >= var4 && var3 < var5) {

        int var6 = (var2 - content.m_marginLeft) / cellSize;
        // The scroll offset is added back so the row index refers to the whole grid, not just the
        // visible part.
        int var7 = (content.getScrollOffset() + var3 - headerBar.getHeight() - content.m_marginTop) / cellSize;
        int var8;
        // Taps on empty cells in the short last row are ignored.
        if ((var8 = var7 * columns + var6) < itemCount) {
          selected = var8;
          selectItem(var7);
        }
      }
    }
  }

  protected int getSelectedCell() {
    return selected;
  }
}
