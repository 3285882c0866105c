package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Built-in values. Opcodes: 34 new, 53 method, 52 native, 4/5 get/set, 6 engine, 19/20 == !=, 58 box. */
class ValuesTest {
    /** Int registers 1-60 (imms from r1); arrays 1 byte[], 2 char[], 3 cursor[]. */
    static Prog prog(int... imms) {
        // Array types are byte[], char[] and cursor[], matching the order in the class comment.
        Prog p = new Prog().sigs(new int[] {1, 60}).types(4, 0, 1, 3, 0, 1, 48, 11, 1).main(1);
        for (int i = 0; i < imms.length; i++) {
            // prog(6, 1) puts 6 in r1 and 1 in r2.
            p.imm(i + 1, imms[i]);
        }
        return p;
    }

    @Test
    void text() throws Exception {
        // dup r20 keeps "Hello world" as r11 appends; texts of char, boolean, char[], UTF-8 bytes
        Prog p = prog(6, 1, 4, 'w', 'l', 5).text(11, "Hello").text(12, " world").text(13, "  MiXed ").text(18, "!")
                .text(24, "o").text(32, "\u00e9!").b(53, 11, 11, 12, 53, 17, 13, 14, 53, 19, 14, 15, 53, 8, 11, 1, 16)
                .b(53, 7, 11, 2, 3, 17, 53, 16, 16, 17, 18, 19, 53, 2, 11, 20, 53, 6, 11, 21, 53, 10, 11, 12, 22)
                .b(53, 20, 11, 3, 23, 53, 14, 11, 24, 6, 25, 53, 24, 11, 5, 3, 27, 53, 11, 11, 18, 34, 28, 8, 12, 4)
                .b(34, 29, 8, 22, 2, 53, 5, 11, 30, 34, 31, 8, 21, 30, 53, 1, 32, 33, 47, 34, 33, 34, 35, 8, 23, 33)
                .b(53, 3, 35, 32, 36).show(11).show(15).show(19).show(20).show(28).show(29).show(31);
        assertEquals("Hello world! mixed worldell! Hello world w true Hello world! 11 40 111 7 9 3 1 ",
                p.run(60, 21, 22, 23, 25, 27, 34, 36));
    }

    @Test
    void rectangles() throws Exception {
        // r12 copies r11 (1,2,30,40), then r11 gets fields 1-4 (width, y, x, height); r15 is empty
        Prog p = prog(1, 2, 30, 40, 5, 10, 50, 49, 0).b(34, 11, 7, 2, 1, 2, 3, 4, 34, 12, 7, 12, 11, 5, 11, 1, 4)
                .b(5, 11, 2, 5, 5, 11, 3, 6, 5, 11, 4, 3, 4, 13, 11, 1, 53, 13, 12, 11, 34, 15, 7, 2, 5, 5, 9, 6)
                // union with an empty rectangle copies the other, either way round
                .b(53, 3, 15, 16, 53, 13, 11, 15, 53, 13, 15, 11, 53, 17, 12, 40, 53, 17, 11, 41, 53, 17, 15, 42)
                // 7.1 and 7.2 are strict: a shared edge is no overlap
                .b(34, 17, 7, 2, 7, 5, 6, 6, 34, 18, 7, 2, 8, 5, 6, 6, 52, 7, 1, 11, 17, 19, 52, 7, 2, 11, 17, 20)
                .b(52, 7, 1, 11, 18, 21, 52, 7, 2, 11, 18, 22).show(40).show(41).show(42)
                // r24 (0,0,10,10): move, intersect, grow, take position, union
                .b(34, 24, 7, 2, 9, 9, 6, 6, 53, 8, 24, 5, 5, 53, 10, 24, 11, 53, 16, 24, 5, 6, 53, 15, 24, 12, 9)
                .b(53, 1, 24, 11, 1, 53, 17, 24, 43).show(43);
        assertEquals("[1,2,49,40] [10,5,40,30] [10,5,40,30] [1,2,49,33] 40 1 0 0 1 1 ", p.run(60, 13, 16, 19, 20, 21, 22));
    }

    @Test
    void dates() throws Exception {
        // year, month, day, hour, minute, second; now (r10) is not before 2020
        Prog p = prog(2024, 2, 29, 15, 4, 5, 2020).b(34, 8, 13, 3, 1, 2, 3, 4, 5, 6, 34, 9, 13, 7, 1, 2, 3)
                .b(34, 10, 13, 6, 53, 5, 10, 13, 22, 13, 13, 7);
        // r9 was given only a date, so the last three fields print 0 for it against r8's values.
        for (int f : new int[] {5, 8, 4, 1, 9, 2}) {
            p.b(53, f, 8, 11, 53, f, 9, 12).print(11, 60).print(12, 60);
        }
        assertEquals("2024 2024 2 2 29 29 3 0 4 0 5 0 1 ", p.run(60, 13));
    }

    @Test
    void fonts() throws Exception {
        Prog p = prog(0, 1, 20, 'W').b(34, 5, 4, 1, 1, 2, 3, 4, 6, 5, 1, 4, 7, 5, 2, 4, 8, 5, 3)
                .text(9, "Hi").b(53, 1, 5, 9, 10, 53, 2, 5, 4, 11);
        // The expected widths come from AWT itself (style 1 is bold, image type 1 is RGB), so the
        // test follows whatever fonts the platform has.
        var m = new java.awt.image.BufferedImage(1, 1, 1).createGraphics()
                .getFontMetrics(new java.awt.Font("SansSerif", 1, 20));
        assertEquals("0 1 20 " + m.stringWidth("Hi") + " " + m.charWidth('W') + " ", p.run(60, 6, 7, 8, 10, 11));
    }

