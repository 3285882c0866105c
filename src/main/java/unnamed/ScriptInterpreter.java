/*
 * Runs a register-based bytecode one instruction at a time. execute fetches an opcode byte from
 * the current code array and reads a fixed number of operand bytes, chosen by the opcode's range.
 * It then updates int registers, module globals, heap arrays or built-in objects. Loader opcodes
 * in the same byte stream build the signature, array-type and module tables that later
 * instructions index into, and a constant-pool opcode records where constants are read from. Calls
 * go through callWithArgs and pushFrame, which save the caller on a growable frame stack; return
 * opcodes restore it through popFrame. Objects and arrays are int handles into ClassHeap's tables,
 * and casts, boxing and reference-array stores treat handle 0 as null.
 */
package unnamed;

/**
 * Keeps all interpreter state in fields, so execute and its helpers share it without passing
 * arguments. pc always indexes the last byte consumed, and every read pre-increments it.
 */
public final class ScriptInterpreter {
    /**
     * Module table indexed by the unsigned module id and filled by readClassTable. Entry 0 is the
     * root, and its id 0 ends every parent-chain walk.
     */
    public Module[] modules;
    /**
     * Array type descriptors indexed by type byte and filled by readTypeInfo. Each gives an
     * element kind, an element type and a dimension count.
     */
    public SlotEntry[] slots;
    /**
     * Register-type signatures built by readTypeSignatures. Index 0 is empty, and every other
     * entry starts with type 16 for register 0.
     */
    private byte[][] signatures;
    /**
     * Method whose codeStart anchors the relative jumps of opcodes 8, 9 and 45.
     */
    public MethodInfo currentMethod;
    /**
     * Code array now executing. pushFrame and popFrame reload it from methodCodes using the
     * method's classIndex.
     */
    public byte[] code;
    /**
     * Declared type byte of each register of the current method. Opcodes 44, 46 and 58 use it to
     * narrow, size or box values.
     */
    public byte[] registerTypes;
    public int[] registers;
    public Frame[] frames;
    /**
     * Number of saved frames; only frames below this index hold live caller state.
     */
    public int frameDepth;
    /**
     * Code arrays indexed by classIndex. Opcode 66 releases the entry for classIndex once it has
     * run.
     */
    public byte[][] methodCodes;
    /**
     * Index stamped onto methods created by opcode 65 and cleared from methodCodes by opcode 66.
     * Nothing in this class assigns it.
     */
    public int classIndex;
    /**
     * Created before the constructor body runs, so the constructor can take the table aliases
     * below from it.
     */
    public ClassHeap heap = new ClassHeap(this);
    /**
     * These are the same array objects the heap held when this interpreter was built. Handles
     * taken from registers index straight into them.
     */
    public int[][] intArrays;
    public Object[] arrays;
    public Object[] refs;
    /**
     * Code array and start offset of the constant pool, both recorded by opcode 64. Opcode 30 and
     * decode read constants relative to codeBase.
     */
    private byte[] codeBuffer;
    private int codeBase;
    /**
     * Argument and register counts from the most recent opcode 65 header; nothing in this class
     * reads them back.
     */
    public int argCount;
    public int regCount;
    /**
     * Index into methodCodes of the code now running. execute, pushFrame and popFrame set it.
     */
    public int methodId;
    /**
     * Index of the last byte consumed in code. Each fetch does ++pc, so every jump stores its
     * target minus one.
     */
    public int pc;
    /**
     * Operand scratch. Opcodes 37, 38, 39 and 48 reuse these fields for handles, indexes and
     * dimension counters, so their meaning changes inside those instructions.
     */
    private int reg1, reg2, reg3;
    private int tmp;
    private int opcode;
    /**
     * Scratch type bytes for casts, allocation and boxing, overwritten by each instruction that
     * uses them.
     */
    private byte typeA;
    private byte typeB;
    private byte typeC;


    /**
     * Aliases the heap's tables, preallocates 64 frames and publishes this interpreter as
     * Interpreter.vm. Opcode 34 reads code, registers and refs back through that static.
     */
    public ScriptInterpreter() {
        this.intArrays = this.heap.intArrays;
        this.arrays = this.heap.arrays;
        this.refs = this.heap.refs;
        this.frames = new Frame[64];
        for (int i = 63; i >= 0; i--) {
            this.frames[i] = new Frame();
        }
        // Opcode 34 reads the code stream through this static, so it must refer to the interpreter
        // that is executing.
        Interpreter.vm = this;
    }

