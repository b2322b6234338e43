/*
 * Fills a rectangle with a vertical brightness gradient drawn as horizontal lines, or with a flat
 * color when the intensity is 0.
 */
package bridano;

final class Drawing {
    public static void fillGradient(Graphics2 gfx, int x, int y, int w, int h, int baseColor, int intensity) {
        Drawing.fillGradient(gfx, x, y, w, h, baseColor, intensity, 0);
    }

    public static void fillGradient(Graphics2 gfx, int x, int y, int w, int h, int baseColor, int intensity, int maxSteps) {
        if (intensity == 0) {
            gfx.setColor(baseColor);
            gfx.fillRect(x, y, w, h);
            return;
        }
        int half = h / 2;
        int stepped = intensity;
        // maxSteps caps the brightness change per line. For example, h 20 gives half 10, and
        // intensity 100 with maxSteps 4 is lowered to 40.
        if (maxSteps != 0 && stepped / half > maxSteps) {
            stepped = half * maxSteps;
        }
        gfx.setStrokeStyle(0);
        // brightness grows towards the vertical middle and falls off again
        int dist = 0;
        while (dist < h) {
            int lineBrightness = dist < h - dist ? dist : h - dist;
            int lineColor = StringUtil.adjustBrightness(baseColor, lineBrightness * stepped / half);
            gfx.setColor(lineColor);
            gfx.drawLine(x, y + dist, x + w, y + dist);
            ++dist;
        }
    }
}
