package unnamed;

/**
 * Heap bookkeeping for one handle: its type (module id, slot type or value tag), the box made for
 * it by opcode 58, and its state (-1 once released).
 */
public final class Entry {
    public byte type;
    public Object cached;
    public byte state;
}
