/*
 * Walks positions in GameEngine.activeList; every move ends in update, which re-reads the list
 * size into last and the value at position into target, null off the list. A cursor joins
 * GameEngine.cursors when built, where getCursors finds it by target, and leaves on release.
 */
package unnamed;

/** A cursor (tag 11) over the active list from first to last, its end; target is at position. */
public final class CursorValue extends Value {
    /**
     * Where rewind goes, and where a looping cursor wraps to.
     */
    public int first;
    public int last;
    public int position;
    public boolean looping;
    public boolean reversed;
    public Value target;

    public CursorValue() {
        this(0, false);
    }

    public CursorValue(int first, boolean looping) {
        super(11);
        this.first = first;
        this.looping = looping;
        GameEngine.cursors.add(this);
        rewind();
    }

    public void release() {
        GameEngine.cursors.remove(this);
    }

    public void update() {
        this.last = GameEngine.activeList.getCount();
        this.target = GameEngine.activeList.get(this.position);
    }

    public void rewind() {
        seek(this.first);
    }

    public void seek(int position) {
        this.position = position;
        update();
    }

    public void advance() {
        this.position++;
        // Wraps past the list's end: with first 2 and 5 values, position 4 steps to 2. Without
        // looping, position runs on and isDone turns true.
        if (this.looping && this.position >= GameEngine.activeList.getCount()) {
            this.position = this.first;
        }
        update();
    }

    public void retreat() {
        this.position--;
        // Below first it wraps to the last index; a cursor that does not loop may go below first,
        // even negative, with target null.
        if (this.looping && this.position < this.first) {
            this.position = GameEngine.activeList.getCount() - 1;
        }
        update();
    }

    public boolean isDone() {
        // Uses last from the latest update, not the list's current size.
        return this.position >= this.last;
    }

    public boolean isValid() {
        return this.target != null;
    }
}
