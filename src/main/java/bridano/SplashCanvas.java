/*
 * Full-screen splash that paints the screen white and centres the talko.png image loaded with the
 * canvas; if that image cannot be loaded, it shows "Loading..." text instead.
 */
package bridano;

final class SplashCanvas extends GameCanvas {

    private SafeImage splashImage = SafeImage.load(Platform.getSeparator() + "talko" + ".png");

    public SplashCanvas() {
        setFullScreenMode(true);
    }

    public final void drawContent(Graphics2 g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (splashImage != null) {
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);

        } else {
            final TextFont smallBoldFont = new TextFont();
            g.setFont(smallBoldFont);

            g.setColor(0x000000);
            // The y value leaves equal space above and below one line of the font.
            g.drawString("Loading...", getWidth() / 2, (getHeight() - smallBoldFont.getHeight()) / 2, 17);
        }
    }
}
