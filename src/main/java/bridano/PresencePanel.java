/*
 * Shows one file transfer as a framed row of text: direction, file name, size in KB and a status
 * chosen from the transfer's state. The panel registers itself as the transfer's tracker.
 * markDirty only sets a flag and asks the container to repaint. The next drawItem then rebuilds
 * the text through setSize before drawing.
 */
package bridano;

final class PresencePanel extends ListItem {

	private TransferTask transfer = null;
	private boolean dirty = false;

	public PresencePanel(GameScreen screen, TransferTask transfer) {
		super(screen, new TextLayout("", screen.getFont(), screen.getTextColor()), null, true,null);

		this.transfer = transfer;
		leftIcon = IconSet.getIcon(30);
		setSize(itemWidth, itemHeight);

		// Registered after the first setSize, so the text already exists when the transfer reports
		// changes.
		this.transfer.setTracker(this);
	}

	public final void drawItem(Graphics2 g, boolean selected) {
		if (dirty) {
			dirty = false;
			reposition();
		}

		super.drawItem(g, selected);

		g.setStrokeStyle(0);
		g.setColor(0xc0c0c0);
		g.drawRect(0, 0, itemWidth - 1, getHeight() - 1);
	}

	public final void setSize(int w, int h) {
		// The text is rebuilt before super.setSize so the measured height fits the new lines.
		buildInfoItems();

		super.setSize(w, h);
		// One extra pixel for the grey frame drawn around the row.
		rowHeight += 1;
	}

	public final TransferTask getTransfer() {
		return transfer;
	}

	private void reposition() {
		setSize(itemWidth, itemHeight);
	}

	private void buildInfoItems() {
		if (transfer == null)
			return;

		String status = "";
		ItemList items = new ItemList();
		TextFont font = getContainer().getFont();

		if (transfer.getKind() == 2)
			items.addElement(new ListItem2(Localizer.get(201) + "\n", font, 0,0));
		else
			items.addElement(new ListItem2(Localizer.get(202) + "\n", font, 0,0));

		items.addElement(new ListItem2(Localizer.get(203) + ": " + transfer.getFileName() + "\n", font, 0,0));

		ListItem2 size = new ListItem2(Localizer.get(29) + ": " + StringUtil.formatKilobytes(transfer.getSize()) + " KB", font, 0, 0);
		// Kind 2 with state 4 adds an extra note after the size, written with the 255
		// arguments.
		if (transfer.getKind() == 2 && transfer.getState() == 4) {
			// The size run gets no line break here because the note follows it on the same line.
			items.addElement(size);

			ListItem2 reason = new ListItem2(" (" + Localizer.get(212) + ")\n", font, 255, 255);
			items.addElement(reason);
		} else {
			size.label += "\n";
			items.addElement(size);
		}

		// Unknown state values leave the status empty.
		switch (transfer.getState()) {
		case 1:
			status = Localizer.get(transfer.getKind() == 2 ? 204 : 205);
			break;

		case 2:
			status = Localizer.get(206);
			break;

		case 3:
			// In state 3 the status shows the progress in KB, with the leading word chosen by
			// kind.
			status = (transfer.getKind() == 2) ? Localizer.get(33) + " " + StringUtil.formatKilobytes(transfer.getProgress()) + " KB" :
			Localizer.get(34) + " " + StringUtil.formatKilobytes(transfer.getProgress()) + " KB";
			break;

		case 4:
			status = Localizer.get(207);
			break;

		case 5:
			status = Localizer.get(208);
			break;

		case 6:
			status = Localizer.get(209);
			break;

		case 7:
			status = Localizer.get(210);
			break;
		}

		items.addElement(new ListItem2(Localizer.get(54) + ": " + status, font, 0,0));

		text = new TextLayout(items);
	}

	public final void markDirty() {
		dirty = true;
		getContainer().refresh();
	}

	public final boolean isActionKey(int keyCode) {
		switch (keyCode) {
		// Key code 10 also counts as an action on this panel.
		case 10:
			return true;

		default:
			return super.isActionKey(keyCode);
		}
	}
}
