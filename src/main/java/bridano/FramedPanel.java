/*
 * Shows a row of icon-and-text entries, with wrapping enabled, between two border strips that
 * carry a left and a right icon. Tapping the left strip moves down and tapping the right strip
 * moves up. setSize narrows the inner list by both borders, so drawItem paints the borders outside
 * it and translates the list in by borderWidth + 1. Entries stay ordered by kind, then text, via
 * findInsertIndex, and each carries a key from groupKey that indexOfGroup searches for.
 * needsLayout makes only the first inserted entry become selected.
 */
package bridano;

final class FramedPanel extends ScrollPanel
{
	private int borderWidth;
	private SafeImage icon;
	private SafeImage badge;

	private boolean needsLayout = true;

	public FramedPanel(GameScreen parent)
	{
		super(parent, parent.getViewWidth(), computeHeight(parent.getFont().getHeight(), parent.hasPointerEvents()), 1);

		this.setMargins(0, 0, 0, 0);
		this.m_noBgFill = true;

		this.setBgColor(0xd6d9e5);
		this.setFgColor(0xffffff);
		this.setTextColor(0);
		this.setHighlightColor(0);
		this.icon = IconSet.getIcon(23 /* left */);
		this.badge = IconSet.getIcon(22 /* right */);

		// With pointer input a border is as wide as the row is tall, giving a square tap target;
		// otherwise it matches the scroll bar width.
		this.borderWidth = parent.hasPointerEvents() ? itemHeight : getScrollBarWidth();

		this.setWrapping(true);
		this.m_selectedIndex = 0;

		// Repeated once borderWidth is set, so the overridden setSize can subtract both borders
		// from the view width. Any sizing done during the super call saw borderWidth as 0.
		this.setSize(parent.getViewWidth(), computeHeight(parent.getFont().getHeight(), parent.hasPointerEvents()));
	}

	public final void drawItem(Graphics2 g, boolean hasFocus)
	{
		g.setColor(this.getBackgroundColor());

		// The fill spans both borders plus the inner list, because itemWidth holds only the inner
		// width stored by setSize.
		g.fillRect(0, 0, this.itemWidth + 2 * this.borderWidth, this.itemHeight);

		g.setStrokeStyle (0);
		g.setColor (this.getBorderColor());
		g.drawLine(0, itemHeight - 1 - 1, itemWidth + 2 * this.borderWidth - 1, itemHeight - 1 - 1);
		g.drawLine(0, itemHeight - 1, itemWidth + 2 * this.borderWidth - 1, itemHeight - 1);

		g.drawLine(0, 0, itemWidth + 2 * this.borderWidth - 1, 0);

		if (icon != null)
		{
			// Anchor 3 centres each icon in its strip: x is the strip's middle and y the row's
			// middle.
			g.drawImage(icon, borderWidth / 2, itemHeight / 2, 3);
		}

		if (badge != null)
		{
			g.drawImage(badge, borderWidth + itemWidth + borderWidth / 2, itemHeight / 2, 3);
		}

		int x = g.getTranslateX();
		int y = g.getTranslateY();
		// The inner list paints at its own origin, so the origin is shifted past the left border
		// plus one pixel.
		g.translate(this.borderWidth + 1, 0);
		super.drawItem(g, hasFocus);
		// Translating by the difference restores the saved origin even if super.drawItem left a
		// translation of its own behind.
		g.translate(x - g.getTranslateX(), y - g.getTranslateY());

		g.setStrokeStyle (0);
		g.setColor(this.getBorderColor());
		// The dividers are drawn after the list so the list's painting cannot cover them.
		g.drawLine(this.borderWidth, 0, this.borderWidth, itemHeight - 1);
		g.drawLine(this.borderWidth + this.itemWidth, 0, this.borderWidth + this.itemWidth, itemHeight - 1);
	}

	public final void setSize(int width, int height)
	{
		super.setSize(width - 2 * this.borderWidth, height);
	}

