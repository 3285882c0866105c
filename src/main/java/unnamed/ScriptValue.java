package unnamed;

/** The bytes of a loaded file that is not an image (tag 15). */
public final class ScriptValue extends Value {
    public byte[] properties;

    public ScriptValue(byte[] properties) {
        super(15);
        // The array is kept, not copied, so later writes to it show here.
        this.properties = properties;
    }
}
