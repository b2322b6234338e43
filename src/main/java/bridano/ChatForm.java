/*
 * Chat message list with two overlays: a strip below the list holding a lazily created contact
 * text field, shown while expanded, and an icon-plus-text placeholder painted over the list while
 * its text is non-empty. setSize keeps the full height in layoutHeight and gives the list that
 * height minus the strip when expanded, so setExpanded re-runs setSize to shrink or restore the
 * list. addMessage builds styled runs, time separators, collapsing and link actions, then clears
 * the placeholder. Keys and pointer events go either to the list or to the contact field.
 */
package bridano;

final class ChatForm extends MessageList {
	private boolean scrollable;
	private TextField contactField;
	private StyledText inputField;
	private ImageItem inputHandler;
	private int layoutHeight;
	/**
	 * Passed to mapAction for collapsible messages without links; zero or less maps nothing.
	 */
	private int maxLines;
	/**
	 * Starts at second 0, so the first message always gets a date-and-time separator.
	 */
	private Timestamp lastMessageTime;

	private String statusText = "";
	private String lastStatus = "";

	private boolean selectionMode;
	private boolean expanded;
	private int expandedHeight;
	/**
	 * Passed to mapAction for messages that contain links; zero or less maps nothing.
	 */
	private int ringIntervalMillis;


	public ChatForm(GameScreen displayable, int width, int height, boolean scrollable, int ringIntervalMillis, int maxLines) {
		super(displayable, width, height);

		setAutoScroll(true);
		setForceHighlight(true);
		this.ringIntervalMillis = ringIntervalMillis;
		this.maxLines = maxLines;

		lastMessageTime = new Timestamp(0);
		this.scrollable = true;
		expanded = false;
		layoutHeight = height;

		this.scrollable = scrollable;

		setFont(StringUtil.newFontMetrics(SettingsStore.defaultFontSize));
		// The overlay is not a list item, so its height changes go to the screen, not to the list.
		inputHandler = new ImageItem(getContainer(), null);
			inputField = new StyledText(getContainer(), "", new TextFont(0, 0, 8), 1);
			inputField.setColor(0x999999);
		
		setBgColor(0xFFFFFF);
		setFgColor(0xD6D9E5);

		expandedHeight = 0;
		selectionMode = false;
		setWrapModes(false, true);
		// Applies the layout once at the constructor size; the contact field does not exist yet,
		// so no height is reserved for the strip.
		setSize(this.itemWidth, this.itemHeight);
	}


	public final void setInputIcon(SafeImage icon) {
		inputHandler.setImage(icon);
	}


	public final void setInputText(String text) {
		inputField.setText(text);
		inputField.setColor(0x999999);
	}


