/*
 * ChatCanvas menu that keeps a parallel ItemList of MenuEntry objects, one per form row at the
 * same index, which insertItem, removeItem and clearItems update together. Entries with hasFlag
 * become CheckBoxItems, and the others become ListItems whose actions 1, 4 and 5 map to
 * actionCode. In onResult, 224 goes back and 225 or actionCode act on the selected row. Rows named
 * "..." or ">..." open a TextInputBox whose command 223 or 221 inserts a new entry at the
 * selection. getItems copies each checkbox state back into its entry before returning the list.
 */
package bridano;

import javax.microedition.lcdui.Displayable;

/**
 * List implementation with label/value rows. Also has menus.
 */
class OptionList extends ChatCanvas
{
	public OptionList(DisplayManager navigator)
	{
		this(navigator, null, 0);
	}

	public OptionList(DisplayManager navigator, ResultListener resultListener, int action)
	{
		super(navigator);

		textPrompt = null;
		items = new ItemList();

		content.setForceHighlight(true);
		setBackgroundColor(0xffffff);
		setTextColor(0x000000);
		setSelectedColor(0xd6d9e5);
		setHighlightColor(0x000000);
		// No rows exist yet when this runs, so the loop inside does nothing, and later rows get
		// their mapping in insertItem.
		setListener(resultListener, action);
		content.setBgColor(0xffffff);
		content.setTextColor(0x000000);
		content.setFgColor(0xd6d9e5);
		content.setHighlightColor(0x000000);
		addCommand(225, 4, 1);
		addCommand(224, 1, 2);
	}

	public final void show(Displayable displayable)
	{
		// A title wider than the screen is left-aligned.
		if (getBoldFont().stringWidth(headerBar.getText()) > getWidth())
		{
			headerBar.setAlignment(0);
		}
		super.show(displayable);
	}

	public final void setListener(ResultListener resultListener, int action)
	{
		listener = resultListener;
		actionCode = action;
		// Every existing row is remapped, including CheckBoxItems, which insertItem leaves
		// unmapped. An action of 0 leaves earlier mappings untouched.
		for (int j = getItemCount() - 1; j >= 0; j--)
		{
			ListItem listitem = (ListItem)getItem(j);
			if (action != 0)
			{
				listitem.mapAction(1, action);
			}
			if (action != 0)
			{
				listitem.mapAction(4, action);
			}
			if (action != 0)
			{
				listitem.mapAction(5, action);
			}
		}
	}

	public void onResult(int command)
	{
		if (command == 224)
		{
			goBack();
		}
		else if (command != 225 && command != actionCode)
		{
			if (command == 222)
			{
				getNavigator().show(this);
			}
			else if (command == 223)
			{
				// The new entry goes in at the selected index, pushing the selected row down, and
				// the listener is told afterwards.
				insertItem(getSelectedIndex(), new MenuEntry(textPrompt.getString(), IconSet.getIcon(27)));
				if (listener != null && actionCode != 0)
				{
					listener.onResult(actionCode);
				}
			}
			else if (command == 221)
			{
				// The insert is skipped when an entry's name already equals the typed text, so
				// repeats are not added, but the list is shown again either way.
				if (indexOfName(textPrompt.getString()) == -1)
				{
					insertItem(getSelectedIndex(), new MenuEntry(textPrompt.getString(), textPrompt.getString(), true));
				}
				getNavigator().show(this);
			}
			else
			{
				super.onResult(command);
			}
		}
		else
		{
			int j;
			// When nothing is selected, the command is ignored.
			if ((j = getSelectedIndex()) >= 0)
			{
				String name = getSelectedName();
				String label = getSelectedText();
				if (name.equals("..."))
				{
					// The prompt title is the row label with " ..." removed, so "Add server ..."
					// becomes "Add server".
					String promptText = StringUtil.replaceAll(label, " ...", "");
					textPrompt = new TextInputBox(this, getNavigator(), promptText, "");
					textPrompt.addCommandById(223, 5, 4);
					textPrompt.addCommandById(222, 3, 2);
					textPrompt.showFrom(this);
				}
				else if (name.equals(">..."))
				{
					String promptText = StringUtil.replaceAll(label, " ...", "");
					textPrompt = new TextInputBox(this, getNavigator(), promptText, "");
					textPrompt.addCommandById(221, 5, 4);
					textPrompt.addCommandById(222, 3, 2);
					textPrompt.showFrom(this);
				}
				else if (listener != null && actionCode != 0)
				{
					listener.onResult(actionCode);
				}
			}
		}
	}

	public final void addItem(MenuEntry entry)
	{
		// The row count is the index one past the last row, so the entry is appended.
		insertItem(content.getItemCount(), entry);
	}

	public final void insertItem(int i, MenuEntry entry)
	{
		ListItem listitem = null;
		if (entry.hasFlag)
		{
			listitem = new CheckBoxItem(this, entry.label, entry.checked);
		}
		else
		{
			listitem = new ListItem(this, new TextLayout(entry.label, font, 0, 0), entry.icon, true);
			if (actionCode != 0)
			{
				listitem.mapAction(1, actionCode);
			}
			if (actionCode != 0)
			{
				listitem.mapAction(4, actionCode);
			}
			if (actionCode != 0)
			{
				listitem.mapAction(5, actionCode);
			}
		}
		// The form row and the entry go in at the same index, which keeps the index pairing that
		// getItems and the getters rely on.
		super.insertItem(i, listitem);
		items.insertElementAt(entry, i);
	}

	public final void removeItem(int i)
	{
		// Only the entry removal is bounds-checked, and super.removeItem receives i unchanged.
		if (i >= 0 && i < items.size())
		{
			items.removeElementAt(i);
		}
		super.removeItem(i);
	}

	public final void clearItems()
	{
		items.removeAllElements();
		super.clearItems();
	}

	public final ItemList getItems()
	{
		for (int i = content.getItemCount() - 1; i >= 0; i--)
		{
			FormItem formitem;
			// Rows answering true for key 5 are the CheckBoxItems, and index i is also used to
			// reach the matching entry.
			if ((formitem = content.getItem(i)).isActionKey(5))
			{
				CheckBoxItem checkboxitem = (CheckBoxItem)formitem;
				((MenuEntry)items.elementAt(i)).checked = checkboxitem.isChecked();
			}
		}

		return items;
	}

	/**
	 * Returns the entry's label field, while getSelectedName returns its name field.
	 */
	public final String getSelectedText()
	{
		int i;
		// The size check keeps a selected row that has no matching entry from throwing.
		if ((i = getSelectedIndex()) >= 0 && i < items.size())
		{
			return ((MenuEntry)items.elementAt(i)).label;
		}
		else
		{
			return "";
		}
	}

	public final String getSelectedName()
	{
		int i;
		if ((i = getSelectedIndex()) >= 0 && i < items.size())
		{
			return ((MenuEntry)items.elementAt(i)).name;
		}
		else
		{
			return "";
		}
	}

	public final int indexOfText(String s)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// The search returns the first match from the start, or -1 when none matches.
			if (((MenuEntry)items.elementAt(i)).label.equals(s))
			{
				return i;
			}
		}

		return -1;
	}

	public final int indexOfName(String s)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (((MenuEntry)items.elementAt(i)).name.equals(s))
			{
				return i;
			}
		}

		return -1;
	}

	public void keyPressed(int i)
	{
		super.keyPressed(i);
	}

	protected TextInputBox textPrompt;
	protected ItemList items;
	protected ResultListener listener;
	protected int actionCode;
}
