package unnamed;

/**
 * A method of a module: the code array it lives in (classIndex), its owner, where its code starts,
 * its register types, where its parameters go and, for virtual methods, the tag it is found by.
 */
public final class MethodInfo {
    public short classIndex;
    public byte moduleId;
    public int codeStart;
    public byte[] regTypes;
    public byte[] paramMap;
    public byte typeTag;
}
