/*
 * Assembles small programs with Prog, runs them through Main and compares what they print.
 * objects() builds one shared setup: two modules and a second code array holding their method
 * bodies. Most tests then build on that setup with main(1) and add instructions.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class VmTest {
    /**
     * Registers: 1-9 int, 10-11 text, 12 object. Arrays: 1 int[], 2 int[][], 3 char[], 4 text[].
     * Module A: a global, static 0 doubles, virtual 1 (constructor) sets field 1, virtual 2 reads
     * it. B extends A: virtual 2 adds 1 to A's. Code in array 1.
     */
    private static Prog objects() {
        Prog m = new Prog();
        m.b(25, 2, 1, 1, 60, 2); // 0: twice
        m.b(1, 0, 1, 1, 61); // 6: A.init
        m.b(0, 1, 0, 1, 60, 1); // 11: A.get
        m.b(51, 2, 0, 1, 62, 1, 60, 1); // 17: B.get
        Prog p = new Prog().sigs(new int[] {1, 9, 48, 2, 16, 1}, new int[] {1, 3})
                .types(1, 0, 1, 1, 0, 2, 3, 0, 1, 48, 8, 1);
        p.b(69).u16(0).b(2);
        // The values 0, 6 and 11 here, and 17 for B, are the positions labelled on m's lines, so
        // adding bytes to m means updating them.
        p.b(1).u16(0).b(1, 0, 1, 'A', 1, 1, 0, 1, 0).u16(0).u16(2).b(1, 1, 1, 1, 0, 2, 1).u16(6).u16(2).b(1, 1, 2).u16(11).u16(2).b(0);
        p.b(1).u16(0).b(2, 1, 1, 'B', 0, 0, 0, 1, 2).u16(17).u16(2).b(0);
        // Becomes code array 1, because the arrays list starts with a single empty slot for array
        // 0.
        p.array(m.code());
        // main records start, so it must come after all declarations; jump targets taken with at()
        // count from there.
        return p.main(1);
    }

    @Test
    void loadsAndRunsTheExample() throws Exception {
        assertEquals("sum of squares doubled: 770\n", Prog.run(Files.readAllBytes(Path.of("examples/squares.bin"))));
    }

    @Test
    void integerWork() throws Exception {
        Prog p = new Prog().sigs(new int[] {1, 5, 3, 1, 4, 1, 5, 1}).main(1).imm(1, -29).imm(2, 6);
        for (int op : new int[] {11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 25, 26, 27, 28, 29}) {
            p.b(op, 3, 1, 2).print(3, 4);
        }
        // not, truth, bit 0 flip, complement, increment, decrement, move
        p.b(54, 3, 1).print(3, 4).b(55, 3, 1).print(3, 4).b(56, 3, 1).print(3, 4).b(57, 3, 1).print(3, 4);
        // The increment leaves r1 at -28 and the decrement leaves r2 at 5, both in place; the move
        // then copies r1's -28 into r3.
        p.b(62, 1).print(1, 4).b(63, 2).print(2, 4).b(43, 3, 1).print(3, 4);
        // narrowing moves into char, byte and short registers, and immediates of each width
        p.imm(1, -1).b(44, 6, 1).print(6, 4).b(44, 7, 1).print(7, 4).imm(1, 0x12345).b(44, 8, 1).print(8, 4);
        // Worked values: -1 narrowed to char prints 65535 and to byte -1; 0x12345 narrowed to
        // short keeps 0x2345, which is 9029. The immediates 0x41 0x42 give 16706, 0xFE gives -2,
        // and 0x80 0x01 gives -32767.
        p.b(46, 6, 0x41, 0x42).print(6, 4).b(46, 7, 0xFE).print(7, 4).b(46, 8, 0x80, 0x01).print(8, 4);
        assertEquals("2 -25 -27 -1856 -1 67108863 1 0 0 1 1 0 -23 -35 -174 -4 -5 0 1 -30 28 -28 5 -28 65535 -1 9029"
                + " 16706 -2 -32767 ", p.run().replace('\n', ' '));
    }

    @Test
    void branchesAndJumps() throws Exception {
        Prog p = new Prog().sigs(new int[] {1, 9}).main(1).imm(1, 5).imm(2, 0);
        // while (r1 != 0) { r2 += r1; r1--; }, then do { r2 += r1; r1--; } while (r1 != 0)
        int top = p.at();
        // The loop adds 5 + 4 + 3 + 2 + 1, so r2 is 15; the do-while then adds 3 + 2 + 1 to reach
        // 21.
        p.b(8, 0, top + 13, 1).b(25, 2, 2, 1, 63, 1).b(45, 0, top).print(2, 3).imm(1, 3);
        int body = p.at();
        p.b(25, 2, 2, 1, 63, 1).b(9, 0, body, 1).print(2, 3);
        // Control passes to the code array index given by p.array, which prints r2 again (21).
        p.b(10, p.array(new Prog().print(2, 3).b(66).code()), 0, 0);
        assertEquals("15\n21\n21\n", p.run());
    }

    @Test
    void globalsAndFields() throws Exception {
        Prog p = objects().imm(1, 7).b(3, 1, 0, 1).b(2, 2, 1, 0).print(2, 3);
        p.b(31, 12, 1, 1, 1).b(0, 4, 12, 1).print(4, 3).imm(1, 8).b(1, 12, 1, 1).b(50, 2, 12, 5).print(5, 3);
        assertEquals("7\n7\n8\n", p.run());
    }

    @Test
    void objectsAndCalls() throws Exception {
        // Static 0 doubles 21 to 42.
        Prog p = objects().imm(1, 21).b(49, 1, 0, 1, 2).print(2, 3);
        // The constructor stores 21, and B's get adds 1, giving 22.
        p.b(31, 12, 2, 1, 1).b(50, 2, 12, 4).print(4, 3);
        // Casting to A still dispatches to B's get (22); the unset r9 casts to 0 instead of
        // throwing.
        p.b(32, 5, 12, 1).b(50, 2, 5, 4).print(4, 3).b(32, 5, 9, 2).print(5, 3);
        assertEquals("42\n22\n22\n0\n", p.run());
        Prog bad = objects().b(31, 12, 1, 1, 1).b(32, 5, 12, 2);
        assertThrows(ClassCastException.class, bad::run);
    }

    @Test
    void arrays() throws Exception {
        Prog p = objects().imm(1, 3).b(40, 2, 2, 1).imm(3, 0).b(40, 4, 1, 1).b(39, 2, 1, 3, 4);
        p.imm(5, 2).imm(6, 99).b(48, 2, 3, 5, 6).b(37, 7, 2, 3, 5).print(7, 9).b(38, 7, 2, 2, 3, 5).print(7, 9);
        // 0x10063 stored into a char array keeps only 0x63, which prints as 99.
        p.b(47, 7, 2).print(7, 9).b(40, 8, 3, 1).imm(6, 0x10063).b(48, 8, 5, 6).b(37, 7, 8, 5).print(7, 9);
        p.b(41, 7, 8, 3).b(47, 7, 7).print(7, 9);
        // an int array, a text array and a text from one pool
        p.b(64).u16(26).b(64, 1).u16(2).i32(5).i32(-6).b(64, 4).u16(1).u16(18).b(48, 8).u16(2).u16('h').u16('i');
        // The pool is 26 bytes. The int-array entry takes 12 (4 header bytes plus two 4-byte
        // ints), the text-array entry 6 and the text 8, so loads come from offsets 0, 12 and 18.
        // Element 1 of the int array is -6.
        p.b(30, 0, 0, 0, 7).imm(1, 1).b(38, 7, 7, 1, 1).print(7, 9);
        p.b(30, 0, 0, 12, 10).b(38, 10, 10, 1, 3).show(10).b(30, 0, 0, 18, 11).show(11);
        assertEquals("99\n99\n3\n99\n3\n-6\nhi\nhi\n", p.run());
        Prog bad = objects().imm(1, 3).b(40, 2, 1, 1).b(41, 7, 2, 3);
        assertThrows(ClassCastException.class, bad::run);
    }

    @Test
    void boxes() throws Exception {
        Prog p = objects().text(10, "a").b(58, 2, 10, 58, 3, 10).b(23, 4, 2, 3).print(4, 9).b(24, 4, 2, 3).print(4, 9);
        p.b(59, 11, 2, 48, 8).show(11).b(59, 4, 2, 48, 0).b(19, 4, 4, 2).print(4, 9).b(35, 11, 10, 8).show(11);
        p.imm(1, 1).b(31, 12, 2, 1, 1).b(58, 5, 12).b(59, 6, 5, 16, 1).b(19, 6, 6, 12).print(6, 9);
        p.b(43, 11, 5, 58, 7, 11).b(19, 7, 7, 5).print(7, 9).b(58, 4, 12).b(23, 4, 4, 2).print(4, 9);
        assertEquals("1\n0\na\n1\na\n1\n1\n0\n", p.run());
        for (int[] bad : new int[][] {{58, 2, 10, 59, 3, 2, 16, 1}, {58, 2, 10, 59, 3, 2, 48, 7}, {35, 11, 10, 7}}) {
            assertThrows(ClassCastException.class, objects().text(10, "a").b(bad)::run);
        }
    }

    @Test
    void errorPaths() {
        // r2 is never set, so it stays 0 and the operation throws ArithmeticException.
        assertThrows(ArithmeticException.class, new Prog().sigs(new int[] {1, 3}).main(1).imm(1, 1).b(28, 3, 1, 2)::run);
        assertThrows(NullPointerException.class, objects().b(31, 12, 1, 9)::run);
        assertThrows(NullPointerException.class, new Prog().b(70)::run);
    }
}
