package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** Screen natives (class 9); flush writes the screen as PNG to system property "screen". */
public final class GraphicsOps {
    public static boolean viewEnabled = true;
    public static boolean modeEnabled;
    /**
     * Fixed at 240 by 320 and RGB only, so alpha is never kept.
     */
    static final BufferedImage screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    /** The colour flush clears to. */
    static int color;

    private GraphicsOps() {
    }

    /** Paints the active list's canvases on the cleared screen; a hidden list leaves the screen. */
    public static void flush() {
        // A disabled view writes no file.
        if (!viewEnabled) {
            return;
        }
        Graphics2D g = screen.createGraphics();
        // A hidden list leaves the previous pixels but still writes the file.
        if (GameEngine.activeList.visible) {
            g.setColor(new Color(color));
            // Clears to color on every flush.
            g.fillRect(0, 0, 240, 320);
            for (Value value : GameEngine.activeList.values) {
                if (value instanceof Canvas) {
                    ((Canvas) value).paint(g);
                }
            }
        }
        g.dispose();
        try {
            // Rewritten on every flush; the default is screen.png in the working directory.
            ImageIO.write(screen, "png", new File(System.getProperty("screen", "screen.png")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static int lookup(int c) {
        // Keeps the RGB bits and drops alpha: 0xFF123456 gives 0x123456.
        return c & 0xFFFFFF;
    }

    static FontMetrics metrics(Font font) {
        // Measured on the screen's graphics so widths match what is painted.
        return screen.createGraphics().getFontMetrics(font);
    }

    public static int measureText(TextValue text) {
        return metrics(DEFAULT_FONT).stringWidth(text.toString());
    }

    public static int measure(int c) {
        // The cast keeps only the low 16 bits of c.
        return metrics(DEFAULT_FONT).charWidth((char) c);
    }

    public static int getWidth() {
        return screen.getWidth();
    }

    private static BufferedImage decode(byte[] bytes, int offset, int length) {
        try {
            // ImageIO.read gives null for bytes in no known image format, and a read error also
            // gives null.
            return ImageIO.read(new ByteArrayInputStream(bytes, offset, length));
        } catch (IOException e) {
            return null;
        }
    }

    public static int createImage(byte[] bytes, int offset, int length) {
        BufferedImage image = decode(bytes, offset, length);
        // Handle 0, the null handle, when the bytes are no image.
        return image == null ? 0 : new PictureValue(image).handle;
    }

    /**
     * The named file as a picture, or as a ScriptValue when it is no image; null when unreadable.
     */
    public static Value loadImage(TextValue name) {
        try {
            byte[] bytes = Files.readAllBytes(Path.of(name.toString()));
            BufferedImage image = decode(bytes, 0, bytes.length);
            return image == null ? new ScriptValue(bytes) : new PictureValue(image);
        } catch (IOException e) {
            return null;
        }
    }

    public static void destroy(TextValue name) {
        // The result of delete is ignored, so a missing file goes unreported.
        new File(name.toString()).delete();
    }

    /**
     * Draws the picture on the screen. Anchor 1 centres it across x, 8 ends it at x, 2 centres it
     * on y, 32 ends it at y; else its top left corner is at (x, y).
     */
    public static void drawImage(int x, int y, byte[] bytes, int anchor) {
        BufferedImage image = decode(bytes, 0, bytes.length);
        if (image != null) {
            // Centring wins when both 1 and 8 are set: width 20, anchor 1, x 100 gives 90.
            x -= (anchor & 1) != 0 ? image.getWidth() / 2 : (anchor & 8) != 0 ? image.getWidth() : 0;
            y -= (anchor & 2) != 0 ? image.getHeight() / 2 : (anchor & 32) != 0 ? image.getHeight() : 0;
            screen.createGraphics().drawImage(image, x, y, null);
        }
    }

    /** A size by size square at (x, y) on the screen, filled with fill, edged with border. */
    public static void drawRect(int fill, int x, int border, int y, int size) {
        Graphics2D g = screen.createGraphics();
        // Color(int) ignores the alpha bits.
        g.setColor(new Color(fill));
        g.fillRect(x, y, size, size);
        g.setColor(new Color(border));
        // drawRect covers one pixel more than its width, so size - 1 keeps the edge inside the
        // filled square.
        g.drawRect(x, y, size - 1, size - 1);
    }

    public static void setColor(int c) {
        // Takes effect at the next flush.
        color = c;
    }

    public static void show(TextValue text) {
        System.out.println(text);
    }
}
