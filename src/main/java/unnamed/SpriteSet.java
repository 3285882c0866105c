package unnamed;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A picture strip's square frames (tag 3). An animation runs over frames start to end - 1 (mode 2
 * loops); one never put covers the strip.
 */
public final class SpriteSet extends Value {
    /**
     * One set per picture, so every get for the same picture returns the same set and its
     * animations.
     */
    private static final Map<PictureValue, SpriteSet> sets = new WeakHashMap<>();
    public PictureValue picture;
    public int offsetX;
    public int offsetY;
    /** start, end and mode of each animation. */
    private int[][] animations = new int[0][];
    private int animation;
    private byte flags;

    private SpriteSet(PictureValue picture) {
        super(3);
        this.picture = picture;
        // The hotspot is copied once; later changes to the picture's offsets do not reach the set.
        this.offsetX = picture.offsetX;
        this.offsetY = picture.offsetY;
    }

    public static SpriteSet get(int picture) {
        return sets.computeIfAbsent((PictureValue) Interpreter.vm.refs[picture], SpriteSet::new);
    }

    public void put(int animation, int start, int end, int mode) {
        // Grows to fit the index and never shrinks; skipped slots stay null and read as the whole
        // strip. A negative index throws.
        this.animations = Arrays.copyOf(this.animations, Math.max(animation + 1, this.animations.length));
        this.animations[animation] = new int[] {start, end, mode};
    }

    private int[] animation(int animation) {
        return animation >= 0 && animation < this.animations.length && this.animations[animation] != null
                ? this.animations[animation] : new int[] {0, getLength(), 0};
    }

    public int getStart(int animation) {
        return animation(animation)[0];
    }

    public int getEnd(int animation) {
        return animation(animation)[1];
    }

    public int getMode(int animation) {
        return animation(animation)[2];
    }

    public int getCount(int animation) {
        return getEnd(animation) - getStart(animation);
    }

    public int getSize() {
        return this.animations.length;
    }

    public int getLength() {
        // Frames are square, so the count is width / height rounded down: a 100 by 16 strip has 6
        // frames.
        return this.picture.image.getWidth() / this.picture.image.getHeight();
    }

    public boolean isFrameSet(int frame) {
        return frame >= 0 && frame < getLength();
    }

    /** Selects the animation drawn and its flags (1 mirrors it). */
    public void init(int animation, byte flags) {
        this.animation = animation;
        this.flags = flags;
    }

    /** The frame drawn: the selected animation's first. */
    public int getFirst() {
        // Only the start frame is drawn; nothing here steps through the frames.
        return getStart(this.animation);
    }

    /** Draws the current frame with its hotspot at the canvas origin. */
    public void draw(Canvas canvas) {
        // Negating the offsets puts the hotspot at the origin.
        drawAt(canvas, -this.offsetX, -this.offsetY);
    }

    void drawAt(Canvas canvas, int x, int y) {
        // Frame numbers above 127 wrap when narrowed to byte.
        canvas.drawPicture(this.picture, x, y, (byte) getFirst(), this.flags);
    }

    public boolean contains(int animation, int frame) {
        return frame >= getStart(animation) && frame < getEnd(animation);
    }

    /** How many frames of the animation lie in from to to - 1. */
    public int countIn(int animation, int from, int to) {
        // Animation 2 to 6 over 4 to 10 gives min(10, 6) - max(4, 2) = 2.
        return Math.max(0, Math.min(to, getEnd(animation)) - Math.max(from, getStart(animation)));
    }

    /** The first animation holding the frame, -1 when none does. */
    public int indexOf(int frame) {
        for (int i = 0; i < this.animations.length; i++) {
            // Null slots are skipped, so a frame found only through the default covering the whole
            // strip gives -1.
            if (this.animations[i] != null && contains(i, frame)) {
                return i;
            }
        }
        return -1;
    }

    /** The area the frame covers with its hotspot at (x, y), null when there is no such frame. */
    public RectValue findSprite(int frame, int x, int y) {
        int side = this.picture.image.getHeight();
        // The square is as tall as the strip and is placed with its hotspot at (x, y).
        return isFrameSet(frame) ? new RectValue(x - this.offsetX, y - this.offsetY, side, side) : null;
    }
}
