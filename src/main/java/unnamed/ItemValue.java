package unnamed;

/** A selectable item (tag 12) with handlers a host puts on it, run when it is activated. */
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
        // A disabled item neither becomes selected nor runs.
        if (this.enabled) {
            GameEngine.selectedItem = this;
            run();
        }
    }

    public void deactivate() {
        // Clears the selection only when this item holds it.
        if (GameEngine.selectedItem == this) {
            GameEngine.selectedItem = null;
        }
    }

    public void refresh() {
        // Runs again only while it is selected, open and shown.
        if (GameEngine.selectedItem == this && this.open && this.shown) {
            run();
        }
    }

    private void run() {
        // The handlers' natives move Interpreter.codePos, which the caller sets vm.pc from.
        int pos = Interpreter.codePos;
        Interpreter.vm.invokeEntry(this);
        // Restores the position once the handlers return.
        Interpreter.codePos = pos;
    }
}
