package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.*;
import java.util.Arrays;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drawing, seen in the PNG that flush (native 9.15) writes. */
class DrawingTest {
    static final int RED = 0xFF0000, GREEN = 0xFF00, BLUE = 0xFF;
    /** An argument R + n is register n, not an immediate. */
    static final int R = 1 << 30;
    @TempDir
    Path dir;

    /** Int registers 1 to 60; types byte[] and short[]. */
    static Prog prog() {
        return new Prog().sigs(new int[] {1, 60}).types(4, 0, 1, 5, 0, 1).main(1);
    }

    /** head, then a register per argument (immediates into 40 and up). */
    static Prog op(Prog p, int[] head, int... args) {
        int[] regs = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            // Argument i always uses register 40 + i, so tests keep their own values below
            // register 40.
            regs[i] = args[i] >= R ? args[i] - R : 40 + i;
            if (args[i] < R) {
                p.imm(40 + i, args[i]);
            }
        }
        // Each register goes out as one byte after the head bytes.
        return p.b(head).b(regs);
    }

    /** Method m of the value in register obj (opcode 53). */
    static Prog m(Prog p, int m, int obj, int... args) {
        return op(p, new int[] {53, m, obj}, args);
    }

    static Prog rect(Prog p, int dest, int... xywh) {
        return op(p, new int[] {34, dest, 7, 2}, xywh);
    }

    /** A canvas into dest, added to the active list. */
    static Prog canvas(Prog p, int dest, int x, int y, int w, int h) {
        // Register 39 is scratch and is overwritten by every call.
        return rect(p, 39, x, y, w, h).b(52, 1, 2, 39, dest, 52, 1, 4, dest);
    }

    /** A canvas filled with the colour. */
    static Prog block(Prog p, int dest, int x, int y, int w, int h, int colour) {
        // Canvas-relative (0, 0, w, h) covers the whole canvas.
        return m(m(canvas(p, dest, x, y, w, h), 11, dest, colour), 13, dest, 0, 0, w, h);
    }

    /** Writes a strip of square frames; a frame of two colours is split in halves. */
    String png(String name, int side, int[]... frames) throws Exception {
        BufferedImage image = new BufferedImage(side * frames.length, side, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            int[] c = frames[x / side];
            for (int y = 0; y < side; y++) {
                // The column within a frame is scaled to a colour index: with side 2 and two
                // colours, column 0 picks colour 0 and column 1 picks colour 1.
                image.setRGB(x, y, c[x % side * c.length / side]);
            }
        }
        ImageIO.write(image, "png", this.dir.resolve(name).toFile());
        return this.dir.resolve(name).toString();
    }

    /** Flushes and runs as Prog.run(60, regs). */
    String run(Prog p, int... regs) throws Exception {
        // The property tells flush where to write, so it must be set before the program runs.
        System.setProperty("screen", this.dir.resolve("s.png").toString());
        return p.b(52, 9, 15).run(60, regs);
    }

    /** Checks (x, y, rgb) triples on the screen written. */
    BufferedImage assertScreen(int... c) throws Exception {
        BufferedImage image = ImageIO.read(this.dir.resolve("s.png").toFile());
        for (int i = 0; i < c.length; i += 3) {
            // getRGB includes an alpha byte, which is masked off before comparing.
            assertEquals(c[i + 2], image.getRGB(c[i], c[i + 1]) & 0xFFFFFF, c[i] + "," + c[i + 1]);
        }
        return image;
    }

    @Test
    void canvasesAndFlush() throws Exception {
        run(prog().imm(2, 0).b(7, 9, 3, 2)); // view disabled
        // With the view disabled, flush writes no file.
        assertFalse(Files.exists(this.dir.resolve("s.png")));
        // 1 goes with clear, 2 with removeEntry; 4 is over 3
        Prog p = block(prog(), 1, 0, 230, 10, 10, RED).b(52, 1, 5);
        block(block(block(p, 2, 10, 230, 10, 10, RED), 3, 20, 230, 20, 10, GREEN), 4, 30, 230, 20, 10, BLUE).b(52, 1, 3, 2);
        // type 6 on a canvas at (20, 20)
        m(canvas(p, 1, 20, 20, 200, 200), 11, 1, RED);
        m(p, 14, 1, 0, 0, 10, 10);
        m(p, 2, 1, 0, 20, 10, 10);
        m(p, 6, 1, 40, 20, 20, 20, 4, 4);
        m(p, 8, 1, 0, 50, 100, 50);
        m(op(p.text(3, "W"), new int[] {34, 4, 4, 1}, 0, 0, 16), 1, 1, R + 3, R + 4, 0, 60);
        m(rect(p, 2, 5, 0, 10, 10), 9, 1, 100, 0, R + 2);
        m(p, 16, 1, 0, 100, 10, 10, 0, 0);
        m(m(rect(p, 2, 0, 150, 10, 10), 5, 1, R + 2), 13, 1, 0, 140, 30, 30);
        m(block(p, 5, 0, 300, 240, 20, GREEN), 12, 5);
        run(p);
        BufferedImage s = assertScreen(5, 235, 0, 15, 235, 0, 25, 235, GREEN, 35, 235, BLUE, 25, 25, RED,
                20, 40, RED, 25, 45, 0, 60, 50, RED, 70, 50, 0, 70, 70, RED, 122, 25, RED, 127, 25, 0,
                25, 125, 0xFFFFFF, 25, 175, RED, 35, 175, 0, 50, 305, 0);
        // Text rendering varies between platforms, so this only requires more than 10 red pixels
        // among the 400 in the 20 by 20 area.
        assertTrue(IntStream.range(0, 400).filter(i -> s.getRGB(20 + i % 20, 80 + i / 20) == 0xFFFF0000).count() > 10);
    }

    @Test
    void pictures() throws Exception {
        // getData pixel 3, offsetX, a non-image's byte 2, a missing file
        Prog p = prog().text(1, png("a", 2, new int[] {RED}, new int[] {GREEN, BLUE})).b(52, 9, 9, 1, 2, 53, 1, 2, 3);
        p.imm(4, 3).b(37, 5, 3, 4, 4, 6, 2, 1).text(7, Files.write(this.dir.resolve("b"), new byte[] {7, 8, 9}).toString());
        p.b(52, 9, 9, 7, 8, 4, 9, 8, 1).imm(4, 2).b(37, 10, 9, 4).text(11, this.dir + "/c").b(52, 9, 9, 11, 12);
        // createImage of the file's bytes (read via type 14)
        op(p.b(34, 13, 14, 1, 1, 53, 3, 13, 14, 47, 15, 14), new int[] {52, 9, 7}, R + 14, 0, R + 15).b(13);
        m(canvas(p, 15, 0, 0, 240, 320), 10, 15, R + 13, 20, 10, 1, 1); // frame 1 mirrored
        assertEquals("-4081 0 9 0 ", run(p, 5, 6, 10, 12));
        assertScreen(20, 10, BLUE, 21, 11, GREEN);
    }

    @Test
    void spriteSets() throws Exception {
        int[] r = {RED}, g = {GREEN};
        Prog p = prog().text(1, png("a", 2, r, g, r, r)).b(52, 9, 9, 1, 2, 52, 3, 1, 2, 3);
        // the box of handle 2 is the looping mode 2
        p.imm(6, 2).b(58, 7, 6);
        m(m(p, 13, 3, 0, 1, 3, 0), 1, 3, 1, 3, 4, R + 7);
        int[][] calls = {{2, 0, 0, 2}, {3, 3}, {4, 1, 3}, {5}, {6, 1}, {7, 1}, {10, 1}, {11, 1}, {12}, {14}, {15, 3}};
        for (int[] c : calls) {
            m(p, c[0], 3, Arrays.copyOfRange(c, 1, c.length)).b(8).print(8, 60);
        }
        // findSprite and native 2.5 give boxes
        m(p, 9, 3, 1, 10, 20).b(8, 59, 9, 8, 48, 7, 4, 10, 9, 3, 52, 2, 5, 3, 11, 59, 12, 11, 48, 3, 19, 13, 12, 3);
        m(canvas(p, 14, 0, 0, 240, 320), 8, 3, R + 14);
        assertEquals("1 1 1 4 3 1 2 4 2 1 1 10 1 ", run(p, 10, 13));
        assertScreen(0, 0, GREEN);
    }

    @Test
    void tileMaps() throws Exception {
        int[] r = {RED}, g = {GREEN};
        Prog p = prog().text(1, png("r", 16, r)).text(2, png("g", 16, g)).text(3, png("b", 16, r, r));
        p.b(52, 9, 9, 1, 1, 52, 9, 9, 2, 2, 52, 9, 9, 3, 3);
        // The arguments follow TileMap's constructor: 4 columns, 3 rows, unit 4, flags 0,
        // background 0x80.
        op(p, new int[] {34, 4, 18, 1}, 4, 3, 4, 0, 0x80).b(4, 5, 4, 1);
        m(p, 8, 4, R + 1, 5, 0, 0, 0, 0).b(8); // red, level 5, cell (0, 0)
        m(p, 8, 4, R + 2, 7, 0, 0, 4, 0).b(9); // green, level 7, cell (1, 0), then (0, 0)
        m(m(p, 9, 4, R + 9, 0, 0), 2, 4, 0, 0).b(10);
        m(m(p, 6, 4, 50, 20), 4, 4, 10, 0); // base (60, 20)
        m(canvas(rect(p, 14, 0, 0, 120, 160), 13, 0, 0, 120, 160), 1, 4, R + 13, R + 14);
        m(m(p, 3, 4, R + 9), 7, 4, R + 8, 0); // green out, red skipped
        m(canvas(p, 13, 120, 0, 120, 160), 1, 4, R + 13, R + 14);
        m(m(p, 5, 4, R + 9), 8, 4, R + 2, 0, 0, 0, 8, 8).b(11); // slot 2 freed, reused
        // flag 1: tile 1 outside the grid, nothing in empty cells, no fill
        op(p, new int[] {34, 6, 18, 1}, 8, 8, 4, 1, 1);
        m(m(m(p, 8, 6, R + 1, 0, 0, 0, 0, 0).b(7), 3, 6, R + 7), 6, 6, 60, 20);
        m(canvas(p, 13, 0, 160, 120, 160), 1, 6, R + 13, R + 14);
        // phase 5: on a frame at time 6, and at 7 the frame past the end clamps to the last
        m(m(p, 8, 6, R + 3, 0, 0, 0, 0, 0).b(7), 10, 6, R + 7, 0, 100, 5);
        m(m(p, 11, 6, 6).b(8), 11, 6, 7).b(9);
        assertEquals("4 7 2 1 1 ", run(p, 5, 10, 11, 8, 9));
        // 0x80 is the first map's background, seen where no tile covers.
        assertScreen(62, 18, GREEN, 80, 34, GREEN, 58, 17, 0x80, 182, 18, 0x80, 200, 34, 0x80, 5, 165, RED, 67, 215, 0);
    }

    @Test
    void screenServices() throws Exception {
        Prog p = prog().imm(1, 0x12345678).b(52, 9, 1, 1, 2).text(3, "WW").b(52, 9, 2, 3, 4).imm(5, 'W');
        p.b(52, 9, 10, 5, 6, 25, 9, 6, 6, 19, 9, 9, 4, 52, 9, 4, 7, 52, 9, 6, 8); // 9: measureText is 2 measure
        // flush clears to the colour set; a hidden list keeps the screen
        p.imm(11, GREEN).b(52, 9, 14, 11, 52, 9, 15, 6, 12, 1, 0).imm(13, 0).b(5, 12, 2, 13);
        // centred at (50, 50); bytes via type 14
        p.text(14, png("a", 4, new int[] {RED})).b(34, 15, 14, 1, 14, 53, 3, 15, 16);
        op(p, new int[] {52, 9, 12}, 50, 50, R + 16, 3);
        // fill: box of 2 (colour 2); border: null box (black)
        op(p.imm(16, 2).b(58, 17, 16), new int[] {52, 9, 8}, R + 17, 150, 0, 150, 10);
        assertEquals("hi 3430008 1 240 320 ", run(p.text(18, "hi").show(18), 2, 9, 7, 8));
        assertScreen(5, 5, GREEN, 48, 48, RED, 51, 51, RED, 150, 150, 0, 155, 155, 2);
    }
}
