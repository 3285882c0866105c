package unnamed;

/**
 * A saved caller state on the interpreter's frame stack.
 */
public final class Frame {
    public MethodInfo method;
    public byte[] registerTypes;
    public int[] registers;
    public int pc;
}