	public final void drawItem(Graphics2 g, boolean isFocused) {
		super.drawItem(g, isFocused);

		// The list was sized itemHeight tall, so the strip occupies the expandedHeight pixels just
		// below it, topped by a separator line.
		if (expanded) {
			g.setColor(getBackgroundColor());
			g.fillRect(0, itemHeight, itemWidth, expandedHeight);
			g.setFont(m_font);
			g.setStrokeStyle(0);
			g.drawLine(0, itemHeight, itemWidth - 1, itemHeight);

			int ox = g.getTranslateX();
			int oy = g.getTranslateY();

			int simpleOffsetY = itemHeight + 1;

			// While expandedHeight is the field height plus 1, as setSize and createContactField
			// leave it, the centering term is 1/2 = 0 and the field sits right under the
			// separator.
			int centeredOffsetY = simpleOffsetY + (expandedHeight - contactField.getHeight()) / 2;

			int offsetY = centeredOffsetY;

			g.translate(m_marginLeft, offsetY);

			contactField.drawItem(g, isFocused && selectionMode);
			g.translate(ox - g.getTranslateX(), oy - g.getTranslateY());

			if (isFocused && selectionMode) {
				g.setStrokeStyle(0);
				g.setColor(0x2255BB);
				for (int i = 0; i < 2; i++) {
					g.drawRect(i, itemHeight + i, itemWidth - i * 2 - 1, expandedHeight - i * 2 - 1);
				}
			}
		}

		// While the placeholder text is set, the list area is blanked and the icon and text are
		// stacked in it.
		if (inputField.getText().length() > 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, itemWidth, itemHeight);

			int ox = g.getTranslateX();
			int oy = g.getTranslateY();

			int totalHeight = inputHandler.getHeight() + inputField.getHeight();

			int yOffset = 0;
			// Centered only when both fit: with itemHeight 200 and a 40-pixel stack, yOffset is
			// 80; taller stacks are top-aligned.
			if (totalHeight <= itemHeight) {
				yOffset = (itemHeight - totalHeight) / 2;
			}

			g.translate(0, yOffset);
			inputHandler.drawItem(g, false);

			g.translate(0, inputHandler.getHeight());
			inputField.drawItem(g, false);
			
			g.translate(ox - g.getTranslateX(), oy - g.getTranslateY());
		}
	}


	public final void setSize(int w, int h) {
		layoutHeight = h;

		if (contactField != null) {
			contactField.setSize(getViewWidth(), getViewHeight());
			expandedHeight = contactField.getHeight() + 1;
		}

		super.setSize(w, h - (expanded ? expandedHeight : 0));

		inputField.setSize(w, h);
		inputHandler.setSize(w, h);
	}


	public final void addMessage(
		String nick,
		String date,
		int nickColor,
		TextFont nickFont,

		String metaInfo,
		int metaColor,
		TextFont metaFont,

		String message,
		int textColor,
		TextFont textFont,

		boolean lastItem,
		int ticks) {

		// Runs are ordered meta info, nick, date, then the message, with single-space runs as
		// separators.
		ItemList content = new ItemList();

		if (metaInfo.length() > 0) {
			content.addElement(new ListItem2(metaInfo, metaFont, metaColor, metaColor, null));
			content.addElement(new ListItem2(" ", metaFont, metaColor, metaColor, null));
		}

		if (nick.length() > 0) {
			content.addElement(new ListItem2(nick, nickFont, nickColor, nickColor, null));

			if (date.length() > 0) {
				content.addElement(new ListItem2(date, nickFont, nickColor, nickColor, null));
			}

			content.addElement(new ListItem2(" ", nickFont, nickColor, nickColor, null));
		}

		ItemList urls = new ItemList();
		// With ticks 0 the message is one plain run; otherwise it is split into link runs and text
		// runs, and text runs without an icon are split further by formatting and emphasis.
		if (ticks == 0) {
			content.addElement(new ListItem2(message, textFont, textColor, textColor));
		} else {
			ListItem2 complexItem = new ListItem2(message, textFont, textColor, textColor);


			ItemList links = TextLayout.splitLinks(complexItem);
			for (int i = 0; i < links.size(); i++) {
				ListItem2 item = (ListItem2) links.elementAt(i);
				if (item.linkType != 0) {
					String url = item.label;
					url = url.trim();
					if (url.endsWith(".") || url.endsWith(",")) url = url.substring(0, url.length() - 1);

					if (item.linkType == 2) url = "conference://" + url;
					else if (item.linkType == 1 && !(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) url = "http://" + url;

					urls.insertElementAt(url, urls.size());

					item.fgColor = 0xFF;
					item.bgColor = 0xFF;

					content.addElement(item);
				} else {
					ItemList items = TextLayout.parseFormatting(item);
					for (int c = 0; c < items.size(); c++) {
						ListItem2 part = (ListItem2) items.elementAt(c);

						if (part.hasIcon()) {
							content.addElement(part);
						} else {
							ItemList strings = TextLayout.applyEmphasis(part);
							for (int d = 0; d < strings.size(); d++) {
								ListItem2 emphasisPart = (ListItem2) strings.elementAt(d);
								content.addElement(emphasisPart);
							}
						}
					}
				}
			}
		}

		// Messages with links get no line limit, which also turns off collapsing and the maxLines
		// actions below.
		int messageMaxLines = 0;
		if (urls.size() == 0) {
			messageMaxLines = SettingsStore.collapseLimit;
		}

		TextLayout layout = new TextLayout(content);
		CollapsibleItem item = new CollapsibleItem(this, layout, scrollable, messageMaxLines, false);
		item.setAlignment(SettingsStore.compactLayout ? 2 : 0);
		item.setMaxItems(5);

		if (!SettingsStore.hideTimestamps) {
			Timestamp currentTime = new Timestamp();
			// A separator row goes in before the message when more than 120 seconds have passed
			// since the last one; the first shows date and time, later ones only the time.
			if (currentTime.getSeconds() - lastMessageTime.getSeconds() > 60 * 2) {
				if (lastMessageTime.getSeconds() == 0) {
					lastMessageTime = currentTime;
					showStatus(lastMessageTime.formatDate() + " " + lastMessageTime.formatShortTime());
				} else {
					lastMessageTime = currentTime;
					showStatus(lastMessageTime.formatShortTime());
				}
			}
		}

		int index = addItem(item);

		if (messageMaxLines > 0 && SettingsStore.collapseThreshold > 0) {
			if (item.getItemCount() > SettingsStore.collapseThreshold) {
				item.setCollapsed(true);
			}
		}

		if (urls.size() > 0) {
			item.setItems(urls);

	if (ringIntervalMillis > 0) {
				item.mapAction(4, ringIntervalMillis);
				item.mapAction(5, ringIntervalMillis);
			}
		} else if (messageMaxLines > 0 && maxLines > 0) {
			item.mapAction(1, maxLines);
			item.mapAction(4, maxLines);
			item.mapAction(5, maxLines);
		}

		if (lastItem) {
			selectItem(index);
		} else {
			scrollToBottom();
		}

		// Any new message clears the placeholder icon and text, so drawItem stops painting over
		// the list.
		inputHandler.setImage(null);
		inputField.setText("");
	}


	private void showStatus(String status) {
		ListItem item = new ListItem(this, new TextLayout(status, getFont(), 0x999999), null, false);
		item.setAlignment(1);
		addItem(item);
	}


	public final void addItemFromField(FormItem item) {
		int index = addItem(item);

		selectItem(index);

		inputHandler.setImage(null);
		inputField.setText("");
	}


	/**
	 * Only an item answering true for action key 8 is treated as a BorderedBox; any other
	 * selection, or none, gives null.
	 */
	public final Contact getSelectedItem() {
		int selectedIndex = getSelectedIndex();
		if (selectedIndex >= 0) {
			FormItem item = (FormItem) m_items.elementAt(selectedIndex);
			if (item.isActionKey(8)) {
				Contact chatItem = ((BorderedBox) item).getOwner();
				return chatItem;
			}
		}

		return null;
	}


	public final void handleKey(int key) {
		// Keys 1, 6 and 8 drive the list with paging off; every other key goes to the contact
		// field, and its text length then shows or hides the strip. Before the field exists, those
		// keys are dropped.
		if (key == 1 || key == 6 || key == 8) {
			setPaged(false);
			super.handleKey(key);
		} else {
			if (contactField != null) {
				contactField.handleKey(key);
				setHasDraft(contactField.getString().length() > 0);
			}
		}
	}


	/**
	 * Same split as handleKey but with paging on; repeats do not update the draft state.
	 */
	public final void onKeyRepeat(int key) {
		if (key == 1 || key == 6 || key == 8) {
			setPaged(true);
			super.onKeyRepeat(key);
		} else {
			if (contactField != null) {
				contactField.onKeyRepeat(key);
			}
		}
	}


	public final void setExpanded(boolean expanded) {
		boolean old = this.expanded;
		// The field is created first so that expandedHeight is known before setSize subtracts it.
		if (contactField == null) createContactField();
		this.expanded = expanded;

		if (!this.expanded) selectionMode = false;

		// Only real transitions resize; collapsing also clears the field text, discarding the
		// draft.
		if (!old && this.expanded) {
			setSize(itemWidth, layoutHeight);
			contactField.setGravity(15);
			refresh();
		} else if (old && !this.expanded) {
			setSize(itemWidth, layoutHeight);
			contactField.setText("");
			contactField.setGravity(16);
			refresh();
		}
	}


	public final boolean isExpanded() {
		return expanded;
	}


	/**
	 * A draft shows the input strip, so it can be read before it is sent.
	 */
	public final void setHasDraft(boolean hasDraft) {
		setExpanded(hasDraft);
	}


	public final void handleAction(int action, int x, int y) {
		// When expanded, every pointer event below the list is consumed here, even outside the
		// strip or when it is not a press, drag or release. A touch above the list leaves
		// selection mode and goes to the list.
		if (expanded) {
			if (y > itemHeight) {
				// pointer events below the list go to the contact field
				if (y - itemHeight <= expandedHeight) {
					setSelectionMode(true);
					// The field is drawn one pixel below the separator and m_marginLeft in.
					int fieldY = y - itemHeight - 1;
					// With itemHeight 200, a touch at y 205 reaches the field at y 4.
					x -= m_marginLeft;
					if (action == 9) {
						contactField.onPress(x, fieldY);
						return;
					}
					if (action == 10) {
						contactField.onDrag(x, fieldY);
						return;
					}
					if (action == 11) {
						contactField.onRelease(x, fieldY);
						return;
					}
				}
				return;
			}
			setSelectionMode(false);
		}

		super.handleAction(action, x, y);
	}


	public final TextField getContactField() {
		if (contactField == null) createContactField();
		return contactField;
	}


	public final boolean isActionKey(int keyCode) {
		if (16 == keyCode) return true;
		return super.isActionKey(keyCode);
	}


	private void createContactField() {
		contactField = new TextField(this.getContainer(), "", "", 0, 1);
		// All three colors match the list background so the field blends into the strip.
		contactField.setNormalColor(getBackgroundColor());
		contactField.setSelectedColor(getBackgroundColor());
		contactField.setBackgroundColor(getBackgroundColor());
		contactField.setFont(StringUtil.newFontMetrics(SettingsStore.defaultFontSize));
		expandedHeight = contactField.getHeight() + 1;
	}


	public final boolean isSelectionMode() {
		return selectionMode;
	}


	public final void setSelectionMode(boolean s) {
		selectionMode = s;
	}


	public final String getStatusTitle() {
		return lastStatus;
	}


	public final String getStatusText() {
		return statusText;
	}
}
