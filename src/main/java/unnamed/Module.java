package unnamed;

/**
 * A script class as read from the class table (opcode 69): its globals, its methods by slot, the
 * types of its instance registers and its virtual methods.
 */
public final class Module {
    public short classIndex;
    public byte id;
    public byte parentId;
    public short nameLength;
    public byte[] nameBytes;
    public short fieldCount;
    public byte[] fieldTypes;
    public byte[] fieldTags;
    public int[] globals;
    public short methodCount;
    public MethodInfo[] methods;
    public short maxReg;
    public byte[] regTypesArr;
    public byte[] regTags;
    public short virtualCount;
    public MethodInfo[] virtualMethods;
}
