package unnamed;

/**
 * The one handle space: handle 0 is null; objects, arrays and built-in values each take the lowest
 * free handle. Value.handle is a short, so there are at most 32767.
 */
public final class ClassHeap {
    /**
     * Matches the positive range of a short.
     */
    private static final int SIZE = 32767;

    public int[][] intArrays = new int[SIZE][];
    public Object[] arrays = new Object[SIZE];
    public Object[] refs = new Object[SIZE];
    public Entry[] refEntries = new Entry[SIZE];
    private int top = 1;

    public ClassHeap(ScriptInterpreter vm) {
    }

    public int allocate(byte type, Object data) {
        // Linear scan for the lowest free handle; a null entry marks a handle free.
        for (int h = 1; h < SIZE; h++) {
            if (this.refEntries[h] == null) {
                if (data instanceof Value) {
                    this.refs[h] = data;
                } else {
                    // Only int arrays go in intArrays; for other arrays it stays null.
                    this.intArrays[h] = data instanceof int[] ? (int[]) data : null;
                    this.arrays[h] = data;
                }
                this.refEntries[h] = new Entry();
                this.refEntries[h].type = type;
                // top bounds the scan in clear_temps and never shrinks.
                this.top = Math.max(this.top, h + 1);
                return h;
            }
        }
        // Every handle from 1 to 32766 is taken.
        throw new OutOfMemoryError();
    }

    /** Frees every released handle (state -1). */
    public static void clear_temps() {
        ClassHeap heap = Interpreter.vm.heap;
        for (int h = 1; h < heap.top; h++) {
            if (heap.refEntries[h] != null && heap.refEntries[h].state == -1) {
                heap.intArrays[h] = null;
                heap.arrays[h] = null;
                heap.refs[h] = null;
                heap.refEntries[h] = null;
            }
        }
    }
}
