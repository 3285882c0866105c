package unnamed;

/** A method: its code array (classIndex), owner, start, register types, parameters and tag. */
public final class MethodInfo {
    public short classIndex;
    public byte moduleId;
    /**
     * Where the method's code begins in the code array classIndex names.
     */
    public int codeStart;
    public byte[] regTypes;
    public byte[] paramMap;
    public byte typeTag;
}
