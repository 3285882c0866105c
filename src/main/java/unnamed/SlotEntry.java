package unnamed;

/** An array type of the type table (opcode 68). */
public final class SlotEntry {
    public byte kind;
    public byte type;
    public byte dims;
}
