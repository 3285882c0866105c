/*
 * Plain public fields with no methods or checks: nothing here ties fieldCount, methodCount, maxReg
 * or virtualCount to the lengths of the arrays beside them.
 */
package unnamed;

/** A script class from the class table (opcode 69). */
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
