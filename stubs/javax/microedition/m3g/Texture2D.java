/*
 * Stand-in for the M3G API (JSR 184) class javax.microedition.m3g.Texture2D, which no registry serves.
 * It holds only the constructor the game calls; nothing is rendered.
 */
package javax.microedition.m3g;

public class Texture2D {
    private final Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }
}
