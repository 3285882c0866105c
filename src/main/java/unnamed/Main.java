package unnamed;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/** Runs a program file: a u16 count of code arrays, then a u16 length and the bytes of each. */
public final class Main {
    public static void main(String[] args) {
        byte[][] codes;
        try (DataInputStream in = new DataInputStream(new FileInputStream(args[0]))) {
            // Big-endian u16, so at most 65535 code arrays of at most 65535 bytes each.
            codes = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = new byte[in.readUnsignedShort()];
                // A short file makes readFully throw EOFException, reported below.
                in.readFully(codes[i]);
            }
        } catch (IOException e) {
            System.err.println("cannot read program " + args[0] + ": " + e);
            System.exit(1);
            return;
        }
        ScriptInterpreter vm = new ScriptInterpreter();
        vm.methodCodes = codes;
        // Must come before execute, because flush and the cursors read activeList.
        GameEngine.reset();
        vm.classIndex = 0;
        vm.execute(0, -1);
    }
}
