/*
 * Stand-in for the M3G API (JSR 184) class javax.microedition.m3g.Image2D, which no registry serves.
 * It holds only what the game calls: the RGB format constant and the size constructor. Nothing is
 * rendered; the game only allocates one image at start-up.
 */
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;

    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