    @Test
    void listsAndCursors() throws Exception {
        // active list r4 of a, b, c: current, next at 1; null next at 2; position set to 1
        Prog p = prog(0, 1, 2).b(6, 4, 1, 0).text(5, "a").text(6, "b").text(7, "c").b(52, 1, 4, 5, 52, 1, 4, 6)
                .b(52, 1, 4, 7, 53, 2, 4, 2, 4, 9, 4, 1, 4, 10, 4, 5, 53, 2, 4, 3, 4, 11, 4, 5, 5, 4, 4, 2, 4, 12, 4, 4)
                // cursor r14 from 0; looping r15 from 1 goes on twice, back once
                .b(53, 1, 4, 8, 34, 14, 11, 13, 34, 15, 11, 11, 2, 2, 4, 16, 14, 1, 53, 7, 15, 53, 7, 15, 4, 17, 15, 1)
                .b(53, 10, 15, 4, 18, 15, 1, 53, 3, 15, 19, 53, 8, 15, 20, 53, 7, 14, 53, 7, 14, 53, 7, 14, 53, 9, 14, 21)
                // 1.6 finds both cursors on c
                .b(53, 2, 14, 53, 1, 14, 22, 53, 4, 14, 3, 52, 1, 6, 7, 23, 47, 24, 23)
                .show(9).show(10).show(16).show(17).show(18);
        assertEquals("b c a b c 3 0 1 1 3 1 1 2 ", p.run(60, 8, 11, 12, 19, 20, 21, 22, 24));
    }

    @Test
    void items() throws Exception {
        // array 0 makes the item; the host adds a handler (array 1, printing r0) for 7
        Prog p = prog().b(34, 1, 12, 8);
        // Runs the interpreter directly, so the item can be changed between the two executions.
        var vm = new ScriptInterpreter();
        vm.methodCodes = p.arrays();
        // GameEngine state is class-wide, so it is cleared before this run.
        GameEngine.reset();
        vm.execute(0, -1);
        var item = (ItemValue) vm.refs[vm.registers[1]];
        var m = new MethodInfo();
        m.classIndex = 1;
        m.regTypes = new byte[] {16, 1};
        item.count = 1;
        item.methods = new MethodInfo[] {m};
        item.values = new int[] {7};
        p.array(new Prog().print(0, 1).b(61).code());
        // array 2: disabled it runs nothing; refresh runs only when selected, open and shown
        p.array(new Prog().main(1).imm(1, item.handle).b(53, 10, 1, 53, 3, 1, 6, 2, 1, 3).print(2, 3)
                .b(53, 9, 1, 53, 3, 1, 6, 2, 1, 3, 19, 2, 2, 1).print(2, 3).b(53, 1, 1, 53, 6, 1, 53, 11, 1).print(2, 3)
                .b(53, 2, 1, 53, 11, 1, 53, 1, 1, 53, 7, 1, 53, 11, 1, 53, 6, 1, 53, 4, 1, 53, 11, 1, 6, 2, 1, 3)
                .print(2, 3).arrays()[0]);
        // Arrays 1 and 2 were added after the first execution, so the list is read again.
        vm.methodCodes = p.arrays();
        vm.classIndex = 2;
        assertEquals("0\n7\n1\n7\n1\n0\n", Prog.printed(() -> vm.execute(2, -1)));
    }

    @Test
    void stores(@TempDir Path dir) throws Exception {
        var name = dir + "/s";
        // shows the store, then stores "saved"; 9.11 deletes it; an unwritable name gives false
        Prog p = prog().text(1, name).b(34, 2, 14, 1, 1, 53, 3, 2, 3, 34, 4, 8, 23, 3).show(4)
                .text(5, "saved").b(53, 1, 5, 6, 53, 2, 2, 6, 7);
        assertEquals(" 1 ", p.run(60, 7));
        // The second run of the same program shows the store written by the first.
        assertEquals("saved 1 ", p.run(60));
        Prog q = prog().text(1, name).b(52, 9, 11, 1, 34, 2, 14, 1, 1, 53, 3, 2, 3, 47, 4, 3)
                .text(5, dir + "/no/s").b(34, 6, 14, 1, 5, 53, 1, 5, 7, 53, 2, 6, 7, 8);
        // After 9.11 the store reads back empty, and creating one under a missing directory fails.
        assertEquals("0 0 ", q.run(60, 4, 8));
    }

    @Test
    void released() throws Exception {
        // box r2 freed alone goes to rect r3; 2.4 on r1 frees it and its new box r4 for rects r5, r6
        Prog p = prog().text(1, "a").b(58, 2, 1, 52, 2, 4, 2, 34, 3, 7, 2, 1, 1, 1, 1, 58, 4, 1, 52, 2, 4, 1)
                .b(34, 5, 7, 2, 1, 1, 1, 1, 34, 6, 7, 2, 1, 1, 1, 1, 19, 7, 3, 2, 19, 8, 5, 1, 19, 9, 6, 4, 20, 10, 6, 3);
        assertEquals("1 1 1 1 ", p.run(60, 7, 8, 9, 10));
    }
}
