/*
 * Wraps an MIDP Image and reads its width and height once, at construction. Each factory calls
 * Image.createImage and returns null instead of throwing when that fails for any reason, so
 * callers must check for null.
 */
package bridano;

import javax.microedition.lcdui.Image;

final class SafeImage {

    public Image image;
    private int height;
    private int width;

    /**
     * Only reached with a non-null image, since each factory checks before wrapping.
     */
    private SafeImage(Image image) {
        this.image = image;
        this.height = this.image.getHeight();
        this.width = this.image.getWidth();
    }

    public static SafeImage load(String resource) {
    	Image image = null;
    	try {
    		image = Image.createImage(resource);
    	} catch (Throwable error) {}
    	
        if (image != null)
            return new SafeImage(image);
        else
            return null;
    }

    public static SafeImage crop(SafeImage original, int x, int y, int width, int height, int transform) {
    	Image image = null;
    	try {
    		// Also yields null when the rectangle lies outside the original image.
    		image = Image.createImage(original.image, x, y, width, height, transform);
    	} catch (Throwable error) {}
    	
        if (image != null)
            return new SafeImage(image);
        else
            return null;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public static SafeImage fromBytes(byte[] imagedata, int offset, int length) {
    	Image image = null;
    	try {
    		image = Image.createImage(imagedata, offset, length);
    	} catch (Throwable error) {}
    	
        if (image != null)
            return new SafeImage(image);
        else
            return null;
    }
}