    /**
     * Runs from byte pc+1 of methodCodes[methodId]. It stops when a return restores a negative
     * saved pc or when opcode 66 ends a load run; both paths return true, and any failure surfaces
     * as an exception. Callers pass pc as one less than the index of the first opcode.
     */
    public final boolean execute(int methodId, int pc) {
        this.methodId = methodId;
        this.pc = pc;
        this.code = this.methodCodes[this.methodId];
        while (true) {
            // The byte is sign-extended, so any value of 128 or more becomes negative. Such a byte
            // takes the three-operand path and is skipped by the opcode < 11 check below.
            this.opcode = this.code[++this.pc];
            // Opcodes below 43 always carry three operand bytes, read before dispatch. Opcodes 30,
            // 31, 34 and 37-39 read further bytes after these.
            if (this.opcode < 43) {
                // Instructions with three operand bytes
                this.reg1 = (this.code[++this.pc] & 0xFF);
                this.reg2 = (this.code[++this.pc] & 0xFF);
                this.reg3 = (this.code[++this.pc] & 0xFF);
                switch (this.opcode) {
                    // Loads element reg3 of the int array whose handle is in register reg2. The
                    // index is a constant operand byte, so it lies in 0-255.
                    case 0:
                        this.registers[this.reg1] = this.intArrays[this.registers[this.reg2]][this.reg3];
                        continue;
                    // Stores register reg3 at constant index reg2 of the int array whose handle is
                    // in register reg1.
                    case 1:
                        this.intArrays[this.registers[this.reg1]][this.reg2] = this.registers[this.reg3];
                        continue;
                    // Reads global reg3 of module reg2 into register reg1; both the module and the
                    // field are constant operand bytes.
                    case 2:
                        this.registers[this.reg1] = this.modules[this.reg2].globals[this.reg3];
                        continue;
                    // Store direction of opcode 2: register reg3 goes into global reg2 of module
                    // reg1.
                    case 3:
                        this.modules[this.reg1].globals[this.reg2] = this.registers[this.reg3];
                        continue;
                    // Reads field reg3 of the built-in object whose handle is in register reg2.
                    // Interpreter.readField is given the heap entry's type to choose the class.
                    case 4:
                        this.tmp = this.registers[this.reg2];
                        this.registers[this.reg1] = Interpreter.readField((Value) this.refs[this.tmp], this.heap.refEntries[this.tmp].type, this.reg3);
                        continue;
                    // Writes register reg3 into field reg2 of a built-in object. Type 7 values are
                    // truncated to 16 bits, and type 10 field 2 takes any nonzero value as true.
                    // Unlisted types and fields leave the object untouched. Example: 70000 stored
                    // into a type 7 width becomes 4464.
                    case 5: {
                        this.tmp = this.registers[this.reg1];
                        Value target = (Value) this.refs[this.tmp];
                        byte type = this.heap.refEntries[this.tmp].type;
                        int field = this.reg2;
                        int value = this.registers[this.reg3];
                        switch (type)
                        {
                            case 7:
                                switch (field)
                                {
                                    case 1:
                                        ((RectValue)target).width = ((short)value);
                                        break;
                                    case 2:
                                        ((RectValue)target).y = ((short)value);
                                        break;
                                    case 3:
                                        ((RectValue)target).x = ((short)value);
                                        break;
                                    case 4:
                                        ((RectValue)target).height = ((short)value);
                                        break;
                                }
                                break;
                            case 10:
                                switch (field)
                                {
                                    case 2:
                                        ((ListValue)target).visible = (value != 0);
                                        break;
                                    case 3:
                                        ((ListValue)target).count = value;
                                        break;
                                    case 4:
                                        ((ListValue)target).position = value;
                                        break;
                                }
                                break;
                        }
                        continue;
                    }
                    // Reads an engine setting into register reg1, chosen by the constant field
                    // reg2 and parameter reg3. Object settings give the object's handle, or 0 when
                    // it is unset, and any unlisted pair gives 0.
                    case 6: {
                        int reg = this.reg1;
                        int field = this.reg2;
                        int param = this.reg3;
                        int result;
                        switch (field) {
                            case 1:
                                switch (param) {
                                    case 3:
                                        // Handle 0 stands for no object, matching how casts and
                                        // boxing treat 0.
                                        result = GameEngine.selectedItem == null ? 0 : GameEngine.selectedItem.handle;
                                        break;
                                    case 2:
                                        result = 2;
                                        break;
                                    case 1:
                                        result = 3;
                                        break;
                                    case 4:
                                        result = 1;
                                        break;
                                    case 0:
                                        result = GameEngine.activeList == null ? 0 : GameEngine.activeList.handle;
                                        break;
                                    case 5:
                                        result = GameEngine.todoList == null ? 0 : GameEngine.todoList.handle;
                                        break;
                                    default:
                                        result = 0;
                                }
                                break;
                            case 9:
                                switch (param) {
                                    case 6:
                                        result = 0;
                                        break;
                                    case 4:
                                        result = 0;
                                        break;
                                    case 0:
                                        result = 2;
                                        break;
                                    case 3:
                                        result = GraphicsOps.viewEnabled ? 1 : 0;
                                        break;
                                    case 5:
                                        result = GraphicsOps.modeEnabled ? 1 : 0;
                                        break;
                                    case 2:
                                        result = 1;
                                        break;
                                    case 7:
                                        result = 1;
                                        break;
                                    case 1:
                                        result = 2;
                                        break;
                                    default:
                                        result = 0;
                                }
                                break;
                            case 10:
                                switch (param) {
                                    case 2:
                                        result = -6;
                                        break;
                                    case 15:
                                        result = 1;
                                        break;
                                    case 17:
                                        result = -4;
                                        break;
                                    case 4:
                                        result = 3;
                                        break;
                                    case 7:
                                        result = -7;
                                        break;
                                    case 12:
                                        result = 87;
                                        break;
                                    case 8:
                                        result = -9;
                                        break;
                                    case 5:
                                        result = -5;
                                        break;
                                    case 14:
                                        result = -8;
                                        break;
                                    case 1:
                                        result = 23;
                                        break;
                                    case 10:
                                        result = 27;
                                        break;
                                    case 0:
                                        result = 2;
                                        break;
                                    case 13:
                                        result = 0;
                                        break;
                                    case 11:
                                        result = -1;
                                        break;
                                    case 16:
                                        result = 16711935;
                                        break;
                                    case 3:
                                        result = -3;
                                        break;
                                    case 9:
                                        result = -2;
                                        break;
                                    case 6:
                                        result = 55;
                                        break;
                                    default:
                                        result = 0;
                                        break;
                                }
                                break;
                            default:
                                result = 0;
                                break;
                        }
                        this.registers[reg] = result;
                        continue;
                    }
                    // Writes register reg3 into the engine setting chosen by the constants reg1
                    // and reg2, and ignores unlisted pairs. Only field 1 parameter 5 and field 9
                    // parameters 3 and 5 are writable, while opcode 6 reads many more.
                    case 7: {
                        int field = this.reg1;
                        int param = this.reg2;
                        int value = this.registers[this.reg3];
                        switch (field) {
                            case 1:
                                switch (param) {
                                    case 5:
                                        // The register holds a handle, so the object is fetched
                                        // from refs; an object of another class makes the cast
                                        // throw ClassCastException.
                                        GameEngine.todoList = (ListValue) this.refs[value];
                                        break;
                                }
                                break;
                            case 9:
                                switch (param) {
                                    case 3:
                                        // Any nonzero value counts as true, here and for
                                        // modeEnabled.
                                        GraphicsOps.viewEnabled = (value != 0);
                                        break;
                                    case 5:
                                        GraphicsOps.modeEnabled = (value != 0);
                                        break;
                                }
                                break;
                        }
                        continue;
                    }
                    // Jumps when register reg3 is zero; the target is codeStart plus the
                    // big-endian offset reg1:reg2. Example: reg1=1 and reg2=0x20 give offset 288,
                    // so pc becomes codeStart+287 and the next fetch reads codeStart+288.
                    case 8:
                        if (this.registers[this.reg3] == 0) {
                            this.pc = this.currentMethod.codeStart + (this.reg1 << 8 | this.reg2) - 1;
                        }
                        continue;
                    // The same relative jump, taken when the register is nonzero.
                    case 9:
                        if (this.registers[this.reg3] != 0) {
                            this.pc = this.currentMethod.codeStart + (this.reg1 << 8 | this.reg2) - 1;
                        }
                        continue;
                    // Jumps to the absolute offset reg2:reg3 in methodCodes[reg1]. currentMethod,
                    // methodId and registers stay as they were, so later relative jumps still use
                    // the old codeStart.
                    case 10:
                        this.code = this.methodCodes[this.reg1];
                        this.pc = ((this.reg2 << 8 | this.reg3) - 1);
                        continue;
                    // Operands are the destination reg1, the register holding the array handle
                    // reg2, and the first index register reg3. The dimension count comes from the
                    // array's type slot.
                    case 37: {
                        // Load an element from a possibly multi-dimensional array
                        this.tmp = this.registers[this.reg2];
                        this.reg2 = this.registers[this.reg3];
                        this.typeA = this.heap.refEntries[this.tmp].type;
                        SlotEntry slotEntry = this.slots[this.typeA];
                        // Each dimension past the first adds one index-register byte after the
                        // instruction. For dims 3, two extra bytes are consumed while stepping
                        // through two int[] handle arrays before the element read.
                        for (this.reg3 = slotEntry.dims; this.reg3 > 1; this.reg3 -= 1) {
                            this.tmp = ((int[]) this.arrays[this.tmp])[this.reg2];
                            this.reg2 = this.registers[(this.code[++this.pc] & 0xFF)];
                        }
                        // The kind selects the primitive array class. A boolean read gives 1 or 0,
                        // char zero-extends, byte and short sign-extend, and any other kind reads
                        // an int[] of handles.
                        switch (slotEntry.kind) {
                            case 1:
                                this.registers[this.reg1] = ((int[]) this.arrays[this.tmp])[this.reg2];
                                continue;
                            case 2:
                                this.registers[this.reg1] = ((boolean[]) this.arrays[this.tmp])[this.reg2] ? 1 : 0;
                                continue;
                            case 3:
                                this.registers[this.reg1] = ((char[]) this.arrays[this.tmp])[this.reg2];
                                continue;
                            case 4:
                                this.registers[this.reg1] = ((byte[]) this.arrays[this.tmp])[this.reg2];
                                continue;
                            case 5:
                                this.registers[this.reg1] = ((short[]) this.arrays[this.tmp])[this.reg2];
                                continue;
                            default:
                                this.registers[this.reg1] = ((int[]) this.arrays[this.tmp])[this.reg2];
                                continue;
                        }
                    }
                }
                // Every opcode from 0 to 10 is handled by a case above, so this check only absorbs
                // negative opcode bytes.
                if (this.opcode < 11) {
                    continue;
                }
                // Bitwise ops. Java uses only the low five bits of a shift count, so a shift by 33
                // acts like a shift by 1.
                if (this.opcode < 17) {
                    switch (this.opcode) {
                        case 11:
                            this.registers[this.reg1] = (this.registers[this.reg2] & this.registers[this.reg3]); continue;
                        case 12:
                            this.registers[this.reg1] = (this.registers[this.reg2] | this.registers[this.reg3]); continue;
                        case 13:
                            this.registers[this.reg1] = (this.registers[this.reg2] ^ this.registers[this.reg3]); continue;
                        case 14:
                            this.registers[this.reg1] = (this.registers[this.reg2] << this.registers[this.reg3]); continue;
                        case 15:
                            this.registers[this.reg1] = (this.registers[this.reg2] >> this.registers[this.reg3]); continue;
                        case 16:
                            this.registers[this.reg1] = (this.registers[this.reg2] >>> this.registers[this.reg3]); continue;
                    }
                    continue;
                }
                // Comparisons store 1 for true and 0 for false.
                if (this.opcode < 25) {
                    switch (this.opcode) {
                        case 17:
                            this.registers[this.reg1] = (this.registers[this.reg2] < this.registers[this.reg3] ? 1 : 0); continue;
                        case 18:
                            this.registers[this.reg1] = (this.registers[this.reg2] > this.registers[this.reg3] ? 1 : 0); continue;
                        case 19:
                            this.registers[this.reg1] = (this.registers[this.reg2] == this.registers[this.reg3] ? 1 : 0); continue;
                        case 20:
                            this.registers[this.reg1] = (this.registers[this.reg2] != this.registers[this.reg3] ? 1 : 0); continue;
                        case 21:
                            this.registers[this.reg1] = (this.registers[this.reg2] <= this.registers[this.reg3] ? 1 : 0); continue;
                        case 22:
                            this.registers[this.reg1] = (this.registers[this.reg2] >= this.registers[this.reg3] ? 1 : 0); continue;
                        case 23:
                            this.registers[this.reg1] = ColorOps.compare((ColorOps) this.refs[this.registers[this.reg2]], (ColorOps) this.refs[this.registers[this.reg3]]); continue;
                        // Flips the low bit of the same comparison as opcode 23, so a 0/1 result
                        // from ColorOps.compare is inverted.
                        case 24:
                            this.registers[this.reg1] = (ColorOps.compare((ColorOps) this.refs[this.registers[this.reg2]], (ColorOps) this.refs[this.registers[this.reg3]]) ^ 0x1); continue;
                    }
                    continue;
                }
                // Arithmetic wraps on overflow like Java int. Opcodes 28 and 29 throw
                // ArithmeticException for a zero divisor, and MIN_VALUE / -1 gives MIN_VALUE.
                if (this.opcode < 31) {
                    switch (this.opcode) {
                        case 25:
                            this.registers[this.reg1] = (this.registers[this.reg2] + this.registers[this.reg3]); continue;
                        case 26:
                            this.registers[this.reg1] = (this.registers[this.reg2] - this.registers[this.reg3]); continue;
                        case 27:
                            this.registers[this.reg1] = (this.registers[this.reg2] * this.registers[this.reg3]); continue;
                        case 28:
                            this.registers[this.reg1] = (this.registers[this.reg2] / this.registers[this.reg3]); continue;
                        case 29:
                            this.registers[this.reg1] = (this.registers[this.reg2] % this.registers[this.reg3]); continue;
                        case 30:
                            // Load a constant from the constant pool
                            this.tmp = this.codeBase + (this.reg2 << 8 | this.reg3);
                            // The destination register is a fourth byte, because the three
                            // operands already hold the pool offset. Opcode 64 must have run
                            // earlier to set codeBuffer and codeBase.
                            this.reg1 = (this.code[++this.pc] & 0xFF);
                            // The first byte of a pool entry is its tag. Tag 48 is read by
                            // readTextConstant and tag 64 is an array constant. Any other tag leaves
                            // the register unchanged.
                            switch (this.codeBuffer[this.tmp]) {
                                case 48:
                                    Interpreter.readTextConstant(this.registers, this.reg1, this.codeBuffer, this.tmp);
                                    break;
                                case 64:
                                    // decode starts at the type byte that follows the tag, then
                                    // reads the length and the elements from the next positions.
                                    decode(this.registers, this.reg1, this.codeBuffer[this.tmp + 1], this.tmp + 1);
                                    break;
                            }
                            continue;
                    }
                    continue;
                }
                if (this.opcode < 37) {
                    switch (this.opcode) {
                        // Creates an instance of module reg2 with a register block of maxReg+1
                        // ints, and stores the heap handle in reg1 before the constructor call.
                        // callWithArgs then finds the method with tag reg3 along the module's
                        // parent chain. It passes the new handle as register 0 and reads argument
                        // registers from the bytes that follow.
                        case 31:
                            this.typeA = (byte) this.reg2;
                            this.registers[this.reg1] = this.heap.allocate(this.typeA, new int[this.modules[this.reg2].maxReg + 1]);
                            callWithArgs(findMethod(this.typeA, (byte) this.reg3), this.registers[this.reg1]); continue;
                        // Checked cast to module reg3. Handle 0 passes as null; otherwise the
                        // object's type must be reg3 or descend from it.
                        case 32:
                            this.tmp = this.registers[this.reg2];
                            if ((this.tmp != 0) && (!isSubclass(this.heap.refEntries[this.tmp].type, (byte) this.reg3))) {
                                throw new ClassCastException();
                            }
                            this.registers[this.reg1] = this.tmp; continue;
                        case 34: {
                            // Create a built-in object; its constructor arguments follow in the code
                            Interpreter.codePos = Interpreter.vm.pc;
                            Value created;
                            switch (this.reg2) {
                                case 4:
                                    switch (this.reg3) {
                                        case 1:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg2 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg3 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new PointValue(Interpreter.vm.registers[Interpreter.srcReg1], Interpreter.vm.registers[Interpreter.srcReg2],
                                                    Interpreter.vm.registers[Interpreter.srcReg3]);
                                            break;
                                        default:
                                            created = null;
                                            break;
                                    }
                                    break;
                                case 7:
                                    switch (this.reg3) {
                                        case 2:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg2 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg3 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg4 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new RectValue(Interpreter.vm.registers[Interpreter.srcReg1], Interpreter.vm.registers[Interpreter.srcReg2],
                                                    Interpreter.vm.registers[Interpreter.srcReg3], Interpreter.vm.registers[Interpreter.srcReg4]);
                                            break;
                                        case 12:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new RectValue((RectValue) Interpreter.vm.refs[Interpreter.vm.registers[Interpreter.srcReg1]]);
                                            break;
                                        default:
                                            created = null;
                                            break;
                                    }
                                    break;
                                case 8:
                                    switch (this.reg3) {
                                        case 4:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TextValue((TextValue) Interpreter.vm.refs[Interpreter.vm.registers[Interpreter.srcReg1]]);
                                            break;
                                        case 9:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TextValue(Interpreter.vm.registers[Interpreter.srcReg1]);
                                            break;
                                        case 12:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TextValue((char) Interpreter.vm.registers[Interpreter.srcReg1]);
                                            break;
                                        case 13:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TextValue((byte) Interpreter.vm.registers[Interpreter.srcReg1]);
                                            break;
                                        case 18:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TextValue((short) Interpreter.vm.registers[Interpreter.srcReg1]);
                                            break;
                                        case 21:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TextValue((char[]) Interpreter.vm.arrays[Interpreter.vm.registers[Interpreter.srcReg1]]);
                                            break;
                                        case 22:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TextValue(Interpreter.vm.registers[Interpreter.srcReg1] != 0);
                                            break;
                                        case 23:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TextValue((byte[]) Interpreter.vm.arrays[Interpreter.vm.registers[Interpreter.srcReg1]]);
                                            break;
                                        default:
                                            created = null;
                                            break;
                                    }
                                    break;
                                case 11:
                                    switch (this.reg3) {
                                        case 11:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg2 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new CursorValue(Interpreter.vm.registers[Interpreter.srcReg1], Interpreter.vm.registers[Interpreter.srcReg2] != 0);
                                            break;
                                        case 13:
                                            created = new CursorValue();
                                            break;
                                        default:
                                            created = null;
                                            break;
                                    }
                                    break;
                                case 12:
                                    switch (this.reg3) {
                                        case 8:
                                            created = new ItemValue();
                                            break;
                                        default:
                                            created = null;
                                            break;
                                    }
                                    break;
                                case 13:
                                    switch (this.reg3) {
                                        case 3:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg2 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg3 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg4 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg5 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg6 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new DateValue(Interpreter.vm.registers[Interpreter.srcReg1], Interpreter.vm.registers[Interpreter.srcReg2],
                                                    Interpreter.vm.registers[Interpreter.srcReg3], Interpreter.vm.registers[Interpreter.srcReg4],
                                                    Interpreter.vm.registers[Interpreter.srcReg5], Interpreter.vm.registers[Interpreter.srcReg6]);
                                            break;
                                        case 6:
                                            created = new DateValue();
                                            break;
                                        case 7:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg2 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg3 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new DateValue(Interpreter.vm.registers[Interpreter.srcReg1], Interpreter.vm.registers[Interpreter.srcReg2],
                                                    Interpreter.vm.registers[Interpreter.srcReg3]);
                                            break;
                                        default:
                                            created = null;
                                            break;
                                    }
                                    break;
                                case 14:
                                    switch (this.reg3) {
                                        case 1:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new ImageValue((TextValue) Interpreter.vm.refs[Interpreter.vm.registers[Interpreter.srcReg1]]);
                                            break;
                                        default:
                                            created = null;
                                            break;
                                    }
                                    break;
                                case 18:
                                    switch (this.reg3) {
                                        case 1:
                                            Interpreter.srcReg1 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg2 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg3 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg4 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            Interpreter.srcReg5 = Interpreter.vm.code[++Interpreter.codePos] & 0xFF;
                                            created = new TileMap(Interpreter.vm.registers[Interpreter.srcReg1], Interpreter.vm.registers[Interpreter.srcReg2],
                                                    Interpreter.vm.registers[Interpreter.srcReg3], Interpreter.vm.registers[Interpreter.srcReg4],
                                                    Interpreter.vm.registers[Interpreter.srcReg5]);
                                            break;
                                        default:
                                            created = null;
                                            break;
                                    }
                                    break;
                                default:
                                    created = null;
                                    break;
                            }
                            // An unknown type/variant pair stores handle 0 and consumes no
                            // argument bytes.
                            this.registers[this.reg1] = created == null ? 0 : created.handle;
                            this.pc = Interpreter.codePos;
                            // Heap temporaries are cleared after every built-in construction, as
                            // after native calls 52 and 53.
                            ClassHeap.clear_temps();
                            continue;
                        }
                        // Cast for tagged types: it passes when matchesTag holds in either
                        // direction between the target tag reg3 and the object's type.
                        case 35:
                            this.tmp = this.registers[this.reg2];

                            this.typeA = (byte) this.reg3;
                            this.typeB = this.heap.refEntries[this.tmp].type;
                            if ((!Interpreter.matchesTag(this.typeA, this.typeB)) && (!Interpreter.matchesTag(this.typeB, this.typeA))) {
                                throw new ClassCastException();
                            }
                            this.registers[this.reg1] = this.tmp;
                            continue;
                    }
                    continue;
                }
                // Opcode 37 already continued above, so only 38 to 42 reach this call.
                executeArrayOp();
                continue;
            }
            // Opcodes 43 to 59 carry two operand bytes, and opcodes 46 and 59 read more after
            // them.
            if (this.opcode < 60) {
                // Instructions with two operand bytes
                this.reg1 = (this.code[++this.pc] & 0xFF);
                this.reg2 = (this.code[++this.pc] & 0xFF);
                switch (this.opcode) {
                    case 43:
                        this.registers[this.reg1] = this.registers[this.reg2];
                        continue;
                    // Copies register reg2 into reg1, narrowed to reg1's declared type. Type 3
                    // zero-extends 16 bits, 4 sign-extends 8 bits and 5 sign-extends 16 bits. Type
                    // 1 copies as is, and any other type leaves reg1 unchanged. Example: 0x1FF
                    // into a type 4 register gives -1.
                    case 44:
                        this.tmp = this.registers[this.reg2];
                        switch (this.registerTypes[this.reg1]) {
                            case 1:
                                this.registers[this.reg1] = this.tmp;
                                continue;
                            case 3:
                                this.registers[this.reg1] = (char) this.tmp;
                                continue;
                            case 4:
                                this.registers[this.reg1] = (byte) this.tmp;
                                continue;
                            case 5:
                                this.registers[this.reg1] = (short) this.tmp;
                                continue;
                            default:
                                continue;
                        }
                    // Unconditional jump to codeStart plus the big-endian offset reg1:reg2.
                    case 45:
                        this.pc = (this.currentMethod.codeStart + (this.reg1 << 8 | this.reg2) - 1);
                        continue;
                    // Loads an immediate whose width follows reg1's declared type, with reg2 as
                    // its first byte. Type 1 reads three more bytes, so 0x00 0x01 0x00 0x00 gives
                    // 65536. Types 2 and 4 use reg2 sign-extended. Type 3 reads one more byte
                    // unsigned, so 0xFF 0xFF gives 65535. Any other type consumes nothing extra
                    // and leaves the register unchanged.
                    case 46:
                        switch (this.registerTypes[this.reg1]) {
                            case 1:
                                this.registers[this.reg1] = (this.reg2 << 24 | (this.code[++this.pc] & 0xFF) << 16 | (this.code[++this.pc] & 0xFF) << 8 | this.code[++this.pc] & 0xFF);
                                break;
                            case 2:
                            case 4:
                                this.registers[this.reg1] = ((byte)this.reg2);
                                break;
                            case 3:
                                this.registers[this.reg1] = (this.reg2 << 8 | this.code[++this.pc] & 0xFF);
                                break;
                            case 5:
                                // Sign-extended 16 bits, so 0x80 0x01 loads -32767.
                                this.registers[this.reg1] = (short) (this.reg2 << 8 | this.code[++this.pc] & 0xFF);
                        }
                        continue;
                    case 47: {
                        // Array length
                        this.tmp = this.registers[this.reg2];
                        this.typeA = this.heap.refEntries[this.tmp].type;
                        SlotEntry slotEntry = this.slots[this.typeA];
                        // Reference arrays (kinds with a high nibble set) and outer dimensions are
                        // int[] of handles, so their length is read that way. An unlisted
                        // primitive kind throws NullPointerException.
                        if ((slotEntry.kind & 0xF0) != 0 || slotEntry.dims > 1) {
                            this.registers[this.reg1] = ((int[]) this.arrays[this.tmp]).length;
                        } else {
                            switch (slotEntry.kind) {
                                case 1:
                                    this.registers[this.reg1] = ((int[]) this.arrays[this.tmp]).length;
                                    break;
                                case 2:
                                    this.registers[this.reg1] = ((boolean[]) this.arrays[this.tmp]).length;
                                    break;
                                case 3:
                                    this.registers[this.reg1] = ((char[]) this.arrays[this.tmp]).length;
                                    break;
                                case 4:
                                    this.registers[this.reg1] = ((byte[]) this.arrays[this.tmp]).length;
                                    break;
                                case 5:
                                    this.registers[this.reg1] = ((short[]) this.arrays[this.tmp]).length;
                                    break;
                                default:
                                    throw new NullPointerException();
                            }
                        }
                        continue;
                    }
                    case 48:
                        storeArrayElement();
                        continue;
                    // Static call to method reg2 of module reg1. Register 0 is set to 0, and
                    // argument register bytes follow the instruction.
                    case 49: this.callWithArgs(this.modules[this.reg1].methods[this.reg2], 0); continue;
                    // Virtual call: the method with tag reg1 is found from the runtime type of the
                    // object in register reg2, and that object becomes register 0.
                    case 50: this.tmp = this.registers[this.reg2];
                        this.callWithArgs(findMethod(this.heap.refEntries[this.tmp].type, (byte) this.reg1), this.tmp); continue;
                    // The lookup starts at the parent of the current method's module, so an
                    // override in the current module is passed over. The receiver comes from
                    // register reg2.
                    case 51: this.callWithArgs(findMethod(this.modules[(this.currentMethod.moduleId & 0xFF)].parentId, (byte) this.reg1), this.registers[this.reg2]); continue;
                    // Dispatches to Interpreter.executeOpcode with both operand bytes, then clears
                    // heap temporaries.
                    case 52: Interpreter.executeOpcode(this.reg1, this.reg2);
                             ClassHeap.clear_temps();
                             continue;
                    // Native method reg1 on the built-in object in register reg2, chosen by the
                    // heap entry's type.
                    case 53: this.tmp = this.registers[this.reg2];
                             Interpreter.invokeMethod((Value) this.refs[this.tmp], this.heap.refEntries[this.tmp].type, this.reg1);
                             ClassHeap.clear_temps();
                             continue;
                    // Opcode 54 is logical not, 55 normalises to 0 or 1, 56 flips only bit 0 and
                    // 57 is bitwise not. For example, on 6 they give 0, 1, 7 and -7.
                    case 54: this.registers[this.reg1] = (this.registers[this.reg2] != 0 ? 0 : 1); continue;
                    case 55: this.registers[this.reg1] = (this.registers[this.reg2] != 0 ? 1 : 0); continue;
                    case 56: this.registers[this.reg1] = (this.registers[this.reg2] ^ 1); continue;
                    case 57: this.registers[this.reg1] = (this.registers[this.reg2] ^ 0xFFFFFFFF); continue;
                    case 58: {
                        // Box a register value into a reference object
                        this.tmp = this.registers[this.reg2];
                        // Handle 0 boxes to 0, the null reference.
                        if (this.tmp == 0) {
                            this.registers[this.reg1] = 0;
                            continue;
                        }
                        Entry entry = null;
                        this.typeC = this.registerTypes[this.reg2];
                        switch (this.typeC) {
                            case 16:
                                entry = this.heap.refEntries[this.tmp];
                                break;
                            // A type 48 register whose heap type is 0 already holds a box, so its
                            // own handle is returned and entry stays null.
                            case 48:
                                if (this.heap.refEntries[this.tmp].type == 0) {
                                    this.registers[this.reg1] = ((ColorOps) this.refs[this.tmp]).handle;
                                    break;
                                }
                                entry = this.heap.refEntries[this.tmp];
                                break;
                            default:
                                entry = this.heap.refEntries[this.tmp];
                                break;
                        }
                        if (entry != null) {
                            // The wrapper is cached on the heap entry, so boxing the same handle
                            // twice returns the same wrapper handle.
                            if (entry.cached == null) {
                                entry.cached = new ColorOps(this.typeC, entry.type, this.tmp);
                            }
                            this.registers[this.reg1] = ((Value) entry.cached).handle;
                        }
                        continue;
                    }
                    case 59: {
                        // Checked unboxing of a reference object
                        this.typeC = this.code[++this.pc];
                        this.typeA = this.code[++this.pc];
                        ColorOps boxed = (ColorOps) this.refs[this.registers[this.reg2]];
                        // Unboxing a null box gives 0.
                        if (boxed == null) {
                            this.registers[this.reg1] = 0;
                            continue;
                        }
                        // Kind 48 with type 0 asks for the box object itself, so its handle is
                        // returned without a type check.
                        if (this.typeC == 48 && this.typeA == 0) {
                            this.registers[this.reg1] = boxed.handle;
                            continue;
                        }
                        // The box's kind must equal the expected kind exactly before any type
                        // check runs.
                        if (this.typeC != boxed.kind) {
                            throw new ClassCastException();
                        }
                        switch (this.typeC) {
                            case 16:
                                if (!isSubclass(boxed.type, this.typeA)) {
                                    throw new ClassCastException();
                                }
                                break;
                            case 48:
                                if (!Interpreter.matchesTag(boxed.type, this.typeA)) {
                                    throw new ClassCastException();
                                }
                                break;
                            default:
                                if (!isAssignable(boxed.type, this.typeA)) {
                                    throw new ClassCastException();
                                }
                                break;
                        }
                        // Stores the boxed content that opcode 58 recorded in the wrapper when it
                        // created it.
                        this.registers[this.reg1] = boxed.value;
                        continue;
                    }
                    // Unlisted opcodes from 43 to 59 have still consumed their two operand bytes.
                    default:
                        continue;
                }
            }

            // Opcodes 60 and above read their own operands. Anything unlisted prints a message and
            // throws NullPointerException.
            switch (this.opcode) {

                case 64: {
                    // Constant pool: remember where it starts and skip over it
                    int length = readUnsignedShort();
                    // codeBase is the first byte after the length, and the pool offsets used by
                    // opcode 30 and decode count from it. pc then skips the pool, so its bytes are
                    // never executed.
                    this.codeBuffer = this.code;
                    this.codeBase = (this.pc + 1);
                    this.pc += length;
                    break;
                }
                // Method header: two skipped bytes, a signature index, then argument and register
                // counts. The code that follows gets fresh zeroed registers sized by the
                // signature. Its MethodInfo has codeStart set to the byte after the header, which
                // anchors its relative jumps.
                case 65: {
                    readUnsignedShort();
                    int signature = readUnsignedShort();
                    this.argCount = (this.code[++this.pc] & 0xFF);
                    this.regCount = (this.code[++this.pc] & 0xFF);
                    this.registerTypes = this.signatures[signature];
                    this.registers = new int[this.registerTypes.length];
                    this.currentMethod = new MethodInfo();
                    this.currentMethod.classIndex = ((short) this.classIndex);
                    this.currentMethod.codeStart = (this.pc + 1);
                    this.currentMethod.regTypes = this.registerTypes;
                    break;
                }
                // Opcodes 63 and 62 decrement and increment the register named by the next byte.
                case 63:
                    this.registers[(this.code[++this.pc] & 0xFF)] -= 1;
                    break;
                // Ends a load run: the code array for classIndex is released and execute returns
                // true.
                case 66:
                    this.methodCodes[this.classIndex] = null;
                    return true;
                // Returns a value. The source register is read in the callee, then the frame is
                // popped. A destination register byte is then read from the caller's code just
                // past its call operands, so every value-returning call carries that extra byte.
                case 60:
                    this.tmp = this.registers[(this.code[++this.pc] & 0xFF)];
                    popFrame();
                    // A negative restored pc marks the bottom of the run, so execute returns true
                    // with the returned value left in tmp.
                    if (this.pc < 0) return true;
                    this.registers[(this.code[++this.pc] & 0xFF)] = this.tmp;
                    break;
                case 67:
                    readTypeSignatures();
                    break;
                case 68:
                    readTypeInfo();
                    break;
                // Void return: pops the frame and reads no destination byte.
                case 61:
                    popFrame();
                    if (this.pc < 0) return true;
                    break;
                case 69:
                    readClassTable();
                    break;
                case 62:
                    this.registers[(this.code[++this.pc] & 0xFF)] += 1;
                    break;
                default:
                    System.out.println("unknown instruction!"); throw new NullPointerException();
            }
        }
    }

