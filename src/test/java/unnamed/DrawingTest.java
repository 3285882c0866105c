package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 5: what programs draw reaches the screen PNG written by flush (native 9.15).
 */
class DrawingTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
    /** An argument of op given as R + n is register n itself, not an immediate. */
    static final int R = 1 << 30;

    @TempDir
    Path dir;
    File screen;

    @BeforeEach
    void setUp() {
        this.screen = this.dir.resolve("screen.png").toFile();
        System.setProperty("screen", this.screen.toString());
    }

    /** A program with int registers 1 to 60 and the types byte[] (slot 1) and short[] (slot 2). */
    static Prog prog() {
        return new Prog().sigs(new int[] {1, 60}).types(4, 0, 1, 5, 0, 1).main(1);
    }

    /** head, then a register per argument: immediates are loaded into registers 40 and up. */
    static Prog op(Prog p, int[] head, int... args) {
        int[] regs = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            regs[i] = args[i] >= R ? args[i] - R : 40 + i;
            if (args[i] < R) {
                p.imm(40 + i, args[i]);
            }
        }
        return p.b(head).b(regs);
    }

    /** Method m of the value in register obj (opcode 53); a result register may follow. */
    static Prog m(Prog p, int m, int obj, int... args) {
        return op(p, new int[] {53, m, obj}, args);
    }

    /** Native cls.n (opcode 52); a result register may follow. */
    static Prog n(Prog p, int cls, int n, int... args) {
        return op(p, new int[] {52, cls, n}, args);
    }

    static Prog rect(Prog p, int dest, int x, int y, int w, int h) {
        return op(p, new int[] {34, dest, 7, 2}, x, y, w, h);
    }

    /** A canvas over (x, y, w, h) into dest, added to the active list. */
    static Prog canvas(Prog p, int dest, int x, int y, int w, int h) {
        return rect(p, 39, x, y, w, h).b(52, 1, 2, 39, dest, 52, 1, 4, dest);
    }

    /** The bytes as a byte[] constant (slot 1) into reg. */
    static Prog bytes(Prog p, int reg, byte[] data) {
        p.b(64).u16(4 + data.length).b(64, 1).u16(data.length);
        for (byte x : data) {
            p.b(x);
        }
        return p.b(30, 0, 0, 0, reg);
    }

    static Prog print(Prog p, int... regs) {
        for (int reg : regs) {
            p.print(reg, 60);
        }
        return p;
    }

    /** A strip of frames side by side, each side x side, filled with the colours; frames with two
     * colours are split into left and right halves. */
    static byte[] png(int side, int[]... frames) throws Exception {
        BufferedImage image = new BufferedImage(side * frames.length, side, BufferedImage.TYPE_INT_RGB);
        for (int f = 0; f < frames.length; f++) {
            for (int x = 0; x < side; x++) {
                for (int y = 0; y < side; y++) {
                    image.setRGB(f * side + x, y, frames[f][x * frames[f].length / side]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    String file(String name, byte[] data) throws Exception {
        return Files.write(this.dir.resolve(name), data).toString();
    }

    /** Checks (x, y, rgb) triples against the written screen. */
    void assertScreen(int... checks) throws Exception {
        BufferedImage image = ImageIO.read(this.screen);
        for (int i = 0; i < checks.length; i += 3) {
            assertEquals(Integer.toHexString(checks[i + 2]),
                    Integer.toHexString(image.getRGB(checks[i], checks[i + 1]) & 0xFFFFFF),
                    "pixel " + checks[i] + "," + checks[i + 1]);
        }
    }

    /** A canvas over (x, y, w, h) in reg, added to the list and filled with the colour. */
    static Prog block(Prog p, int reg, int x, int y, int w, int h, int colour) {
        return m(m(canvas(p, reg, x, y, w, h), 11, reg, colour), 13, reg, 0, 0, w, h);
    }

    @Test
    void canvasMethodsDrawAndTheActiveListChoosesWhatFlushShows() throws Exception {
        // With the view disabled (engine property 9/3) flush writes nothing.
        Prog off = block(prog(), 1, 0, 0, 10, 10, RED).imm(2, 0).b(7, 9, 3, 2, 52, 9, 15);
        off.run();
        assertFalse(this.screen.exists(), "view disabled");
        // Canvases 1 and 2 go with clear, 3 with removeEntry; 5 is painted over 4.
        Prog p = block(block(prog(), 1, 0, 230, 10, 10, RED), 2, 10, 230, 10, 10, RED).b(52, 1, 5);
        block(block(p, 3, 20, 230, 10, 10, RED), 4, 30, 230, 20, 10, GREEN).b(52, 1, 3, 3);
        block(p, 5, 40, 230, 20, 10, BLUE);
        // Every method of type 6 on a canvas at (20, 20): the screen shows it translated and clipped.
        canvas(p, 1, 20, 20, 200, 200);
        m(p, 11, 1, RED);
        m(p, 14, 1, 0, 0, 10, 10);
        m(p, 13, 1, 10, 0, 10, 10);
        m(rect(p, 2, 20, 0, 10, 10), 7, 1, R + 2);
        m(m(m(p, 11, 1, GREEN), 13, 1, 30, 0, 10, 10), 11, 1, RED);
        m(p, 2, 1, 0, 20, 10, 10);
        m(rect(p, 2, 20, 20, 10, 10), 4, 1, R + 2);
        m(p, 6, 1, 40, 20, 20, 20, 4, 4);
        m(rect(p, 2, 70, 20, 20, 20), 3, 1, R + 2, 4, 4);
        m(p, 8, 1, 0, 50, 100, 50);
        p.text(3, "W");
        m(op(p, new int[] {34, 4, 4, 1}, 0, 0, 16), 1, 1, R + 3, R + 4, 0, 60);
        m(rect(p, 2, 25, 0, 10, 10), 9, 1, 100, 0, R + 2);
        m(rect(p, 2, 0, 100, 10, 10), 15, 1, R + 2, 0, 0);
        m(m(p, 13, 1, 20, 100, 10, 10), 16, 1, 20, 100, 10, 10, 0, 0);
        m(p, 13, 1, 190, 0, 50, 10);
        for (int i = 0; i < 6; i++) {
            m(p, 14, 1, 150, 100 + 10 * i, 5, 5); // past the first 128 shorts: the list grows
        }
        m(m(rect(p, 2, 0, 150, 10, 10), 5, 1, R + 2), 13, 1, 0, 140, 30, 30);
        // reset drops the green fill queued before it
        m(m(m(block(p, 6, 0, 300, 240, 20, GREEN), 12, 6), 11, 6, BLUE), 13, 6, 0, 0, 10, 10);
        p.b(52, 9, 15).run();
        assertScreen(5, 235, 0, 15, 235, 0, 25, 235, 0, 35, 235, GREEN, 45, 235, BLUE,
                25, 25, RED, 35, 25, RED, 45, 25, RED, 55, 25, GREEN,
                20, 40, RED, 25, 45, 0, 40, 40, RED, 45, 45, 0,
                60, 50, RED, 70, 50, 0, 90, 50, RED, 100, 50, 0, 70, 70, RED, 70, 71, 0,
                122, 25, RED, 127, 25, GREEN, 25, 125, WHITE, 45, 125, 0x00FFFF,
                215, 25, RED, 225, 25, 0, 25, 175, RED, 25, 165, 0, 35, 175, 0,
                5, 305, BLUE, 50, 305, 0, 172, 172, RED);
        assertTrue(count(20, 80, 20, 20, RED) > 10, "text");
    }

    @Test
    void picturesLoadDecodeAndDrawOnACanvas() throws Exception {
        byte[] strip = png(2, new int[] {RED}, new int[] {GREEN, BLUE});
        byte[] both = new byte[3 + strip.length];
        System.arraycopy(strip, 0, both, 3, strip.length);
        Prog p = prog().text(1, file("strip.png", strip)).b(52, 9, 9, 1, 2, 53, 1, 2, 3);
        p.imm(4, 0).b(37, 5, 3, 4).imm(4, 3).b(37, 6, 3, 4, 4, 7, 2, 1, 4, 8, 2, 2, 47, 9, 3);
        p.text(10, file("data.bin", new byte[] {7, 8, 9})).b(52, 9, 9, 10, 11, 4, 12, 11, 1, 47, 13, 12);
        p.imm(4, 2).b(37, 14, 12, 4).text(15, this.dir.resolve("none.png").toString()).b(52, 9, 9, 15, 16);
        // createImage from offset 3 of the bytes; junk bytes give handle 0, as a missing file does
        n(bytes(p, 17, both), 9, 7, R + 17, 3, strip.length).b(18);
        n(p, 9, 7, R + 17, 0, 3).b(19);
        print(p, 5, 6, 7, 8, 9, 13, 14, 16, 19);
        canvas(p, 20, 0, 0, 240, 320);
        m(p, 10, 20, R + 2, 10, 10, 1, 0); // frame 1, then frame 1 mirrored
        m(p, 10, 20, R + 18, 20, 10, 1, 1);
        assertEquals("-256\n-4081\n0\n0\n8\n3\n9\n0\n0\n", p.b(52, 9, 15).run());
        assertScreen(10, 10, GREEN, 11, 11, BLUE, 20, 10, BLUE, 21, 11, GREEN,
                22, 10, 0);
    }

    @Test
    void spriteSetsAnswerTheirMethodsAndDrawTheCurrentFrame() throws Exception {
        byte[] strip = png(2, new int[] {RED}, new int[] {GREEN}, new int[] {BLUE}, new int[] {WHITE});
        Prog p = prog().text(1, file("strip.png", strip)).b(52, 9, 9, 1, 2, 52, 3, 1, 2, 3, 52, 3, 1, 2, 4);
        // One set per picture; the box of handle 2 gives put (case 1) the looping mode 2.
        p.b(19, 5, 3, 4).imm(6, 2).b(58, 7, 6);
        m(m(p, 13, 3, 0, 1, 3, 0), 1, 3, 1, 3, 4, R + 7);
        m(p, 2, 3, 0, 0, 2).b(8);
        m(p, 3, 3, 3).b(9);
        m(p, 3, 3, 0).b(10);
        m(p, 4, 3, 1, 3).b(11);
        m(p, 4, 3, 0, 3).b(12);
        m(p, 5, 3).b(13);
        m(p, 6, 3, 1).b(14);
        m(p, 7, 3, 1).b(15);
        m(p, 10, 3, 1).b(16);
        m(p, 11, 3, 1).b(17);
        m(p, 12, 3).b(18);
        m(p, 14, 3).b(19);
        m(p, 15, 3, 3).b(20);
        m(p, 15, 3, 4).b(21);
        // findSprite and native 2.5 give boxes, unboxed by opcode 59
        m(p, 9, 3, 1, 10, 20).b(22, 59, 23, 22, 48, 7, 4, 24, 23, 3, 4, 25, 23, 2, 4, 26, 23, 1);
        m(p, 9, 3, 4, 0, 0).b(27);
        p.b(52, 2, 5, 3, 28, 59, 29, 28, 48, 3, 19, 30, 29, 3);
        print(p, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 30);
        m(canvas(p, 31, 0, 0, 240, 320), 8, 3, R + 31);
        assertEquals("1 1 1 -1 1 0 4 3 1 2 4 2 1 1 0 10 20 2 0 1 ", p.b(52, 9, 15).run().replace('\n', ' '));
        assertScreen(0, 0, GREEN, 1, 1, GREEN, 2, 0, 0);
    }

    /** Pictures red, green and a two-frame blue strip, 16 high, loaded into registers 1 to 3. */
    Prog tiles() throws Exception {
        Prog p = prog().text(1, file("r.png", png(16, new int[] {RED})));
        p.text(2, file("g.png", png(16, new int[] {GREEN}))).text(3, file("b.png", png(16, new int[] {BLUE}, new int[] {BLUE})));
        return p.b(52, 9, 9, 1, 1, 52, 9, 9, 2, 2, 52, 9, 9, 3, 3);
    }

    @Test
    void tileMapsPlaceMoveRemoveAndDrawTiles() throws Exception {
        Prog p = op(tiles(), new int[] {34, 4, 18, 1}, 4, 3, 4, 0, 0x80).b(4, 5, 4, 1, 4, 6, 4, 2, 4, 7, 4, 3);
        m(p, 8, 4, R + 1, 5, 0, 0, 0, 0).b(8);
        m(p, 8, 4, R + 2, 7, 0, 0, 4, 0).b(9);
        m(p, 9, 4, R + 9, 0, 0);
        m(p, 2, 4, 0, 0).b(10);
        m(p, 2, 4, 1, 0).b(11);
        m(p, 2, 4, 2, 2).b(12);
        m(m(p, 6, 4, 50, 20), 4, 4, 10, 0); // base (60, 20)
        rect(p, 14, 0, 0, 120, 160);
        m(canvas(p, 13, 0, 0, 120, 160), 1, 4, R + 13, R + 14);
        m(p, 3, 4, R + 9); // green out of both cells
        m(canvas(p, 15, 120, 0, 120, 160), 1, 4, R + 15, R + 14);
        m(m(p, 5, 4, R + 9), 7, 4, R + 8, 0); // slot 2 freed for reuse, red skipped
        m(p, 8, 4, R + 2, 0, 0, 0, 8, 8).b(16);
        m(canvas(p, 17, 0, 160, 120, 160), 1, 4, R + 17, R + 14);
        print(p, 5, 6, 7, 8, 9, 10, 11, 12, 16);
        assertEquals("4 3 4 1 2 7 7 0 2 ", p.b(52, 9, 15).run().replace('\n', ' '));
        assertScreen(62, 18, GREEN, 80, 34, GREEN, 73, 17, GREEN, 58, 17, 0x80, 182, 18, RED, 200, 34, 0x80,
                62, 178, 0x80, 62, 200, GREEN);
    }

    @Test
    void tiledBackgroundAndAnimationCheck() throws Exception {
        // Flag 1: cells outside the grid draw tile 1, the empty cells inside draw nothing, no fill.
        Prog p = op(tiles(), new int[] {34, 4, 18, 1}, 8, 8, 4, 1, 1);
        m(m(m(p, 8, 4, R + 1, 0, 0, 0, 0, 0).b(5), 3, 4, R + 5), 6, 4, 60, 20);
        rect(p, 14, 0, 0, 120, 160);
        m(canvas(p, 13, 0, 0, 120, 160), 1, 4, R + 13, R + 14);
        op(p, new int[] {34, 6, 18, 1}, 1, 1, 4, 0, 0);
        m(p, 8, 6, R + 3, 0, 0, 0, 0, 0).b(7);
        // A two-frame tile is on a frame at time 7 with speed 0; with speed 100 and phase 5, at 6
        // but past its frames at 7.
        m(p, 11, 6, 7).b(8);
        m(p, 10, 6, R + 7, 0, 100, 5);
        m(p, 11, 6, 6).b(9);
        m(p, 11, 6, 7).b(10);
        print(p, 8, 9, 10);
        assertEquals("1 1 0 ", p.b(52, 9, 15).run().replace('\n', ' '));
        assertScreen(5, 5, RED, 67, 55, 0);
    }

    @Test
    void screenServicesOfClass9() throws Exception {
        byte[] square = png(4, new int[] {RED});
        Prog p = prog().imm(1, 0x12345678).b(52, 9, 1, 1, 2).text(3, "WW").b(52, 9, 2, 3, 4).imm(5, 'W');
        p.b(52, 9, 10, 5, 6, 52, 9, 4, 7, 52, 9, 3, 8, 52, 9, 5, 9, 52, 9, 6, 10);
        // A flush clears to the colour set; then, with the list hidden, it keeps what is drawn on
        // the screen directly and paints no canvas.
        p.imm(11, GREEN).b(52, 9, 14, 11, 52, 9, 15, 6, 12, 1, 0).imm(13, 0).b(5, 12, 2, 13);
        block(p, 20, 200, 0, 40, 10, RED);
        bytes(p, 14, square);
        n(p, 9, 12, 10, 10, R + 14, 0);
        n(p, 9, 12, 50, 50, R + 14, 3);
        n(p, 9, 12, 100, 100, R + 14, 40);
        n(bytes(p, 15, new byte[] {1, 2, 3}), 9, 12, 0, 0, R + 15, 0);
        // fill is the box of handle 2, so colour 2; border a null box, so black
        n(p.imm(16, 2).b(58, 17, 16), 9, 8, R + 17, 150, 0, 150, 10);
        print(p.text(18, "hi").show(18), 2, 4, 6, 7, 8, 9, 10);
        String[] out = p.b(52, 9, 15).run().split("\n");
        assertEquals("hi 3430008 240 0 240 320", String.join(" ", out[0], out[1], out[4], out[5], out[6], out[7]));
        assertEquals(Integer.parseInt(out[2]), 2 * Integer.parseInt(out[3]));
        assertScreen(5, 5, GREEN, 205, 5, GREEN, 10, 10, RED, 13, 13, RED, 9, 9, GREEN, 48, 48, RED, 51, 51, RED,
                47, 47, GREEN, 99, 99, RED, 96, 96, RED, 100, 100, GREEN, 150, 150, 0, 155, 155, 2, 160, 160, GREEN);
    }

    /** How many pixels of the area have the colour. */
    int count(int x, int y, int w, int h, int rgb) throws Exception {
        BufferedImage image = ImageIO.read(this.screen);
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                n += (image.getRGB(i, j) & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }
}