	public final int indexOfGroup(String key, Contact group)
	{
		// Searches from the end and returns the last entry whose key matches, or -1. A null group
		// keys on "group:" plus the name; otherwise the key is the group's jid.
		key = groupKey(key, group);

		for (int i = m_items.size() - 1; i >= 0; --i)
		{
			IconTextItem item = (IconTextItem) m_items.elementAt(i);
			if (item != null && item.getKey().equals(key))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the first position holding a larger kind, or the same kind with text sorting after
	 * url, so entries stay ordered and ties go after existing equals. Example: kinds [1,2,2] with
	 * texts b,a,c and a new kind-2 "b" returns 2.
	 */
	private int findInsertIndex(String url, int kind)
	{
		for (int i = 0; i < m_items.size(); ++i)
		{
			IconTextItem existing = (IconTextItem) m_items.elementAt(i);
			if (existing != null)
			{
				if (kind < existing.getKind())
				{
					return i;
				}
				else if (kind == existing.getKind() && existing.getText().compareTo(url) > 0)
				{
					return i;
				}
			}
		}

		return m_items.size();
	}

	public final int addEntry(String name, SafeImage icon, Contact group, int kind)
	{
		return this.insertEntry(name, icon, group, kind, false);
	}

	private int insertEntry(String name, SafeImage icon, Contact group, int kind, boolean reveal)
	{
		int selected = getSelectedIndex();

		int index = this.findInsertIndex(name, kind);
		this.insertItem(index, new IconTextItem(this, name, icon, group, kind, groupKey(name, group)));

		// Inserting at or before the selected row pushes that row down one place, so the selection
		// follows it.
		if (index <= selected && selected >= 0)
		{
			// insert before selected item adjust index
			this.setSelected(selected + 1, false);
		}

		// Only the very first insertion selects the new entry; needsLayout then stays false.
		if (needsLayout)
		{
			this.needsLayout = false;
			this.setSelected(index, reveal);
		}

		return index;
	}

	private static String groupKey(String name, Contact group)
	{
		return group == null ? "group:" + name : group.jid;
	}

	private static int computeHeight(int fontHeight, boolean pointerEvents)
	{
		final int margin = 2;

		// The row is the font height (at least 16) plus three 2-pixel margins, plus 2/7 of the
		// font height with pointer input. Example: font 14 with pointer gives 16 + 6 + 4 = 26.
		return (16 > fontHeight ? 16 : fontHeight) +
				margin + margin + margin + (pointerEvents ? fontHeight * 2 / 7
						: 0);
	}

	public final int preferredHeight ()
	{
		return computeHeight(getFont ().getHeight (), getContainer ().hasPointerEvents ());
	}

	public final void onPress(int x, int y)
	{
		// Tap on border.
		if (x >= 0 && x < this.borderWidth && y >= 0 && y < this.itemHeight)
		{
			// Move down.
			this.moveDown ();
			return;
		}
		if (x >= this.borderWidth + this.itemWidth && x < this.itemWidth + 2 * this.borderWidth &&
				y >= 0 && y < this.itemHeight)
		{
			// Move up.
			this.moveUp ();
			return;
		}

		// Other taps are shifted left by the border so the list gets coordinates relative to its
		// own origin. The current selection is then re-applied without revealing it.
		super.onPress(x - this.borderWidth, y);
		this.setSelected (this.getSelectedIndex (), false);
	}

	/**
	 * Drags are ignored, so dragging never scrolls this row.
	 */
	public final void onDrag(int x, int y)
	{
	}

	public final void onRelease(int x, int y)
	{
		// Tap on border.
		if (x >= 0 && x < this.borderWidth && y >= 0 && y < this.itemHeight)
		{
			return;
		}
		if (x >= this.borderWidth + this.itemWidth && x < this.itemWidth + 2 * this.borderWidth &&
				y >= 0 && y < this.itemHeight)
		{
			return;
		}
		super.onRelease(x - this.borderWidth, y);
	}
}
