package unnamed;

/** A rectangle (tag 7). It is empty when its width or height is not positive. */
public final class RectValue extends Value {
    public short x;
    public short y;
    public short width;
    public short height;

    public RectValue(int x, int y, int width, int height) {
        super(7);
        setBounds(x, y, width, height);
    }

    public RectValue(RectValue other) {
        this(other.x, other.y, other.width, other.height);
    }

    public void setBounds(int x, int y, int width, int height) {
        // Narrowing wraps values outside the short range: 40000 becomes -25536.
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }

    public boolean isEmpty() {
        return this.width <= 0 || this.height <= 0;
    }

    public void moveBy(int dx, int dy) {
        // Compound assignment narrows back to short, so it wraps the same way.
        this.x += dx;
        this.y += dy;
    }

    public void copyFrom(RectValue other) {
        setBounds(other.x, other.y, other.width, other.height);
    }

    /** Takes other's position, and its size too when withSize is set. */
    public void setFrom(RectValue other, boolean withSize) {
        setBounds(other.x, other.y, withSize ? other.width : this.width, withSize ? other.height : this.height);
    }

    /** Grows to cover other when grow is set, else shrinks to the part shared with other. */
    public void mergeFrom(RectValue other, boolean grow) {
        if (grow) {
            unionWith(other);
        } else {
            intersectWith(other);
        }
    }

    public void intersectWith(RectValue other) {
        // Worked in int, so the sums do not wrap before clamping.
        int left = Math.max(this.x, other.x);
        int top = Math.max(this.y, other.y);
        int right = Math.min(this.x + this.width, other.x + other.width);
        int bottom = Math.min(this.y + this.height, other.y + other.height);
        // Disjoint rectangles end with zero width or height: x 0 width 10 against x 20 width 5
        // gives left 20, right 10, width 0.
        setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    /** The smallest rectangle covering both; an empty one adds nothing. */
    public void unionWith(RectValue other) {
        if (other.isEmpty()) {
            return;
        }
        // Without this an empty rectangle would stretch the union toward its position.
        if (isEmpty()) {
            copyFrom(other);
            return;
        }
        int left = Math.min(this.x, other.x);
        int top = Math.min(this.y, other.y);
        int right = Math.max(this.x + this.width, other.x + other.width);
        int bottom = Math.max(this.y + this.height, other.y + other.height);
        setBounds(left, top, right - left, bottom - top);
    }

    /** Rectangles that only share an edge do not overlap. */
    public static boolean overlaps(RectValue a, RectValue b) {
        // Edges are exclusive: x 0 width 10 does not overlap x 10. Emptiness is not checked, so a
        // zero-width rectangle strictly inside b counts as overlapping.
        return a.y + a.height > b.y && a.y < b.y + b.height
                && a.x + a.width > b.x && a.x < b.x + b.width;
    }
}
