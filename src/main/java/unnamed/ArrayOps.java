/*
 * Natives that act on handles in the interpreter's handle space: releasing a heap entry or a
 * value, copying a stored array of any primitive type into an int array, and filling or sorting
 * int arrays in place.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

/** Array natives (class 2). */
public final class ArrayOps {
    private ArrayOps() {
    }

    public static void freeArray(int handle) {
        // Only marks the entry released; ClassHeap.clear_temps later nulls every slot of a handle
        // in this state.
        Interpreter.vm.heap.refEntries[handle].state = -1;
    }

    public static int[] getArray(int handle) {
        Object array = Interpreter.vm.arrays[handle];
        int[] copy = new int[Array.getLength(array)];
        for (int i = 0; i < copy.length; i++) {
            Object element = Array.get(array, i);
            // Booleans become 1 or 0, chars their code, other numbers intValue, so {true, 'A',
            // 2.7} copies as {1, 65, 2}.
            copy[i] = element instanceof Boolean ? ((Boolean) element ? 1 : 0)
                    : element instanceof Character ? (Character) element : ((Number) element).intValue();
        }
        return copy;
    }

    public static void clearArray(int[] array) {
        Arrays.fill(array, 0);
    }

    public static void freeHandle(int handle) {
        Interpreter.releaseHandle((Value) Interpreter.vm.refs[handle]);
    }

    public static Object getElement(int handle) {
        return Interpreter.vm.refs[handle];
    }

    public static void clearElement(int handle) {
        // With the box dropped, the next ColorOps.convert on this handle builds a new one.
        Interpreter.vm.heap.refEntries[handle].cached = null;
    }

    public static void sortArray(int[] array) {
        Arrays.sort(array);
    }
}
