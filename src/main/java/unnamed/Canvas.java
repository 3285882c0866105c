package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;

/**
 * A canvas (tag 6): a display list over its bounds. Each draw call appends its command code and
 * its operands, narrowed to short; a colour takes two shorts and a value its handle. paint replays
 * the list onto the screen, translated and clipped to the bounds.
 */
public final class Canvas extends Value {
    public RectValue bounds;
    public short[] commands = new short[0];
    public int commandCount;
    public int capacity;

    public Canvas(RectValue bounds) {
        super(6);
        this.bounds = bounds;
        grow(128);
    }

    public void grow(int n) {
        this.capacity += n;
        this.commands = Arrays.copyOf(this.commands, this.capacity);
    }

    private void add(int code, int... operands) {
        if (this.commandCount + 1 + operands.length > this.capacity) {
            grow(128);
        }
        this.commands[this.commandCount++] = (short) code;
        for (int operand : operands) {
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

    /**
     * Copies the area r to (x, y).
     */
    public void drawRegion(int x, int y, RectValue r) {
        add(6, x, y, r.x, r.y, r.width, r.height);
    }

    /**
     * Draws frame of the picture strip with its top left corner at (x, y); flag 1 mirrors it.
     */
    public void drawPicture(PictureValue picture, int x, int y, byte frame, byte flags) {
        add(7, picture.handle, x, y, frame, flags);
    }

    public void setColor(int color) {
        add(8, color >> 16, color);
    }

    public void drawString(TextValue text, PointValue font, int x, int y) {
        add(9, text.handle, font.handle, x, y);
    }

    /**
     * Inverts the colours inside a rounded rectangle.
     */
    public void drawRectangleInverted(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        add(10, x, y, width, height, arcWidth, arcHeight);
    }

    public void reset() {
        this.commandCount = 0;
    }

    void paint(Graphics2D screen) {
        Graphics2D g = (Graphics2D) screen.create(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        g.setColor(Color.BLACK);
        short[] c = this.commands;
        for (int i = 0; i < this.commandCount; ) {
            switch (c[i++]) {
                case 1:
                    g.fillRect(c[i], c[i + 1], c[i + 2], c[i + 3]);
                    i += 4;
                    break;
                case 2:
                    g.drawRect(c[i], c[i + 1], c[i + 2], c[i + 3]);
                    i += 4;
                    break;
                case 3:
                    g.drawRoundRect(c[i], c[i + 1], c[i + 2], c[i + 3], c[i + 4], c[i + 5]);
                    i += 6;
                    break;
                case 4:
                    // A clip never reaches outside the canvas.
                    g.setClip(0, 0, this.bounds.width, this.bounds.height);
                    g.clipRect(c[i], c[i + 1], c[i + 2], c[i + 3]);
                    i += 4;
                    break;
                case 5:
                    g.drawLine(c[i], c[i + 1], c[i + 2], c[i + 3]);
                    i += 4;
                    break;
                case 6:
                    g.copyArea(c[i + 2], c[i + 3], c[i + 4], c[i + 5], c[i] - c[i + 2], c[i + 1] - c[i + 3]);
                    i += 6;
                    break;
                case 7: {
                    PictureValue picture = (PictureValue) Interpreter.vm.refs[c[i]];
                    int side = picture.image.getHeight();
                    int x = c[i + 1];
                    int y = c[i + 2];
                    int sx = c[i + 3] * side;
                    boolean mirrored = (c[i + 4] & 1) != 0;
                    g.drawImage(picture.image, mirrored ? x + side : x, y, mirrored ? x : x + side, y + side,
                            sx, 0, sx + side, side, null);
                    i += 5;
                    break;
                }
                case 8:
                    g.setColor(new Color(c[i] << 16 | c[i + 1] & 0xFFFF));
                    i += 2;
                    break;
                case 9: {
                    g.setFont(((PointValue) Interpreter.vm.refs[c[i + 1]]).font());
                    g.drawString(Interpreter.vm.refs[c[i]].toString(), c[i + 2], c[i + 3] + g.getFontMetrics().getAscent());
                    i += 4;
                    break;
                }
                case 10: {
                    Color color = g.getColor();
                    g.setColor(Color.WHITE);
                    g.setXORMode(Color.BLACK);
                    g.fillRoundRect(c[i], c[i + 1], c[i + 2], c[i + 3], c[i + 4], c[i + 5]);
                    g.setPaintMode();
                    g.setColor(color);
                    i += 6;
                    break;
                }
            }
        }
        g.dispose();
    }
}
