package unnamed;

/**
 * A selectable item (tag 12). The host puts handlers on it (count methods, each with its receiver
 * in values and the shared args); activating an enabled item selects it and runs them.
 */
public final class ItemValue extends Value {
    public int count;
    public MethodInfo[] methods;
    public int[] values;
    public int argCount;
    public int[] args;
    public boolean enabled = true;
    public boolean open;
    public boolean shown;

    public ItemValue() {
        super(12);
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public void open() {
        this.open = true;
    }

    public void close() {
        this.open = false;
    }

    public void show() {
        this.shown = true;
    }

    public void hide() {
        this.shown = false;
    }

    public void activate() {
        if (this.enabled) {
            GameEngine.selectedItem = this;
            run();
        }
    }

    public void deactivate() {
        if (GameEngine.selectedItem == this) {
            GameEngine.selectedItem = null;
        }
    }

    /**
     * Runs the handlers again while this item is selected, open and shown.
     */
    public void refresh() {
        if (GameEngine.selectedItem == this && this.open && this.shown) {
            run();
        }
    }

    private void run() {
        // The handlers may call natives of their own, which move Interpreter.codePos; the caller
        // sets vm.pc from it once this returns.
        int pos = Interpreter.codePos;
        Interpreter.vm.invokeEntry(this);
        Interpreter.codePos = pos;
    }
}