    /**
     * Handles opcodes 38 to 42 after their three operands have been read. Opcode 42 matches no
     * case and only consumes its operands.
     */
    private void executeArrayOp() {
        switch (this.opcode) {
            // Int-only load that takes its dimension count from the constant reg3, with the array
            // handle in register reg2. Every index register follows as a byte: reg3=2 reads two
            // index bytes and walks one handle array.
            case 38:
                this.tmp = this.registers[this.reg2];
                this.reg2 = this.registers[(this.code[++this.pc] & 0xFF)];
                while (this.reg3 > 1) {
                    this.tmp = ((int[]) this.arrays[this.tmp])[this.reg2];
                    this.reg2 = this.registers[(this.code[++this.pc] & 0xFF)];
                    this.reg3 -= 1;
                }
                this.registers[this.reg1] = ((int[]) this.arrays[this.tmp])[this.reg2];
                break;
            // Int-only store: reg1 holds the array handle, reg2 is the dimension count and reg3
            // the first index register. Further index bytes follow, and the value register byte
            // comes last.
            case 39:
                this.tmp = this.registers[this.reg1];
                this.reg3 = this.registers[this.reg3];
                while (this.reg2 > 1) {
                    this.tmp = ((int[]) this.arrays[this.tmp])[this.reg3];
                    this.reg3 = this.registers[(this.code[++this.pc] & 0xFF)];
                    this.reg2 -= 1;
                }
                ((int[]) this.arrays[this.tmp])[this.reg3] = this.registers[(this.code[++this.pc] & 0xFF)];
                break;
            case 40: {
                // Allocate a new array
                this.typeA = (byte) this.reg2;
                // The element count comes from register reg3, and a negative count throws
                // NegativeArraySizeException. Only the outer array is created, so
                // multi-dimensional arrays start as an int[] of zero handles.
                int length = this.registers[this.reg3];
                SlotEntry slotEntry = this.slots[this.reg2];
                if ((slotEntry.kind & 0xF0) != 0 || slotEntry.dims > 1) {
                    this.registers[this.reg1] = this.heap.allocate(this.typeA, new int[length]);
                } else {
                    switch (slotEntry.kind) {
                        case 1:
                            this.registers[this.reg1] = this.heap.allocate(this.typeA, new int[length]);
                            break;
                        case 2:
                            this.registers[this.reg1] = this.heap.allocate(this.typeA, new boolean[length]);
                            break;
                        case 3:
                            this.registers[this.reg1] = this.heap.allocate(this.typeA, new char[length]);
                            break;
                        case 4:
                            this.registers[this.reg1] = this.heap.allocate(this.typeA, new byte[length]);
                            break;
                        case 5:
                            this.registers[this.reg1] = this.heap.allocate(this.typeA, new short[length]);
                            break;
                        // An unlisted primitive kind allocates nothing and leaves reg1 unchanged.
                        default:
                            break;
                    }
                }
                break;
            }
            // Array cast: it passes if isAssignable holds in either direction between the target
            // type reg3 and the object's type.
            case 41:
                this.tmp = this.registers[this.reg2];
                this.typeA = (byte) this.reg3;
                this.typeB = this.heap.refEntries[this.tmp].type;
                if (!isAssignable(this.typeA, this.typeB) && !isAssignable(this.typeB, this.typeA)) {
                    throw new ClassCastException();
                }
                this.registers[this.reg1] = this.tmp;
                break;
        }
    }

