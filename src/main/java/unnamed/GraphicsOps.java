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

/**
 * Screen natives (class 9). The handset's 240x320 screen is an image: flush writes it as PNG to
 * the file named by system property "screen" (default screen.png), and show prints text as a line
 * on standard output.
 */
public final class GraphicsOps {
    public static boolean viewEnabled = true;
    public static boolean modeEnabled;
    static final BufferedImage screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    /**
     * The colour the screen is cleared to.
     */
    static int color;

    private GraphicsOps() {
    }

    /**
     * Paints the canvases of the active list in order onto a cleared screen and writes it. While
     * the list is hidden the screen keeps what was drawn on it directly. Nothing is written while
     * the view is disabled.
     */
    public static void flush() {
        if (!viewEnabled) {
            return;
        }
        Graphics2D g = screen.createGraphics();
        if (GameEngine.activeList.visible) {
            g.setColor(new Color(color));
            g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
            for (Value value : GameEngine.activeList.values) {
                if (value instanceof Canvas) {
                    ((Canvas) value).paint(g);
                }
            }
        }
        g.dispose();
        try {
            ImageIO.write(screen, "png", new File(System.getProperty("screen", "screen.png")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The colour the screen shows for c: it has no alpha.
     */
    public static int lookup(int c) {
        return c & 0xFFFFFF;
    }

    static FontMetrics metrics(Font font) {
        Graphics2D g = screen.createGraphics();
        FontMetrics metrics = g.getFontMetrics(font);
        g.dispose();
        return metrics;
    }

    public static int measureText(TextValue text) {
        return metrics(DEFAULT_FONT).stringWidth(text.toString());
    }

    public static int measure(int c) {
        return metrics(DEFAULT_FONT).charWidth((char) c);
    }

    public static int getWidth() {
        return screen.getWidth();
    }

    private static BufferedImage decode(byte[] bytes, int offset, int length) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes, offset, length));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The handle of the picture the bytes encode, 0 when they encode none.
     */
    public static int createImage(byte[] bytes, int offset, int length) {
        BufferedImage image = decode(bytes, offset, length);
        return image == null ? 0 : new PictureValue(image).handle;
    }

    /**
     * The named file as a picture, as a ScriptValue of its bytes when it is no image, or null
     * when it cannot be read.
     */
    public static Value loadImage(TextValue name) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Path.of(name.toString()));
        } catch (IOException e) {
            return null;
        }
        BufferedImage image = decode(bytes, 0, bytes.length);
        return image == null ? new ScriptValue(bytes) : new PictureValue(image);
    }

    public static void destroy(TextValue name) {
        try {
            Files.deleteIfExists(Path.of(name.toString()));
        } catch (IOException e) {
            // Nothing to delete.
        }
    }

    /**
     * Draws the encoded picture on the screen. The anchor places it: 1 centres it across x, 8 ends
     * it at x, 2 centres it on y, 32 ends it at y; otherwise its top left corner is at (x, y).
     */
    public static void drawImage(int x, int y, byte[] bytes, int anchor) {
        BufferedImage image = decode(bytes, 0, bytes.length);
        if (image == null) {
            return;
        }
        x -= (anchor & 1) != 0 ? image.getWidth() / 2 : (anchor & 8) != 0 ? image.getWidth() : 0;
        y -= (anchor & 2) != 0 ? image.getHeight() / 2 : (anchor & 32) != 0 ? image.getHeight() : 0;
        Graphics2D g = screen.createGraphics();
        g.drawImage(image, x, y, null);
        g.dispose();
    }

    /**
     * A size by size square at (x, y) on the screen, filled with fill and edged with border.
     */
    public static void drawRect(int fill, int x, int border, int y, int size) {
        Graphics2D g = screen.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(x, y, size, size);
        g.setColor(new Color(border));
        g.drawRect(x, y, size - 1, size - 1);
        g.dispose();
    }

    public static void setColor(int c) {
        color = c;
    }

    public static void show(TextValue text) {
        System.out.println(text);
    }
}
