package unnamed;

/**
 * The box (tag 0) opcode 58 puts around a handle: the kind of register it came from, the type of
 * the boxed entry and the boxed handle. Boxes are cached on their entry, one per handle.
 */
public final class ColorOps extends Value {
    public byte kind;
    public byte type;
    public int value;

    public ColorOps(byte kind, byte type, int value) {
        super(0);
        this.kind = kind;
        this.type = type;
        this.value = value;
    }

    /**
     * Unhooks this box from the boxed entry. Left cached there, it would mark its freed handle,
     * by then another value's, released again with the boxed value.
     */
    public void release() {
        Entry entry = Interpreter.vm.heap.refEntries[this.value];
        if (entry != null && entry.cached == this) {
            entry.cached = null;
        }
    }

    /**
     * 1 when both are the same box, and so box the same handle; else 0.
     */
    public static int compare(ColorOps a, ColorOps b) {
        return a == b ? 1 : 0;
    }

    /**
     * The boxed int, 0 for null.
     */
    public static int toArgb(ColorOps c) {
        return c == null ? 0 : c.value;
    }

    /**
     * The box of v, made and cached on v's entry the first time, as opcode 58 does; a box (type 0)
     * is its own.
     */
    public static Value convert(byte kind, byte type, Value v) {
        if (type == 0) {
            return v;
        }
        Entry entry = Interpreter.vm.heap.refEntries[v.handle];
        if (entry.cached == null) {
            entry.cached = new ColorOps(kind, type, v.handle);
        }
        return (Value) entry.cached;
    }
}
