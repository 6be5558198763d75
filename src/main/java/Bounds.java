/**
 * A rectangle with an id: a part of a sprite frame, a hit region or a menu cell.
 */
public final class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;

    public Bounds(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