    /**
     * Opcode 48: reg1 holds the array handle and reg2 the first index register. One index byte
     * follows per extra dimension, then the value register byte. As the loop descends, reg1 and
     * reg3 are reused for the current array handle and index.
     */
    private void storeArrayElement() {
        this.reg1 = this.registers[this.reg1];
        this.reg3 = this.registers[this.reg2];
        this.typeA = this.heap.refEntries[this.reg1].type;
        SlotEntry slotEntry = this.slots[this.typeA];
        for (this.reg2 = slotEntry.dims; this.reg2 > 1; this.reg2 -= 1)
        {
            this.reg1 = ((int[]) this.arrays[this.reg1])[this.reg3];
            this.reg3 = this.registers[(this.code[++this.pc] & 0xFF)];
        }
        // The value register is read only after all index bytes, matching the byte order of the
        // instruction.
        this.tmp = this.registers[(this.code[++this.pc] & 0xFF)];
        switch (slotEntry.kind)
        {
            case 1:
                ((int[]) this.arrays[this.reg1])[this.reg3] = this.tmp;
                break;
            // Any nonzero value stores true.
            case 2:
                ((boolean[]) this.arrays[this.reg1])[this.reg3] = this.tmp != 0;
                break;
            case 3:
                ((char[]) this.arrays[this.reg1])[this.reg3] = (char) this.tmp;
                break;
            // Char, byte and short stores truncate, so 300 stored into a byte array becomes 44.
            case 4:
                ((byte[]) this.arrays[this.reg1])[this.reg3] = (byte) this.tmp;
                break;
            case 5:
                ((short[]) this.arrays[this.reg1])[this.reg3] = (short) this.tmp;
                break;
            // Reference arrays always accept handle 0. Otherwise kind 16 needs the value's class
            // to be or descend from the element type, and other kinds need matchesTag; failing
            // either throws ClassCastException.
            default:
                boolean storable = slotEntry.kind == 16 ?
                        (this.tmp == 0) || (isSubclass(this.heap.refEntries[this.tmp].type, slotEntry.type)) : (this.tmp == 0) || (Interpreter.matchesTag(this.heap.refEntries[this.tmp].type, slotEntry.type));
                if (!storable) {
                    throw new ClassCastException();
                }
                ((int[]) this.arrays[this.reg1])[this.reg3] = this.tmp;
        }
    }

