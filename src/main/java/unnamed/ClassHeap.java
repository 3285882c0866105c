package unnamed;

/**
 * The one handle space of the VM. Handle 0 is null; every object, array and built-in value takes
 * the lowest free handle. The tables are made once, here, because the interpreter copies them.
 */
public final class ClassHeap {
    /**
     * Value.handle is a short, so there are at most 32767 handles.
     */
    private static final int SIZE = 32767;

    public int[][] intArrays = new int[SIZE][];
    public Object[] arrays = new Object[SIZE];
    public Object[] refs = new Object[SIZE];
    public Entry[] refEntries = new Entry[SIZE];

    public ClassHeap(ScriptInterpreter vm) {
    }

    /**
     * Stores data under the lowest handle with no entry: a Value in refs, an int[] in intArrays
     * and arrays, any other array in arrays. Throws OutOfMemoryError when every handle is taken.
     */
    public int allocate(byte type, Object data) {
        for (int h = 1; h < SIZE; h++) {
            if (this.refEntries[h] == null) {
                if (data instanceof Value) {
                    this.refs[h] = data;
                } else {
                    if (data instanceof int[]) {
                        this.intArrays[h] = (int[]) data;
                    }
                    this.arrays[h] = data;
                }
                Entry entry = new Entry();
                entry.type = type;
                this.refEntries[h] = entry;
                return h;
            }
        }
        throw new OutOfMemoryError();
    }

    /**
     * Frees every handle released since the last call (state -1), so it can be taken again.
     */
    public static void clear_temps() {
        ClassHeap heap = Interpreter.vm.heap;
        for (int h = 1; h < SIZE; h++) {
            if (heap.refEntries[h] != null && heap.refEntries[h].state == -1) {
                heap.intArrays[h] = null;
                heap.arrays[h] = null;
                heap.refs[h] = null;
                heap.refEntries[h] = null;
            }
        }
    }
}
