package unnamed;

/** A built-in value, with a handle in the heap under its type tag. */
public abstract class Value {
    public short handle;

    protected Value(int tag) {
        // This runs before subclass fields are set, so the heap receives a value that is only
        // partly built.
        this.handle = (short) Interpreter.vm.heap.allocate((byte) tag, this);
    }

    /** Called once when the value is released; drops what the value holds. */
    public void release() {
    }
}
