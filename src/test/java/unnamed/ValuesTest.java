package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 3: the built-in values, each job seen in what a program prints. Shapes used: 34 dst type
 * ctor args (create), 53 method value args [dst] (method), 52 class op args (native), 4 dst value
 * field, 5 value field src, 6 dst 1 0|3 (active list | selected item), 19/20 dst a b (== / !=),
 * 47 dst array (length), 37 dst array index, 58 dst src (box).
 */
class ValuesTest {
    /** Int registers 1 to 60 (60 is print's scratch); array types 1 byte[], 2 char[], 3 cursor[]. */
    private static Prog prog() {
        return new Prog().sigs(new int[] {1, 60}).types(4, 0, 1, 3, 0, 1, 48, 11, 1).main(1);
    }

    /** Prints each register, one a line. */
    private static Prog out(Prog p, int... regs) {
        for (int r : regs) {
            p.print(r, 60);
        }
        return p;
    }

    /** Loads values into registers first, first + 1, ... */
    private static Prog imms(Prog p, int first, int... values) {
        for (int v : values) {
            p.imm(first++, v);
        }
        return p;
    }

    /** Shows rectangle r as text (method 17). */
    private static Prog rect(Prog p, int r) {
        return p.b(53, 17, r, 59).show(59);
    }

    /** Printed lines joined by spaces. */
    private static String run(Prog p) throws Exception {
        return p.run().replace('\n', ' ').trim();
    }

    @Test
    void text() throws Exception {
        Prog p = prog().text(1, "Hello").text(2, " world").b(53, 11, 1, 2).show(1)
                .text(3, "  MiXed ").b(53, 17, 3, 4, 53, 19, 4, 5).show(5)
                .imm(6, 6).imm(7, 1).imm(8, 4).b(53, 8, 1, 6, 9, 53, 7, 1, 7, 8, 10)
                .text(11, "!").b(53, 16, 9, 10, 11, 12).show(12)
                .b(53, 2, 1, 13, 53, 6, 1, 14, 53, 3, 13, 1, 15).text(16, "Hello").b(53, 10, 1, 16, 17)
                .b(53, 20, 1, 8, 18).text(19, "o").imm(20, 5).b(53, 14, 1, 19, 20, 21)
                .imm(23, 'w').b(53, 15, 1, 23, 22).imm(24, 'l').b(53, 24, 1, 24, 8, 25);
        out(p, 14, 15, 17, 18, 21, 22, 25);
        // every constructor of type 8; append changes r1 only
        imms(p, 41, 300, 70000, 7).b(34, 26, 8, 4, 1, 53, 11, 1, 11, 34, 28, 8, 12, 23, 34, 29, 8, 13, 41,
                34, 30, 8, 18, 42, 34, 31, 8, 22, 43, 53, 5, 1, 32, 34, 33, 8, 21, 32);
        p.show(1).show(26).show(28).show(29).show(30).show(31).show(33);
        p.text(34, "\u00e9!").b(53, 1, 34, 35, 47, 36, 35, 34, 37, 8, 23, 35, 53, 3, 37, 34, 38);
        assertEquals("Hello world mixed worldell! 11 1 6 111 7 6 9 Hello world! Hello world w 44 4464 true"
                + " Hello world! 3 1", run(out(p, 36, 38)));
    }

    @Test
    void rectangles() throws Exception {
        Prog p = imms(prog(), 1, 1, 2, 30, 40, 0, -1, 5, 10).b(34, 9, 7, 2, 1, 2, 3, 4, 34, 10, 7, 12, 9)
                .b(5, 9, 1, 4, 5, 9, 2, 7, 5, 9, 3, 8, 5, 9, 4, 3, 4, 12, 9, 1, 4, 13, 9, 2, 4, 14, 9, 3, 4, 15, 9, 4);
        rect(out(p, 12, 13, 14, 15), 9).b(53, 8, 10, 7, 7, 53, 16, 10, 7, 8, 53, 7, 10, 6, 4);
        rect(p, 10).b(53, 4, 10, 5, 5, 53, 10, 10, 9);
        rect(p, 10).b(53, 14, 10, 1, 2, 7, 7, 53, 13, 10, 9);
        rect(p, 10).b(53, 15, 10, 9, 5);
        rect(p, 10).b(53, 15, 10, 9, 6, 53, 11, 10, 9, 16, 34, 11, 7, 2, 7, 7, 5, 8, 53, 3, 11, 17, 53, 3, 9, 18);
        // union with an empty rectangle copies the other, either way round
        out(p, 16, 17, 18).b(53, 13, 9, 11);
        rect(p, 9).b(53, 13, 11, 9);
        rect(p, 11).b(53, 14, 10, 5, 5, 3, 4, 53, 1, 10, 9, 5);
        rect(p, 10).b(53, 1, 10, 9, 6);
        rect(p, 10).imm(19, 60).b(53, 14, 10, 5, 5, 19, 19, 53, 5, 10, 9, 5);
        // contains counts both edges; 7.1 and 7.2 are strict, so a shared edge is no overlap
        rect(p, 10).imm(19, 50).imm(20, 35).imm(21, 51).b(53, 6, 9, 19, 20, 22, 53, 6, 9, 21, 20, 23)
                .imm(24, 49).b(34, 25, 7, 2, 19, 7, 8, 8, 34, 26, 7, 2, 24, 7, 8, 8)
                .b(52, 7, 1, 9, 25, 27, 52, 7, 2, 9, 25, 28, 52, 7, 1, 9, 26, 29, 52, 7, 2, 9, 26, 30);
        // an unknown (type, constructor) pair gives handle 0
        rect(p.b(53, 9, 10, 26), 10).b(34, 31, 7, 3);
        assertEquals("40 5 10 30 [10,5,40,30] [6,7,35,40] [10,5,25,30] [1,2,49,33] [10,5,49,33] 1 1 0"
                + " [10,5,40,30] [10,5,40,30] [10,5,20,30] [10,5,40,30] [10,5,40,30] [49,5,10,10] 1 0 0 0 1 1 0",
                run(out(p, 22, 23, 27, 28, 29, 30, 31)));
    }

