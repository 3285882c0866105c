/*
 * Records drawing calls as one flat short array, each a command code followed by its operands, and
 * paint replays them in order through a Graphics2D moved to and clipped by bounds. add grows the
 * buffer by 128 shorts when a command would not fit, and reset only rewinds the count, so the
 * array never shrinks. Paint steps from code to code using SIZES, so the operand counts written by
 * add and those in SIZES must agree for every code.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;

/**
 * A canvas (tag 6): a display list of command codes and operands as shorts (a colour takes two),
 * painted onto the screen within its bounds.
 */
public final class Canvas extends Value {
    /** The operand count of each command code. */
    private static final int[] SIZES = {0, 4, 4, 6, 4, 4, 6, 5, 2, 4, 6};
    /**
     * Screen area paint draws into; every recorded coordinate is relative to its top left corner.
     */
    public RectValue bounds;
    public short[] commands = new short[0];
    /**
     * Counts shorts in use, codes and operands together, not commands.
     */
    public int commandCount;
    public int capacity;

    public Canvas(RectValue bounds) {
        super(6);
        this.bounds = bounds;
        grow(128);
    }

    /**
     * Arrays.copyOf keeps the recorded shorts and pads the new tail with zeros.
     */
    public void grow(int n) {
        this.capacity += n;
        this.commands = Arrays.copyOf(this.commands, this.capacity);
    }

    private void add(int code, int... operands) {
        // One step of 128 always suffices, since the longest command takes 7 shorts.
        if (this.commandCount + 1 + operands.length > this.capacity) {
            grow(128);
        }
        this.commands[this.commandCount++] = (short) code;
        for (int operand : operands) {
            // Each operand is cut to 16 bits, so 40000 is stored as -25536.
            this.commands[this.commandCount++] = (short) operand;
        }
    }

    public void fillRectShape(int x, int y, int width, int height) {
        add(1, x, y, width, height);
    }

    public void fillRectangle(RectValue r) {
        fillRectShape(r.x, r.y, r.width, r.height);
    }

    public void drawRectShape(int x, int y, int width, int height) {
        add(2, x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        add(3, x, y, width, height, arcWidth, arcHeight);
    }

    public void setClip(RectValue r) {
        add(4, r.x, r.y, r.width, r.height);
    }

    public void drawLineShape(int x1, int y1, int x2, int y2) {
        add(5, x1, y1, x2, y2);
    }

    /** Copies the area r to (x, y). */
    public void drawRegion(int x, int y, RectValue r) {
        add(6, x, y, r.x, r.y, r.width, r.height);
    }

    /** Draws a frame of the picture strip with its top left corner at (x, y); flag 1 mirrors it. */
    public void drawPicture(PictureValue picture, int x, int y, byte frame, byte flags) {
        add(7, picture.handle, x, y, frame, flags);
    }

    public void setColor(int color) {
        // The colour is split into its high and low 16 bits: 0x00FF8040 is stored as 0x00FF and
        // (short) 0x8040.
        add(8, color >> 16, color);
    }

    public void drawString(TextValue text, PointValue font, int x, int y) {
        add(9, text.handle, font.handle, x, y);
    }

    /** Inverts the colours inside a rounded rectangle. */
    public void drawRectangleInverted(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        add(10, x, y, width, height, arcWidth, arcHeight);
    }

    public void reset() {
        this.commandCount = 0;
    }

    void paint(Graphics2D screen) {
        // The copy's origin is the bounds corner and its clip the bounds, leaving the caller's
        // Graphics2D as it was.
        Graphics2D g = (Graphics2D) screen.create(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        // Each paint starts black until a colour command runs.
        g.setColor(Color.BLACK);
        for (int i = 0; i < this.commandCount; i += 1 + SIZES[this.commands[i]]) {
            short[] a = Arrays.copyOfRange(this.commands, i + 1, i + 1 + SIZES[this.commands[i]]);
            switch (this.commands[i]) {
                case 1:
                    g.fillRect(a[0], a[1], a[2], a[3]);
                    break;
                case 2:
                    g.drawRect(a[0], a[1], a[2], a[3]);
                    break;
                case 3:
                    g.drawRoundRect(a[0], a[1], a[2], a[3], a[4], a[5]);
                    break;
                case 4:
                    // A clip never reaches outside the canvas.
                    g.setClip(0, 0, this.bounds.width, this.bounds.height);
                    // Resetting first makes each clip command replace the previous clip instead of
                    // narrowing it.
                    g.clipRect(a[0], a[1], a[2], a[3]);
                    break;
                case 5:
                    g.drawLine(a[0], a[1], a[2], a[3]);
                    break;
                case 6:
                    // copyArea takes the source and a distance, so copying from (10, 0) to (30, 5)
                    // moves by (20, 5).
                    g.copyArea(a[2], a[3], a[4], a[5], a[0] - a[2], a[1] - a[3]);
                    break;
                case 7: {
                    PictureValue picture = (PictureValue) Interpreter.vm.refs[a[0]];
                    // Frames are squares as wide as the strip is high, placed left to right, so
                    // frame 2 of a 16-high strip reads source columns 32 to 48.
                    int side = picture.image.getHeight();
                    // Flag bit 1 swaps the destination's x ends, which flips the frame; for side
                    // 16 at x 10 it draws from 26 back to 10.
                    int mirror = (a[4] & 1) * side;
                    g.drawImage(picture.image, a[1] + mirror, a[2], a[1] + side - mirror, a[2] + side,
                            a[3] * side, 0, a[3] * side + side, side, null);
                    break;
                }
                case 8:
                    // Masking the low half undoes its sign extension: -32704 gives 0x8040, joined
                    // with 0x00FF0000 back into 0x00FF8040.
                    g.setColor(new Color(a[0] << 16 | a[1] & 0xFFFF));
                    break;
                case 9:
                    g.setFont(((PointValue) Interpreter.vm.refs[a[1]]).font());
                    // Java draws text from its baseline, so adding the ascent puts the text's top
                    // at the recorded y.
                    g.drawString(Interpreter.vm.refs[a[0]].toString(), a[2], a[3] + g.getFontMetrics().getAscent());
                    break;
                case 10:
                    // XOR mode flips each pixel by the paint colour XOR this one, which is all
                    // ones here, so every pixel under the shape is inverted.
                    g.setXORMode(new Color(~g.getColor().getRGB()));
                    g.fillRoundRect(a[0], a[1], a[2], a[3], a[4], a[5]);
                    // Back to normal painting so later commands overwrite pixels again.
                    g.setPaintMode();
                    break;
            }
        }
    }
}
