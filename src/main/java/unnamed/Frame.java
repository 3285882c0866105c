package unnamed;

/** A saved caller state. */
public final class Frame {
    public MethodInfo method;
    public byte[] registerTypes;
    public int[] registers;
    /**
     * The position in method's code where the caller resumes.
     */
    public int pc;
}
