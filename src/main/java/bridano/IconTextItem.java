/*
 * Strip-style form item that shows an optional icon and a shortened label, tagged with a kind, a
 * key string and optionally a Contact. When a Contact is given, its icon comes from
 * TitledRow.iconForItem and is checked again on every draw. setSize computes the drawn width from
 * the padding, icon and label. drawItem uses that width for the fill and the borders.
 */
package bridano;

import javax.microedition.lcdui.Graphics;

final class IconTextItem extends FormItem {
    private String shortText = "";
    private String text = "";
    private Contact target;

    private SafeImage icon;
    private int width;
    private int padding;
    private int kind;
    private String key = "";

    public IconTextItem(GameScreen container, String text, SafeImage icon, Contact target, final int kind, final String key) {
        super(container);

        // Pointer devices get a quarter of the font height as padding, such as 4 for a 16-pixel
        // font; other devices get 1.
        this.padding = container.hasPointerEvents() ? container.getFont().getHeight() / 4 : 1;

        this.key = key;
        this.kind = kind;
        this.target = target;
        this.text = text;
        // Kind 2 keeps at most 8 characters and every other kind keeps 12, so "Conference room"
        // becomes "Conferen" for kind 2 and "Conference r" otherwise.
        this.shortText = kind == 2 ? this.text.substring(0, this.text.length() < 8 ? this.text.length() : 8) : this.text.substring(0, this.text.length() < 12 ? this.text.length() : 12);
        this.icon = target != null ? TitledRow.iconForItem(target) : icon;

        setSize(this.itemWidth, this.itemHeight);
    }

    public final void drawItem(Graphics2 g, boolean selected) {
        SafeImage realIcon;

        // Reads the contact's icon again on each draw, so a changed icon shows without rebuilding
        // the item.
        if (this.target != null && (realIcon = TitledRow.iconForItem(this.target)) != this.icon) this.icon = realIcon;

        if (selected) {
            g.setColor(getContainer().getSelectionColor());
            g.fillRect(0, 0, this.width, this.itemHeight);
        }

        // With padding 1 the content starts at x = 2; otherwise it starts at x = padding.
        int x = this.padding + (this.padding == 1 ? 1 : 0), y = 0;

        if (this.icon != null) {
            // Centers an icon shorter than the row, so a 12-pixel icon in a 20-pixel row gets y =
            // 4; taller icons start at 0.
            y = this.icon.getHeight() < this.itemHeight ? (this.itemHeight - this.icon.getHeight()) / 2 : 0;
            g.drawImage(this.icon, x, y, Graphics.TOP | Graphics.LEFT);

            x += this.icon.getWidth() + this.padding;
        }

        g.setColor(selected ? getContainer().getSelectedTextColor() : getContainer().getTextColor());
        TextFont baseFont = getContainer().getFont();
        g.setFont(baseFont);

        y = baseFont.getHeight() < this.itemHeight ? (this.itemHeight - baseFont.getHeight()) / 2 : 0;

        g.drawString(this.shortText, x, y, Graphics.TOP | Graphics.LEFT);

        g.setColor(getContainer().getBorderColor());
        g.setStrokeStyle(0);
        g.drawLine(this.width - 1, 0, this.width - 1, this.itemHeight - 1);

        g.drawLine(0, 0, this.width - 1, 0);

        // Selection thickens the frame with a second right line, a second top line and a left
        // edge.
        if (selected) {
           g.drawLine(this.width - 1 - 1, 0, this.width - 1 - 1, this.itemHeight - 1);
           g.drawLine(0, 1, this.width - 1, 1);
           g.drawLine(0, 0, 0, this.itemHeight - 1);
        }
    }

    public final int getHeight() {
        return this.width;
    }

    public final void setSize(int height, int width) {
        this.itemWidth = width;
        this.itemHeight = height;

        // With padding 1, a 16-pixel icon and a 40-pixel label, the width is 1 + 1 + 17 + 40 + 1 +
        // 2 = 62.
        this.width = this.padding + (this.padding == 1 ? 1 : 0) + (this.icon != null ? this.icon.getWidth() + this.padding : 0) + getContainer().getFont().stringWidth(this.shortText) + this.padding + 2;
    }

    public final String getText() {
        return this.text;
    }

    public final Contact getTarget() {
        return this.target;
    }

    public final int getKind() {
        return this.kind;
    }

    public final String getKey() {
        return this.key;
    }
}
