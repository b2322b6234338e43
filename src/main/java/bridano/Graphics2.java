/*
 * A thin wrapper over MIDP Graphics that passes most calls straight through. It unwraps SafeImage
 * and TextFont to their platform objects and adds rounded rectangles built from lines and
 * triangles.
 */
package bridano;

import javax.microedition.lcdui.Graphics;

final class Graphics2 {
    private Graphics gfx;

    public Graphics2(Graphics wrapped) {
        this.gfx = wrapped;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.gfx.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int w, int h) {
        this.gfx.drawRect(x, y, w, h);
    }

    /**
     * Draws the four edges shortened by r at each end, then a diagonal line across each corner
     * instead of an arc. With x 0, w 20 and r 3, the top edge runs from 3 to 17 and the top-left
     * diagonal from (0,3) to (3,0). The right and bottom edges lie at x + w and y + h.
     */
    public final void drawRoundRect(int x, int y, int w, int h, int r) {
        this.gfx.drawLine(x, y + r, x, y + h - r);
        this.gfx.drawLine(x + r, y + h, x + w - r, y + h);
        this.gfx.drawLine(x + w, y + r, x + w, y + h - r);
        this.gfx.drawLine(x + r, y, x + w - r, y);
        this.gfx.drawLine(x, y + r, x + r, y);
        this.gfx.drawLine(x + w - r, y, x + w, y + r);
        this.gfx.drawLine(x + w, y + h - r, x + w - r, y + h);
        this.gfx.drawLine(x, y + h - r, x + r, y + h);
    }

    public final void drawImage(SafeImage img, int x, int y, int anchor) {
        this.gfx.drawImage(img.image, x, y, anchor);
    }

    public final void drawString(String str, int x, int y, int anchor) {
        this.gfx.drawString(str, x, y, anchor);
    }

    public final void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        this.gfx.drawSubstring(str, offset, len, x, y, anchor);
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.gfx.fillRect(x, y, w, h);
    }

    /**
     * Two overlapping rectangles cover a cross shape, and a triangle fills each corner notch,
     * cutting the corner diagonally. With r 0 the triangles collapse to points and the result is a
     * plain rectangle.
     */
    public final void fillRoundRect(int x, int y, int w, int h, int r) {
        this.gfx.fillRect(x + r, y, w - r * 2, h);
        this.gfx.fillRect(x, y + r, w, h - r * 2);
        this.gfx.fillTriangle(x, y + r, x + r, y, x + r, y + r);
        this.gfx.fillTriangle(x + w - r, y, x + w, y + r, x + w - r, y + r);
        this.gfx.fillTriangle(x + w, y + h - r, x + w - r, y + h, x + w - r, y + h - r);
        this.gfx.fillTriangle(x, y + h - r, x + r, y + h, x + r, y + h - r);
    }

    public final void setColor(int color) {
        this.gfx.setColor(color);
    }

    public final void setFont(TextFont f) {
        this.gfx.setFont(f.font);
    }

    public final void setStrokeStyle(int style) {
        this.gfx.setStrokeStyle(style);
    }

    /**
     * Translation adds to the current origin, and the clip getters below report values in the
     * translated coordinates.
     */
    public final void translate(int dx, int dy) {
        this.gfx.translate(dx, dy);
    }

    public final int getTranslateY() {
        return this.gfx.getTranslateY();
    }

    public final int getTranslateX() {
        return this.gfx.getTranslateX();
    }

    public final void clipRect(int x, int y, int w, int h) {
        this.gfx.clipRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        this.gfx.setClip(x, y, w, h);
    }

    public final int getClipY() {
        return this.gfx.getClipY();
    }

    public final int getClipX() {
        return this.gfx.getClipX();
    }

    public final int getClipHeight() {
        return this.gfx.getClipHeight();
    }

    public final int getClipWidth() {
        return this.gfx.getClipWidth();
    }
}
