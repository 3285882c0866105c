package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Assembles a program file for the tests, code array 0 byte by byte, and runs it as Main does.
 */
final class Prog {
    private final ByteArrayOutputStream code = new ByteArrayOutputStream();
    /**
     * Slot 0 is left null and is filled from code by arrays().
     */
    private final ArrayList<byte[]> arrays = new ArrayList<>(Arrays.asList(new byte[1][]));
    /** Where the main body starts; jumps are measured from here. */
    int start;

    Prog b(int... bytes) {
        for (int x : bytes) {
            // write keeps only the low 8 bits, so negative or large ints wrap without masking.
            this.code.write(x);
        }
        return this;
    }

    Prog u16(int v) {
        // Big-endian: 0x1234 gives 0x12, then 0x34.
        return b(v >> 8, v);
    }

    Prog i32(int v) {
        return b(v >> 24, v >> 16, v >> 8, v);
    }

    /** Opcode 67: each signature as (type, run) pairs. */
    Prog sigs(int[]... sigs) {
        b(67).u16(0).u16(sigs.length);
        for (int[] sig : sigs) {
            int length = 0;
            for (int i = 1; i < sig.length; i += 2) {
                // The total is the sum of the runs: {1, 60} gives 60, and {1, 9, 48, 2, 16, 1}
                // gives 12.
                length += sig[i];
            }
            // The length is a single byte and wraps above 255.
            b(length).b(sig);
        }
        return this;
    }

    /** Opcode 68: (kind, type, dims) triples. */
    Prog types(int... triples) {
        return b(68).u16(0).u16(triples.length / 3).b(triples);
    }

    /** Opcode 65 with signature sig. */
    Prog main(int sig) {
        b(65).u16(0).u16(sig).b(0, 0);
        // at() and jump targets count from here, after the main header.
        this.start = this.code.size();
        return this;
    }

    int at() {
        return this.code.size() - this.start;
    }

    /** Opcode 46 into an int register. */
    Prog imm(int reg, int value) {
        return b(46, reg).i32(value);
    }

    /** A string constant into reg, from a pool of its own (opcodes 64 and 30). */
    Prog text(int reg, String s) {
        // Bytes 48, 8, a u16 count and two bytes per UTF-16 unit; "hi" gives 8. A surrogate pair
        // takes two units.
        b(64).u16(4 + 2 * s.length()).b(48, 8).u16(s.length());
        s.chars().forEach(this::u16);
        // The constant sits at offset 0 of its own pool.
        return b(30, 0, 0, 0, reg);
    }

    /** Prints reg in decimal: text from an int (34 8 9) into tmp, then show. */
    Prog print(int reg, int tmp) {
        return b(34, tmp, 8, 9, reg).show(tmp);
    }

    /** Native 9.13. */
    Prog show(int reg) {
        return b(52, 9, 13, reg);
    }

    byte[] code() {
        return this.code.toByteArray();
    }

    /** Adds a code array; gives its index. */
    int array(byte[] bytes) {
        this.arrays.add(bytes);
        return this.arrays.size() - 1;
    }

    /** The code arrays as Main reads them; array 0 ends with opcode 66. */
    byte[][] arrays() {
        byte[][] arrays = this.arrays.toArray(new byte[0][]);
        // The terminator goes on a copy, so the code stream stays open for more bytes and the Prog
        // can be run again.
        arrays[0] = Arrays.copyOf(code(), this.code.size() + 1);
        arrays[0][this.code.size()] = 66;
        return arrays;
    }

    String run() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // writeShort is big-endian; an array of more than 65535 bytes would wrap its length.
        out.writeShort(this.arrays.size());
        for (byte[] bytes : arrays()) {
            out.writeShort(bytes.length);
            out.write(bytes);
        }
        return run(file.toByteArray());
    }

    /** Prints the registers through scratch register tmp, runs; the lines joined by spaces. */
    String run(int tmp, int... regs) throws Exception {
        for (int reg : regs) {
            print(reg, tmp);
        }
        // Every printed line ends up followed by a space, including the last.
        return run().replace('\n', ' ');
    }

    /** Runs a program file through Main; gives what it printed. */
    static String run(byte[] program) throws Exception {
        Path file = Files.write(Files.createTempFile("prog", ".bin"), program);
        try {
            return printed(() -> Main.main(new String[] {file.toString()}));
        } finally {
            // The temp file is deleted even when the run throws.
            Files.delete(file);
        }
    }

    interface Work {
        void run() throws Exception;
    }

    static String printed(Work work) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, and stdout is restored in finally even if the work throws.
        System.setOut(new PrintStream(printed, true));
        try {
            work.run();
        } finally {
            System.setOut(stdout);
        }
        return printed.toString();
    }
}
