package unnamed;

/**
 * One array type of the type table (opcode 68): element kind, element type and dimensions.
 */
public final class SlotEntry {
    public byte kind;
    public byte type;
    public byte dims;
}
