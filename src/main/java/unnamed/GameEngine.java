package unnamed;

import java.util.ArrayList;

/**
 * Engine state: the active list of values the screen shows, the to-do list, the selected item and
 * the cursors that walk the active list.
 */
public final class GameEngine {
    public static ListValue activeList;
    public static ListValue todoList;
    public static ItemValue selectedItem;
    public static int viewWidth = 240;
    static final ArrayList<CursorValue> cursors = new ArrayList<>();

    private GameEngine() {
    }

    /**
     * Starts over with an empty active list, no to-do list, selection or cursors, and the screen
     * flags and colour as at start.
     */
    public static void reset() {
        activeList = new ListValue();
        todoList = null;
        selectedItem = null;
        viewWidth = 240;
        cursors.clear();
        GraphicsOps.viewEnabled = true;
        GraphicsOps.modeEnabled = false;
        GraphicsOps.color = 0;
    }

    /**
     * A canvas over the given bounds.
     */
    public static Canvas createValue(RectValue bounds) {
        return new Canvas(bounds);
    }

    public static void addEntry(int handle) {
        activeList.values.add((Value) Interpreter.vm.refs[handle]);
    }

    public static void removeEntry(int handle) {
        activeList.values.remove(Interpreter.vm.refs[handle]);
    }

    public static void clear() {
        activeList.values.clear();
    }

    public static void setList(ListValue list) {
        activeList = list;
    }

    /**
     * The cursors whose target is the value with the given handle, null when there are none.
     */
    public static CursorValue[] getCursors(int handle) {
        ArrayList<CursorValue> found = new ArrayList<>();
        for (CursorValue cursor : cursors) {
            if (cursor.target != null && cursor.target.handle == handle) {
                found.add(cursor);
            }
        }
        return found.isEmpty() ? null : found.toArray(new CursorValue[0]);
    }
}
