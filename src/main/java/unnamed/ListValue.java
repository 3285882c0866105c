package unnamed;

import java.util.ArrayList;

/** The values the engine shows, in order (tag 10); current and next are at position and after. */
public final class ListValue extends Value {
    public final ArrayList<Value> values = new ArrayList<>();
    public boolean visible = true;
    public int count;
    public int position;
    public Value current;
    public Value next;

    public ListValue() {
        super(10);
    }

    public int getCount() {
        return this.values.size();
    }

    public void setCurrent(int index) {
        this.position = index;
        // index is not checked; current and next are null outside the list.
        this.current = get(index);
        // Taken at the call; later changes to values do not update current or next.
        this.next = get(index + 1);
    }

    /** The value at index, or null outside the list. */
    Value get(int index) {
        return index >= 0 && index < this.values.size() ? this.values.get(index) : null;
    }
}