    /**
     * After two skipped bytes comes a count, then for each signature a register count and (type,
     * run) pairs covering it. Runs fill indexes j+1 to j+run, because index 0 is reserved.
     * Example: length 3 with pairs (1,2) and (5,1) builds [16,1,1,5].
     */
    private void readTypeSignatures() {
        this.readUnsignedShort();
        int count = this.readUnsignedShort();
        this.signatures = new byte[count + 1][];
        this.signatures[0] = new byte[0];
        for (int i = 1; i <= count; i++) {
            int length = this.code[++this.pc] & 0xFF;
            this.signatures[i] = new byte[length + 1];
            // Register 0 of every loaded signature is typed 16; callWithArgs and invokeEntry put
            // the receiver or first value there.
            this.signatures[i][0] = 16;
            // Run-length encoded register types
            int run;
            for (int j = 0; j < length; j += run) {
                byte type = this.code[++this.pc];
                run = (this.code[++this.pc] & 0xFF);
                // Fills each run from its end backwards. A run that overshoots the length throws
                // ArrayIndexOutOfBoundsException.
                for (int k = j + run; k > j; k--) {
                    this.signatures[i][k] = type;
                }
            }
        }
    }

    /**
     * After two skipped bytes comes a count, then that many slots of three signed bytes: kind,
     * element type and dimension count. Entry 0 is preset to kind 8 and type 0, with dims left at
     * the SlotEntry default.
     */
    private void readTypeInfo() {
        this.readUnsignedShort();
        int count = this.readUnsignedShort();
        this.slots = new SlotEntry[count + 1];
        this.slots[0] = new SlotEntry();
        this.slots[0].kind = 8;
        this.slots[0].type = 0;
        for (int i = 1; i <= count; i++) {
            SlotEntry slotEntry = new SlotEntry();
            slotEntry.kind = this.code[++this.pc];
            slotEntry.type = this.code[++this.pc];
            slotEntry.dims = this.code[++this.pc];
            this.slots[i] = slotEntry;
        }
    }