    @Test
    void dates() throws Exception {
        Prog p = imms(prog(), 1, 2024, 2, 29, 15, 4, 5, 2020).b(34, 8, 13, 3, 1, 2, 3, 4, 5, 6,
                34, 9, 13, 7, 1, 2, 3, 34, 10, 13, 6);
        int r = 11;
        for (int date = 8; date <= 9; date++) {
            for (int field : new int[] {5, 8, 4, 1, 9, 2}) {
                p.b(53, field, date, r++);
            }
        }
        p.b(53, 5, 10, 23, 22, 24, 23, 7);
        assertEquals("2024 2 29 3 4 5 2024 2 29 0 0 0 1", run(out(p, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                21, 22, 24)));
    }

    @Test
    void fonts() throws Exception {
        Prog p = imms(prog(), 1, 0, 1, 20).b(34, 4, 4, 1, 1, 2, 3, 4, 5, 4, 1, 4, 6, 4, 2, 4, 7, 4, 3)
                .text(8, "Hi").b(53, 1, 4, 8, 9).imm(10, 0x10057).b(53, 2, 4, 10, 11);
        FontMetrics m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
                .getFontMetrics(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        assertEquals("0 1 20 " + m.stringWidth("Hi") + " " + m.charWidth('W'), run(out(p, 5, 6, 7, 9, 11)));
    }

    @Test
    void listsAndCursors() throws Exception {
        Prog p = prog().b(6, 1, 1, 0).text(2, "a").text(3, "b").text(4, "c")
                .b(52, 1, 4, 2, 52, 1, 4, 3, 52, 1, 4, 4, 53, 1, 1, 5).imm(6, 1).imm(11, 2).imm(15, 0)
                .b(53, 2, 1, 6, 4, 7, 1, 1, 19, 8, 7, 3, 4, 9, 1, 5, 19, 10, 9, 4)
                // past the end, next reads as handle 0
                .b(53, 2, 1, 11, 4, 12, 1, 5, 4, 13, 1, 4, 4, 14, 1, 2)
                .b(5, 1, 2, 15, 4, 16, 1, 2, 5, 1, 3, 11, 4, 17, 1, 3, 5, 1, 4, 6, 4, 18, 1, 4);
        out(p, 5, 8, 10, 12, 13, 14, 16, 17, 18);
        // cursor 20 from 0, cursor 22 from 1 and looping
        p.b(34, 20, 11, 13).imm(21, 1).b(34, 22, 11, 11, 21, 21, 4, 23, 20, 1, 19, 24, 23, 2)
                .b(53, 3, 22, 25, 53, 8, 22, 26, 53, 5, 22, 27, 53, 7, 22, 53, 7, 22, 4, 28, 22, 1, 19, 29, 28, 3)
                .b(53, 10, 22, 4, 30, 22, 1, 19, 31, 30, 4, 53, 7, 20, 53, 7, 20, 53, 7, 20)
                .b(53, 9, 20, 32, 53, 1, 20, 33, 53, 2, 20, 53, 1, 20, 34, 53, 9, 20, 35);
        out(p, 24, 25, 26, 27, 29, 31, 32, 33, 34, 35);
        // 1.6: both cursors are on c, none on a (handle 0); 14 drops a cursor's target
        p.b(53, 4, 20, 11, 52, 1, 6, 4, 36, 47, 37, 36, 37, 38, 36, 15, 19, 39, 38, 20, 52, 1, 6, 2, 40)
                .b(53, 14, 22, 52, 1, 6, 4, 36, 47, 41, 36, 53, 1, 22, 42);
        // 6 sets first and looping; 12 sees the longer list
        p.b(53, 6, 20, 6, 6, 53, 3, 20, 43, 53, 7, 20, 4, 44, 20, 1, 19, 45, 44, 3)
                .b(52, 1, 4, 9, 53, 8, 20, 46, 53, 12, 20, 53, 8, 20, 47);
        assertEquals("3 1 1 0 2 1 0 2 1 1 1 3 -2 1 1 1 0 1 0 2 1 0 1 0 1 1 3 4",
                run(out(p, 37, 39, 40, 41, 42, 43, 45, 46, 47)));
    }

    @Test
    void items() throws Exception {
        // Runs as Main does: array 0 makes the item; array 1 is a handler printing its r0 and r1.
        Prog first = prog().b(34, 1, 12, 8);
        first.array(new byte[] {34, 2, 8, 9, 0, 52, 9, 13, 2, 34, 2, 8, 9, 1, 52, 9, 13, 2, 61});
        first.array(new byte[0]);
        ScriptInterpreter vm = new ScriptInterpreter();
        vm.methodCodes = first.arrays();
        GameEngine.reset();
        vm.classIndex = 0;
        vm.execute(0, -1);
        // the host puts two handlers on it, receivers 7 and 8, argument 5
        int h = vm.registers[1];
        ItemValue item = (ItemValue) vm.refs[h];
        MethodInfo m = new MethodInfo();
        m.classIndex = 1;
        m.regTypes = new byte[] {16, 1, 1};
        m.paramMap = new byte[] {1};
        item.count = 2;
        item.methods = new MethodInfo[] {m, m};
        item.values = new int[] {7, 8};
        item.argCount = 1;
        item.args = new int[] {5};
        // array 2 works it: disabled it runs nothing; refresh runs only when selected, open, shown
        Prog next = new Prog().main(1).imm(1, h).b(53, 10, 1, 53, 3, 1, 6, 2, 1, 3).print(2, 3)
                .b(53, 9, 1, 53, 3, 1, 6, 2, 1, 3, 19, 2, 2, 1).print(2, 3).b(53, 11, 1).imm(4, 1).print(4, 3)
                .b(53, 1, 1, 53, 6, 1, 53, 11, 1).imm(4, 2).print(4, 3).b(53, 2, 1, 53, 11, 1).imm(4, 3).print(4, 3)
                .b(53, 1, 1, 53, 7, 1, 53, 11, 1, 53, 6, 1, 53, 4, 1, 53, 11, 1, 6, 2, 1, 3).print(2, 3);
        vm.methodCodes[2] = next.arrays()[0];
        vm.classIndex = 2;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            vm.execute(2, -1);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("0 7 5 8 5 1 1 7 5 8 5 2 3 0", printed.toString().replace('\n', ' ').trim());
    }

    @Test
    void storesSurviveARunAndAreDestroyed(@TempDir Path dir) throws Exception {
        String name = dir.resolve("store").toString();
        // shows what is stored, then stores "saved"
        Prog p = out(prog().text(1, name).b(34, 2, 14, 1, 1, 53, 3, 2, 3, 34, 4, 8, 23, 3).show(4)
                .text(5, "saved").b(53, 1, 5, 6, 53, 2, 2, 6, 7), 7);
        assertEquals("\n1\n", p.run());
        assertEquals("saved\n1\n", p.run());
        // 9.11 removes it; a name that cannot be written gives false
        Prog q = prog().text(1, name).b(52, 9, 11, 1, 34, 2, 14, 1, 1, 53, 3, 2, 3, 47, 4, 3)
                .text(5, dir.resolve("none/store").toString()).b(34, 6, 14, 1, 5, 53, 1, 5, 7, 53, 2, 6, 7, 8);
        assertEquals("0 0", run(out(q, 4, 8)));
    }

    @Test
    void releasedValuesFreeTheirHandles() throws Exception {
        // 2.4 releases a text with its box, and a cursor on it, which 1.6 no longer finds; the
        // next three values take their handles
        Prog p = imms(prog(), 5, 1).text(1, "a").b(58, 2, 1, 52, 1, 4, 1, 34, 3, 11, 13, 52, 2, 4, 1, 52, 2, 4, 3)
                .b(52, 1, 6, 1, 4, 34, 6, 7, 2, 5, 5, 5, 5, 34, 7, 7, 2, 5, 5, 5, 5, 34, 8, 7, 2, 5, 5, 5, 5)
                .b(19, 9, 6, 1, 19, 10, 7, 2, 19, 11, 8, 3);
        assertEquals("0 1 1 1", run(out(p, 4, 9, 10, 11)));
    }

    @Test
    void boxReleasedAloneIsNotFreedAgainWithItsValue() throws Exception {
        // the box's handle goes to rect 3; releasing the text must leave rect 3 alone, so rect 6
        // takes a handle of its own
        Prog p = imms(prog(), 5, 1).text(1, "a").b(58, 2, 1, 52, 2, 4, 2, 34, 3, 7, 2, 5, 5, 5, 5, 52, 2, 4, 1)
                .b(34, 4, 7, 2, 5, 5, 5, 5, 34, 6, 7, 2, 5, 5, 5, 5, 19, 7, 3, 2, 20, 8, 6, 3);
        assertEquals("1 1", run(out(p, 7, 8)));
    }
}
