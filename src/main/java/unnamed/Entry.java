package unnamed;

/** A handle's type (module id, slot type or value tag), its box and its state (-1 released). */
public final class Entry {
    public byte type;
    public Object cached;
    /**
     * 0 when created, -1 once released; clear_temps frees entries at -1.
     */
    public byte state;
}