    /**
     * Module table: a count byte, then for each module its classIndex, two skipped bytes, id,
     * parent id, name bytes and field type/tag pairs. These are followed by static methods by
     * slot, instance register types and virtual methods. Modules are stored by id, so table order
     * matters only for parents. A parent must come before its children, because a child's register
     * layout copies the parent's.
     */
    private void readClassTable() {
        this.readUnsignedShort();
        int count = (this.code[++this.pc] & 0xFF);
        // Sized by count, so an id above count throws ArrayIndexOutOfBoundsException when the
        // module is stored.
        this.modules = new Module[count + 1];
        this.modules[0] = new Module();
        this.modules[0].id = 0;
        for(int i = 1; i <= count; i++) {
            Module module = new Module();
            module.classIndex = ((short) (this.code[++this.pc] & 0xFF));
            readUnsignedShort();
            module.id = this.code[++this.pc];
            module.parentId = this.code[++this.pc];
            module.nameLength = ((short)(this.code[++this.pc] & 0xFF));
            module.nameBytes = new byte[module.nameLength];
            System.arraycopy(this.code, this.pc + 1, module.nameBytes, 0, module.nameLength);
            this.pc += module.nameLength;
            module.fieldCount = ((short)(this.code[++this.pc] & 0xFF));
            module.fieldTypes = new byte[module.fieldCount];
            module.fieldTags = new byte[module.fieldCount];
            // Globals start at zero, one int per field, and opcodes 2 and 3 index them by field
            // number.
            module.globals = new int[module.fieldCount];

            for(int j = 0; j < module.fieldCount; j++) {
                module.fieldTypes[j] = this.code[++this.pc];
                module.fieldTags[j] = this.code[++this.pc];
            }

            module.methodCount = ((short)(this.code[++this.pc] & 0xFF));
            // Static methods are placed by their slot byte, so the array has one spare entry and
            // any unfilled slot stays null.
            module.methods = new MethodInfo[module.methodCount + 1];

            MethodInfo method;
            for(int j = 0; j < module.methodCount; j++) {
                method = new MethodInfo();
                method.classIndex = module.classIndex;
                method.moduleId = module.id;
                int slot = (this.code[++this.pc] & 0xFF);
                method.codeStart = this.readUnsignedShort();
                // Register types are shared signature arrays, so readTypeSignatures must run
                // before this table.
                method.regTypes = this.signatures[this.readUnsignedShort()];
                int paramCount = (this.code[++this.pc] & 0xFF);
                // paramMap lists, in argument order, the callee register each argument goes into.
                method.paramMap = new byte[paramCount];
                System.arraycopy(this.code, this.pc + 1, method.paramMap, 0, paramCount);
                this.pc += paramCount;
                module.methods[slot] = method;
            }

            // Instance registers are inherited from the parent module
            int inherited = this.modules[module.parentId & 0xFF].maxReg;
            // Example: a parent with maxReg 3 and a count byte of 2 gives maxReg 5. Types for
            // registers 0-2 are copied from the parent, and pairs for registers 3 and 4 are read.
            module.maxReg = ((short) (inherited + (this.code[++this.pc] & 0xFF)));
            module.regTypesArr = new byte[module.maxReg];
            module.regTags = new byte[module.maxReg];

            if (inherited > 0) {
                System.arraycopy(this.modules[module.parentId & 0xFF].regTypesArr, 0, module.regTypesArr, 0, inherited);
                System.arraycopy(this.modules[module.parentId & 0xFF].regTags, 0, module.regTags, 0, inherited);
            }

            for(int j = inherited; j < module.maxReg; j++) {
                module.regTypesArr[j] = this.code[++this.pc];
                module.regTags[j] = this.code[++this.pc];
            }

            // Virtual methods carry a tag instead of a slot, and findMethod searches them by that
            // tag.
            module.virtualCount = ((short)(this.code[++this.pc] & 0xFF));
            module.virtualMethods = new MethodInfo[module.virtualCount];

            for(int j = 0; j < module.virtualCount; j++) {
                method = new MethodInfo();
                method.classIndex = module.classIndex;
                method.moduleId = module.id;
                method.typeTag = this.code[++this.pc];
                method.codeStart = this.readUnsignedShort();
                method.regTypes = this.signatures[this.readUnsignedShort()];

                int paramCount = (this.code[++this.pc] & 0xFF);
                method.paramMap = new byte[paramCount];
                System.arraycopy(this.code, this.pc + 1, method.paramMap, 0, paramCount);
                this.pc += paramCount;
                module.virtualMethods[j] = method;
            }

            // Stored by id, replacing any earlier module with the same id.
            this.modules[module.id & 0xFF] = module;
        }
    }

