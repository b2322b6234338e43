/*
 * Grid of SmileyTable images in which each cell is the tile size plus 6 pixels wide.
 * getSelectedText returns the selected smiley's code, or an empty string when no cell is selected.
 */
package bridano;

final class ItemList2 extends ImageGrid
{

	public ItemList2(DisplayManager displaymanager, String s, ResultListener resultlistener, int i)
	{
		super(displaymanager, s, resultlistener, i);
	}

	public final int getCellWidth()
	{
		return SmileyTable.getTileSize() + 6;
	}

	public final int getCellCount()
	{
		return SmileyTable.getCount();
	}

	public final SafeImage getCell(int i)
	{
		return SmileyTable.getImage(i);
	}

	public final String getSelectedText()
	{
		int i;
		if ((i = getSelectedCell()) >= 0)
		{
			return SmileyTable.getCode(i);
		}
		return "";
	}
}
