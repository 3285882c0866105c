package unnamed;

import java.util.ArrayList;

/**
 * Engine state: the active list the screen shows, the to-do list, the selection and the cursors.
 */
public final class GameEngine {
    public static ListValue activeList;
    public static ListValue todoList;
    public static ItemValue selectedItem;
    /**
     * Same as the width of GraphicsOps.screen.
     */
    public static int viewWidth = 240;
    static final ArrayList<CursorValue> cursors = new ArrayList<>();

    private GameEngine() {
    }

    public static void reset() {
        // A fresh list that is empty and visible; the cleared cursors are not released.
        activeList = new ListValue();
        todoList = null;
        selectedItem = null;
        cursors.clear();
        GraphicsOps.viewEnabled = true;
        GraphicsOps.modeEnabled = false;
        GraphicsOps.color = 0;
    }

    public static Canvas createValue(RectValue bounds) {
        return new Canvas(bounds);
    }

    public static void addEntry(int handle) {
        activeList.values.add((Value) Interpreter.vm.refs[handle]);
    }

    public static void removeEntry(int handle) {
        // ArrayList.remove drops only the first equal occurrence.
        activeList.values.remove(Interpreter.vm.refs[handle]);
    }

    public static void clear() {
        activeList.values.clear();
    }

    public static void setList(ListValue list) {
        activeList = list;
    }

    /** The cursors on the value with the given handle, null when none is. */
    public static CursorValue[] getCursors(int handle) {
        CursorValue[] found = cursors.stream().filter(c -> c.target != null && c.target.handle == handle)
                .toArray(CursorValue[]::new);
        // Null rather than an empty array when no cursor is on the value.
        return found.length == 0 ? null : found;
    }
}