    /**
     * Walks from moduleId up the parent chain until id 0, scanning each module's virtual methods
     * from last to first. The nearest module wins, and within a module the last entry with the tag
     * wins. Returns null when no module on the chain has the tag, or at once when moduleId is 0.
     */
    public final MethodInfo findMethod(byte moduleId, byte methodTag) {
        while (moduleId != 0) {
            Module module = this.modules[(moduleId & 0xFF)];

            for (int i = module.virtualCount - 1; i >= 0; i--) {
                if (module.virtualMethods[i].typeTag == methodTag) {
                    return module.virtualMethods[i];
                }
            }
            moduleId = module.parentId;
        }

        return null;
    }

    /**
     * Direct slot lookup; it returns null for a slot the class table left empty.
     */
    public final MethodInfo getMethod(int moduleIndex, int methodIndex) {
        return this.modules[moduleIndex].methods[methodIndex];
    }

    /**
     * Saves the caller's method, register types, registers and pc, then switches to method with
     * the given registers. pc is set one before codeStart so that the next fetch reads the first
     * byte. When every frame is in use, the stack grows by 32 preallocated frames. methodId and
     * code are not saved, because popFrame derives them from the restored method's classIndex.
     */
    public final void pushFrame(int[] registers, MethodInfo method) {
        if (this.frameDepth == this.frames.length)
        {
            int newLength = this.frameDepth + 32;
            Frame[] grown = new Frame[newLength];
            System.arraycopy(this.frames, 0, grown, 0, this.frameDepth);
            for (int j = newLength - 1; j >= this.frameDepth; j--) {
                grown[j] = new Frame();
            }
            this.frames = grown;
        }
        Frame frame = this.frames[this.frameDepth];
        // Each frame object is reused, so these assignments overwrite whatever an earlier call
        // left after popFrame cleared it.
        frame.method = this.currentMethod;
        frame.registerTypes = this.registerTypes;
        frame.registers = this.registers;
        frame.pc = this.pc;
        this.frameDepth += 1;
        this.currentMethod = method;
        this.registerTypes = method.regTypes;
        this.registers = registers;
        this.pc = (method.codeStart - 1);
        this.methodId = method.classIndex;
        this.code = this.methodCodes[this.methodId];
    }

