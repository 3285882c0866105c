package unnamed;

import java.awt.Font;

/** A font (tag 4): face x (0 proportional, else monospaced), style y (1 bold, 2 italic), size z. */
public final class PointValue extends Value {
    public int x;
    public int y;
    public int z;

    public PointValue(int face, int style, int size) {
        super(4);
        this.x = face;
        this.y = style;
        this.z = size;
    }

    Font font() {
        // y & 3 matches Font.BOLD (1) and Font.ITALIC (2), 3 giving both; higher bits are dropped.
        return new Font(this.x == 0 ? Font.SANS_SERIF : Font.MONOSPACED, this.y & 3, this.z);
    }

    public int textWidth(TextValue text) {
        return GraphicsOps.metrics(font()).stringWidth(text.toString());
    }

    public int charWidth(char c) {
        return GraphicsOps.metrics(font()).charWidth(c);
    }
}
