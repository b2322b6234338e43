/*
 * Base screen for a scrollable grid of square image cells; subclasses supply the cell size, count
 * and images through getCellWidth, getCellCount and getCell. layoutAll turns the cells into one
 * ImageStrip item per row. The selected cell index is kept apart from the content's selected row:
 * key and pointer handling move selected, then select the matching row, and drawContent outlines
 * that cell. The confirm command passes the caller's command id to the listener, and the base
 * versions of the cell methods report no cells, so layout then adds nothing.
 */
package bridano;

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

  public ImageGrid(DisplayManager midlet, String title, ResultListener resultListener, int command) {
    super(midlet);
    itemCount = 0;
    cellSize = 0;
    columns = 0;
    rows = 0;
    selected = 0;
    setContentMargins(0, 0, 0, 0);
    listener = resultListener;
    commandId = command;
    setHeader(title);
    addCommand(225, 1, 2);
    addCommand(224, 2, 1);
  }

  public void drawContent(Graphics2 g) {
    super.drawContent(g);
    g.setColor(255);
    g.setStrokeStyle(0);
    // The cell's top on screen is its grid position below the header and top margin, minus the
    // scroll offset so that the outline follows scrolled rows.
    g.drawRect(content.m_marginLeft + cellSize * (selected % columns), headerBar.getHeight() + content.m_marginTop + cellSize * (selected / columns) - content.getScrollOffset(), cellSize, cellSize);
  }

  public void layoutAll() {
    getWidth();
    getHeight();
    // Old strips and margins are dropped before super.layoutAll so the cells are measured against
    // the full view.
    content.clearItems();
    setContentMargins(0, 0, 0, 0);
    super.layoutAll();
    layoutCells(content.getViewWidth(), content.getViewHeight());
  }

  /**
   * Starts with as many columns as fit the width. While the grid is wider than it is tall and has
   * fewer rows than are visible, it drops one column and rounds rows up to hold every cell.
   * Example: 10 cells of 40 in a 200 by 120 view give 3 visible rows and 5 columns by 2 rows.
   * Dropping to 4 columns needs 3 rows, the loop stops because 3 is not below 3, and rows of 4, 4
   * and 2 are built with a horizontal margin of 20 and a vertical margin of 0.
   */
  protected void layoutCells(int width, int height) {
    itemCount = getCellCount();
    if (itemCount == 0)
      return;
    cellSize = getCellWidth();
    int visibleRows = height / cellSize;
    // leave room for the scrollbar when not all cells fit
    if (itemCount > visibleRows * (width / cellSize))
      width -= content.getScrollBarWidth();
    columns = width / cellSize;
    rows = itemCount / columns;
    boolean rowsFit;
    // rowsFit records whether rows times columns covers every cell; when it does not, the bottom
    // of the loop adds one row.
    if (rows * columns < itemCount) {
      rowsFit = false;
    } else {
      rowsFit = true;
    }
    while (true) {
      if (rowsFit) {
        if (columns > rows && rows < visibleRows) {
          columns--;
          rows = itemCount / columns;
          if (rows * columns < itemCount) {
            rowsFit = false;
            continue;
          }
          rowsFit = true;
          continue;
        }
        int row = 0;
        while (row < rows) {
          ItemList images = new ItemList();
          for (int column = 0; column < columns && row * columns + column < itemCount; ++column) {
            SafeImage image = getCell(row * columns + column);
            if (image != null) {
              images.addElement(image);
            }
          }
          ImageStrip strip = new ImageStrip(this, images, cellSize, cellSize);
          content.addItem(strip);
          ++row;
        }
        // Leftover width and height are split evenly to centre the grid. A grid taller than the
        // view gets no vertical margin, so it scrolls from the top.
        int marginX = (width - columns * cellSize) / 2;
        int marginY;
        if ((marginY = (height - rows * cellSize) / 2) < 0) {
          marginY = 0;
        }
        setContentMargins(marginX, marginX, marginY, marginY);
        return;
      }
      rows++;
      rowsFit = true;
    }
  }

  public int getCellWidth() {
    return 0;
  }

  public int getCellCount() {
    return 0;
  }

  public SafeImage getCell(int index) {
    return null;
  }

  public void onResult(int result) {
    if (result == 225) {
      goBack();
    }
    else if (result == 224) {
      listener.onResult(commandId);
    }
    else {
      super.onResult(result);
    }
  }

  public void handleKey(int which, int keyCode) {
    super.handleKey(which, keyCode);
    int action = 0;
    if ((action = mapKeyCode(keyCode)) == -11) {
      // The back key was already handled by super.handleKey.
    }
    else if (which == 6 && (action == 8 || action == -13)) {
      // Action 8 or -13 on key event 6 confirms, the same as the confirm command.
      onResult(224);
    }
    else {
      // Actions 2 and 5 move the column and actions 1 and 6 move the row, each wrapping around at
      // the edges; other actions leave the cell unchanged.
      if (which == 6 || which == 7) {
        int column = 0;
        int row = 0;
        column = selected % columns;
        row = selected / columns;
        if (action == 2) {
          if (--column < 0) {
            column = columns - 1;
          }
        }
        else if (action == 5) {
          if (++column >= columns) {
            column = 0;
          }
        }
        else if (action == 1) {
          if (--row < 0) {
            row = rows - 1;
          }
        }
        else if (action == 6) {
          if (++row >= rows) {
            row = 0;
          }
        }
        selected = row * columns + column;
        // Wrapping into the short last row can land past the last cell, and the last cell is then
        // chosen instead. With 10 cells in 4 columns, moving down from cell 6 gives 10, which is
        // clamped to 9.
        if (selected >= itemCount) {
          selected = itemCount - 1;
        }
        // Selecting the row strip lets the content scroll it into view.
        selectItem(row);
      }
    }
  }

  public void dispatchPointer(int what, int xPos, int yPos) {
    super.dispatchPointer(what, xPos, yPos);

    if (what == 9 && xPos >= content.m_marginLeft && xPos < content.m_marginLeft + columns * cellSize) {

      int top = headerBar.getHeight() + content.m_marginTop; // top
      int bottom;
      // The hit area ends at whichever is higher on screen: the grid's bottom edge or the top of
      // the bottom bar.
      if (getHeight() - bottomBar.getHeight() < headerBar.getHeight() + content.m_marginTop + rows * cellSize)
        bottom = getHeight() - bottomBar.getHeight();
      else
        bottom = headerBar.getHeight() + content.m_marginTop + rows * cellSize;

      if (yPos >= top && yPos < bottom) {

        int column = (xPos - content.m_marginLeft) / cellSize;
        // Adding the scroll offset turns the screen y into a grid row.
        int row = (content.getScrollOffset() + yPos - headerBar.getHeight() - content.m_marginTop) / cellSize;
        int index;
        // Taps on the empty tail of the last row are ignored.
        if ((index = row * columns + column) < itemCount) {
          selected = index;
          selectItem(row);
        }
      }
    }
  }

  protected int getSelectedCell() {
    return selected;
  }
}
