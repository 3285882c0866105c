package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Engine properties and natives (class 1), array natives (2), sound (17). */
class EngineTest {
    /** 30 int registers; types: 1 int[], 2 cursor[], 3 char[], 4 boolean[]. */
    private static Prog prog() {
        // Triples give array types 1 to 4 in order.
        return new Prog().sigs(new int[] {1, 30}).types(1, 0, 1, 48, 11, 1, 3, 0, 1, 2, 0, 1).main(1);
    }

    @Test
    void engineProperties() throws Exception {
        Prog p = prog().b(6, 1, 1, 0) // r1 = active list
                .b(6, 2, 1, 5).b(7, 1, 5, 1) // r2 = to-do (none); to-do = active list
                .b(6, 3, 1, 5).b(19, 3, 3, 1) // to-do is the active list
                .b(34, 4, 12, 8).b(53, 3, 4) // an item, activated
                .b(6, 5, 1, 3).b(19, 5, 5, 4) // selected item is it
                .imm(6, 0).imm(7, 1)
                .b(6, 8, 9, 3).b(6, 9, 9, 5) // view on, mode off at start
                .b(7, 9, 3, 6).b(7, 9, 5, 7) // view off, mode on
                .b(6, 10, 9, 3).b(6, 11, 9, 5)
                .b(6, 12, 1, 2).b(6, 13, 9, 0).b(6, 14, 10, 16); // fixed values
        for (int[] pair : new int[][] {{1, 9}, {9, 9}, {10, 18}, {3, 0}}) {
            // r16 is preset to 7, so a printed 0 shows the read really wrote 0.
            p.imm(16, 7).b(6, 16, pair[0], pair[1]).print(16, 30); // unlisted pair: 0
        }
        p.b(7, 1, 0, 6).b(7, 3, 5, 6).b(7, 9, 0, 7) // unlisted writes are ignored
                .b(6, 17, 1, 0).b(19, 17, 17, 1).b(6, 18, 1, 5).b(19, 18, 18, 1)
                .b(6, 19, 9, 3).b(6, 20, 9, 5);
        assertEquals("0 0 0 0 0 1 1 1 0 0 1 2 2 16711935 1 1 0 1 ",
                p.run(30, 2, 3, 5, 8, 9, 10, 11, 12, 13, 14, 17, 18, 19, 20));
    }

    @Test
    void engineNatives() throws Exception {
        Prog p = prog().b(6, 1, 1, 0) // r1 = list A
                .text(2, "a").b(52, 1, 4, 2) // r2 shown on A
                .b(34, 3, 11, 13) // r3 = cursor at 0, on r2
                .imm(8, 9).imm(6, 0).b(34, 9, 11, 11, 8, 6) // a cursor at 9, on nothing
                .b(52, 1, 6, 2, 4).b(47, 5, 4) // r4 = cursors on r2, r5 its length
                .b(38, 7, 4, 1, 6).b(19, 7, 7, 3)
                .b(52, 1, 6, 1, 8) // none on A: handle 0
                .b(34, 9, 12, 8).b(53, 3, 9) // selected item
                .b(7, 1, 5, 1).b(7, 9, 3, 6) // to-do A, view off
                .b(52, 1, 1) // reset
                .b(6, 10, 1, 0).b(20, 10, 10, 1) // a new active list
                .b(6, 11, 1, 3).b(6, 12, 1, 5).b(6, 13, 9, 3)
                .imm(14, 9).b(52, 1, 6, 2, 14) // cursors forgotten
                .b(52, 1, 7, 6).b(6, 16, 1, 0) // setList(null)
                .b(52, 1, 7, 1).b(6, 15, 1, 0).b(19, 15, 15, 1); // setList(A)
        assertEquals("1 1 0 1 0 0 1 0 0 1 ", p.run(30, 5, 7, 8, 10, 11, 12, 13, 14, 16, 15));
    }

    @Test
    void arrayNatives() throws Exception {
        Prog p = prog().imm(10, 0).imm(11, 1).imm(12, 2)
                .b(40, 2, 1, 12).imm(4, 5).b(39, 2, 1, 10, 4) // r2 = {5, -2}
                .imm(4, -2).b(39, 2, 1, 11, 4)
                .b(52, 2, 2, 2, 5).b(52, 2, 7, 5) // r5 = sorted copy
                .b(38, 6, 5, 1, 10).b(38, 7, 2, 1, 10) // copy[0], r2[0]
                .b(52, 2, 3, 2).b(38, 8, 2, 1, 10) // cleared r2[0]
                .b(40, 14, 3, 11).imm(15, 90).b(48, 14, 10, 15) // r14 = {'Z'}
                .b(40, 26, 4, 11).b(48, 26, 10, 11) // r26 = {true}
                .b(52, 2, 2, 14, 15).b(38, 16, 15, 1, 10) // copies as ints
                .b(52, 2, 2, 26, 27).b(38, 28, 27, 1, 10)
                .text(13, "t")
                .b(52, 2, 1, 2).b(40, 17, 1, 12).b(19, 17, 17, 2) // freed handle taken again
                .b(52, 2, 5, 13, 19).b(52, 2, 5, 13, 20).b(19, 21, 19, 20) // same box twice
                .b(59, 23, 19, 48, 8).b(19, 23, 23, 13) // the boxed text
                .b(52, 2, 6, 13).b(52, 2, 5, 13, 24).b(20, 24, 24, 19) // dropped: new box
                .b(52, 2, 5, 19, 29).b(19, 29, 29, 19) // a box is its own
                .imm(25, 7).b(52, 2, 5, 10, 25); // null element: 0
        assertEquals("-2 5 0 90 1 1 1 1 1 1 0 ", p.run(30, 6, 7, 8, 16, 28, 17, 21, 23, 24, 29, 25));
    }

    @Test
    void sound() throws Exception {
        Prog p = prog().imm(1, 3).imm(2, 2).imm(3, 50)
                .b(52, 17, 1, 1, 2, 52, 17, 3, 3, 52, 17, 4, 52, 17, 5, 52, 17, 2, 52, 17, 4);
        // After stop, pause prints -1 as the sound.
        assertEquals("sound play 3 2\nsound volume 50\nsound pause 3\nsound resume 3\nsound stop\nsound pause -1\n",
                p.run());
    }

    @Test
    void unknownNativesReadNoOperands() throws Exception {
        Prog p = prog().imm(1, 1);
        for (int c : new int[] {1, 2, 3, 7, 9, 17, 99}) {
            // The increment after each unknown native is read correctly only if the native
            // consumed no operand, so r1 ends at 1 + 7 = 8.
            p.b(52, c, 99).b(62, 1);
        }
        assertEquals("8 ", p.run(30, 1));
    }
}