    /**
     * Runs each of the item.count methods in turn. Each gets a fresh register block holding
     * item.values[i] in register 0, with item.args placed by paramMap. A placeholder frame is
     * pushed first and popped at the end, which restores the state that was current before the
     * call. Each execute call runs until a return restores a negative pc.
     */
    public final void invokeEntry(ItemValue item) {
        pushFrame(null, new MethodInfo());

        for (int i = 0; i < item.count; i++) {
            MethodInfo method = item.methods[i];
            int[] values = new int[method.regTypes.length];
            values[0] = item.values[i];
            // item.argCount entries are copied, so each method's paramMap must have at least that
            // many entries.
            for (int j = 0; j < item.argCount; j++) {
                values[method.paramMap[j]] = item.args[j];
            }
            pushFrame(values, method);
            // Starts at the pc pushFrame just set, one before the method's codeStart.
            execute(this.currentMethod.classIndex, this.pc);
        }

        popFrame();
    }

    /**
     * Builds the callee's register block: register 0 gets firstValue, the receiver or 0, and each
     * paramMap entry takes one argument register byte from the caller's code. These bytes must be
     * read before pushFrame switches code and pc to the callee. The saved caller pc then points
     * past them.
     */
    private void callWithArgs(MethodInfo method, int firstValue) {
        int[] values = new int[method.regTypes.length];
        values[0] = firstValue;
        for (int i = 0; i < method.paramMap.length; i++) {
            values[method.paramMap[i]] = this.registers[(this.code[++this.pc] & 0xFF)];
        }
        pushFrame(values, method);
    }

    /**
     * Restores the caller saved by pushFrame and reloads code from its classIndex. The frame's
     * references are then cleared, so the slot holds no stale registers while it waits for reuse.
     */
    private void popFrame() {
        this.frameDepth -= 1;
        this.currentMethod = this.frames[this.frameDepth].method;
        this.registerTypes = this.frames[this.frameDepth].registerTypes;
        this.registers = this.frames[this.frameDepth].registers;
        this.pc = this.frames[this.frameDepth].pc;
        this.methodId = this.currentMethod.classIndex;
        this.code = this.methodCodes[this.methodId];
        Frame frame = this.frames[this.frameDepth];
        frame.method = null;
        frame.registerTypes = null;
        frame.registers = null;
    }

    /**
     * True if classId is ancestorId or descends from it. An ancestorId of 0 matches everything,
     * and a classId of 0 matches only an ancestorId of 0.
     */
    private boolean isSubclass(byte classId, byte ancestorId) {
        if (ancestorId == 0) {
            return true;
        }
        while (classId != 0) {
            if (classId == ancestorId) {
                return true;
            }
            classId = this.modules[(classId & 0xFF)].parentId;
        }
        return false;
    }

    /**
     * Array types match only with equal dimensions and kind. For kind 16 the element classes must
     * be related by isSubclass, and for other kinds by Interpreter.matchesTag. Direction matters,
     * which is why opcode 41 tries both orders.
     */
    private boolean isAssignable(byte fromType, byte toType) {
        if (this.slots[fromType].dims != this.slots[toType].dims) {
            return false;
        }
        if (this.slots[fromType].kind != this.slots[toType].kind) {
            return false;
        }
        return this.slots[fromType].kind == 16 ?
                isSubclass(this.slots[fromType].type, this.slots[toType].type) : Interpreter.matchesTag(this.slots[fromType].type, this.slots[toType].type);
    }

    // Decodes an array constant from the constant pool into target[index]; returns the new read position
    private int decode(int[] target, int index, byte slotType, int pos)
    {
        // The two length bytes follow the type byte at pos. pos always ends on the last byte
        // consumed, so nested calls continue where the previous element ended.
        int length = (this.codeBuffer[++pos] & 0xFF) << 8 | this.codeBuffer[++pos] & 0xFF;
        // Outer dimensions become an int[] of handles. Each element is decoded recursively with
        // the slot found by a linear scan that has the same kind and type and one fewer dimension.
        if (this.slots[slotType].dims > 1)
        {
            target[index] = this.heap.allocate(slotType, new int[length]);
            byte elementType;
            for (elementType = 0; elementType < this.slots.length && (
                    this.slots[elementType].kind != this.slots[slotType].kind ||
                            this.slots[elementType].type != this.slots[slotType].type ||
                            this.slots[elementType].dims != this.slots[slotType].dims - 1);
                 elementType++) {
            }
            for (int i = 0; i < length; i++) {
                pos = decode((int[]) this.arrays[target[index]], i, elementType, pos);
            }
        } else {
            switch (this.slots[slotType].kind) {
                case 1: {
                    int[] values = new int[length];
                    target[index] = this.heap.allocate(slotType, values);
                    for (int i = 0; i < length; i++) {
                        // Four big-endian bytes per int.
                        values[i] = (this.codeBuffer[++pos] & 0xFF) << 24 | (this.codeBuffer[++pos] & 0xFF) << 16 | (this.codeBuffer[++pos] & 0xFF) << 8 | this.codeBuffer[++pos] & 0xFF;
                    }
                    break;
                }
                case 2: {
                    boolean[] values = new boolean[length];
                    target[index] = this.heap.allocate(slotType, values);
                    for (int i = 0; i < length; i++) {
                        values[i] = (this.codeBuffer[++pos] != 0);
                    }
                    break;
                }
                case 3: {
                    char[] values = new char[length];
                    target[index] = this.heap.allocate(slotType, values);
                    for (int i = 0; i < length; i++) {
                        // Two big-endian bytes per char, read unsigned.
                        values[i] = (char)((this.codeBuffer[++pos] & 0xFF) << 8 | this.codeBuffer[++pos] & 0xFF);
                    }
                    break;
                }
                case 4: {
                    byte[] values = new byte[length];
                    target[index] = this.heap.allocate(slotType, values);
                    // Bytes are copied raw, keeping their signed values, and pos skips past them.
                    System.arraycopy(this.codeBuffer, pos + 1, values, 0, length);
                    pos += length;
                    break;
                }
                case 5: {
                    short[] values = new short[length];
                    target[index] = this.heap.allocate(slotType, values);
                    for (int i = 0; i < length; i++) {
                        // Two big-endian bytes per short, sign-extended: FF FE 00 05 gives -2 and
                        // 5.
                        values[i] = (short)((this.codeBuffer[++pos] & 0xFF) << 8 | this.codeBuffer[++pos] & 0xFF);
                    }
                    break;
                }
                case 48: {
                    int[] values = new int[length];
                    // Text arrays hold one handle per element, written by readTextConstant.
                    target[index] = this.heap.allocate(slotType, values);
                    for (int i = 0; i < length; i++) {
                        // Each element is a 2-byte offset from codeBase to a pool entry, decoded
                        // by readTextConstant.
                        Interpreter.readTextConstant(values, i, this.codeBuffer, this.codeBase + ((this.codeBuffer[++pos] & 0xFF) << 8 | this.codeBuffer[++pos] & 0xFF));
                    }
                    break;
                }
                // Unlisted kinds allocate nothing and leave target[index] unchanged, with pos left
                // on the second length byte.
                default:
                    break;
            }
        }

        return pos;
    }



    /**
     * Reads a big-endian 16-bit value in the range 0-65535 and advances pc by two.
     */
    private int readUnsignedShort() {
        return (this.code[++this.pc] & 0xFF) << 8 | this.code[++this.pc] & 0xFF;
    }
}
