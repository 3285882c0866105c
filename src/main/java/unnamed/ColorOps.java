package unnamed;

/** The box (tag 0) opcode 58 puts around a handle, cached on the handle's entry. */
public final class ColorOps extends Value {
    public byte kind;
    public byte type;
    /**
     * The handle this box stands for.
     */
    public int value;

    public ColorOps(byte kind, byte type, int value) {
        super(0);
        this.kind = kind;
        this.type = type;
        this.value = value;
    }

    // Left cached, a box released alone would have its handle, by then another's, released again.
    public void release() {
        Entry entry = Interpreter.vm.heap.refEntries[this.value];
        if (entry != null && entry.cached == this) {
            entry.cached = null;
        }
    }

    public static int compare(ColorOps a, ColorOps b) {
        // Identity: convert keeps one box per handle, so two boxes of the same handle compare as
        // 1.
        return a == b ? 1 : 0;
    }

    public static int toArgb(ColorOps c) {
        // A null box gives 0.
        return c == null ? 0 : c.value;
    }

    /** The cached box of v, as opcode 58 makes it; a box (type 0) is its own. */
    public static Value convert(byte kind, byte type, Value v) {
        Entry entry = Interpreter.vm.heap.refEntries[v.handle];
        // Only the first call's kind and type are kept; later calls return that box unchanged.
        if (type != 0 && entry.cached == null) {
            entry.cached = new ColorOps(kind, type, v.handle);
        }
        return type == 0 ? v : (Value) entry.cached;
    }
}
