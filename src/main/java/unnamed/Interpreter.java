/*
 * Executes script instructions against the shared VM state held in the static vm field.
 * executeOpcode runs native operations chosen by class and operator, invokeMethod runs a selector
 * on a heap object chosen by its type tag, and readField returns one field of such an object. Both
 * dispatchers copy vm.pc into codePos, read each one-byte register operand with a pre-increment,
 * and store codePos back, so the counter ends on the last operand byte read. Registers hold plain
 * ints, or handles into vm.refs or vm.arrays, with 0 meaning no object. findTypeIndex supplies the
 * slot index that vm.heap.allocate needs whenever a result array is created.
 */
package unnamed;

import java.util.Calendar;

/**
 * Bytecode interpreter for the script VM.
 *
 * <p>Decodes native opcodes and object method calls, reading register
 * operands from the shared VM state and writing results back into its
 * registers.</p>
 */
public final class Interpreter {

    /** Source register indexes for the current instruction. */
    public static int srcReg1, srcReg2, srcReg3, srcReg4, srcReg5, srcReg6;

    /** Destination register index for the current instruction. */
    public static int destReg;

    /** Current read position in the bytecode stream. */
    public static int codePos;

    /** Shared VM state instance. */
    public static ScriptInterpreter vm;

    /**
     * Finds the type descriptor index for the given type signature.
     * 
     * @param kind  the element kind
     * @param type  the element type tag
     * @param dims  not compared; only entries with dims of 1 match
     * @return the index into {@link ScriptInterpreter#slots}, or 0 if not found
     */
    public static byte findTypeIndex(byte kind, byte type, byte dims) {
        // Linear scan of vm.slots in index order, so the first entry whose kind and type match and
        // whose dims is 1 wins, and later entries with the same signature are never returned. A
        // match at index 0 and no match at all both return 0, so callers cannot tell them apart.
        // Every caller in this class passes dims 1, with kind and type pairs such as 4 and 0, 3
        // and 0, 5 and 0, 1 and 0, or 48 and 11.
        SlotEntry[] slots = vm.slots;
        for (int i = 0; i < slots.length; i++) {
            // The dims argument is never compared. Only kind and type are checked, and the entry
            // must have dims of exactly 1.
            if (kind == slots[i].kind
                    && type == slots[i].type
                    && 1 == slots[i].dims) {
                return (byte) i;
            }
        }
        return 0;
    }

    /**
     * Reads a typed constant from the bytecode stream and stores the
     * resulting handle in the target register. Only string constants
     * (type 8) are decoded; any other type stores 0.
     * 
     * @param registers  the register array to store the result in
     * @param register   the target register index
     * @param code       the bytecode instruction array
     * @param pos        the position just before the type byte
     */
    public static void readTextConstant(int[] registers, int register,
                                     byte[] code, int pos) {
        Value obj = null;
        // pos starts just before the type byte, so the first pre-increment reads the type. pos is
        // a local copy, so the caller's own position is not advanced here; a string constant
        // consumes 1 + 2 + 2 × length bytes, which the caller has to account for itself.
        byte type = code[++pos];
        switch (type) {
        case 8: {
            // The length is an unsigned big-endian 16-bit count, so it ranges from 0 to 65535.
            // Masking each byte with 0xff stops sign extension: bytes 0x00 and 0x81 give 129
            // rather than a negative size. A length of 0 yields an empty TextValue with no
            // character bytes read.
            char[] payload = new char[((code[++pos] & 0xff) << 8) | (code[++pos] & 0xff)];
            for (int i = 0; i < payload.length; i++) {
                // Each character is likewise two big-endian bytes, so 0x00 followed by 0x41 gives
                // 'A'. A two-character constant therefore spans 1 + 2 + 4 = 7 bytes counting the
                // type byte.
                payload[i] = (char) (((code[++pos] & 0xff) << 8) | (code[++pos] & 0xff));
            }
            obj = new TextValue(payload);
            break;
        }
        default:
            break;
        }
        // Handle 0 is the no-object value, so an unsupported type tag leaves the target register
        // reading as null; for type 8 the new TextValue's handle is stored instead.
        registers[register] = (obj == null) ? 0 : obj.handle;
    }

    /**
     * Executes a native opcode of the given class.
     * 
     * @param opclass  the operation class
     * @param operator the operator within the class
     */
    public static void executeOpcode(int opclass, int operator) {
        // Working copy of the program counter. Each case advances it once per operand byte it
        // reads and the last line of the method stores it back, so operators that read no operands
        // leave vm.pc unchanged.
        codePos = vm.pc;
        switch (opclass) {
        case 1:
            switch (operator) {
            case 1:
                GameEngine.reset();
                break;

            case 2:
                // Operand bytes are masked with 0xFF so register indexes run from 0 to 255;
                // without the mask a byte of 0x90 would become -112 and index outside the register
                // array.
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // The source register holds a handle; vm.refs maps it to the RectValue passed to
                // GameEngine, and the handle of the returned value, not the value itself, goes
                // into the destination register.
                vm.registers[destReg] = GameEngine.createValue(
                        (RectValue) vm.refs[vm.registers[srcReg1]]).handle;
                break;

            case 3:
                srcReg1 = vm.code[++codePos] & 0xFF;
                GameEngine.removeEntry(vm.registers[srcReg1]);
                break;

            case 4:
                srcReg1 = vm.code[++codePos] & 0xFF;
                GameEngine.addEntry(vm.registers[srcReg1]);
                break;

            case 5:
                GameEngine.clear();
                break;

            case 6:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // The destination receives an array handle, not the cursors themselves; the array
                // is built from cursor handles below.
                final CursorValue[] cursors = GameEngine.getCursors(vm.registers[srcReg1]);
                // arr stays 0 when GameEngine returns null, so the script sees a null array; a
                // non-null but empty result still allocates a zero-length array and yields a
                // nonzero handle.
                int arr = 0;
                if (cursors != null) {
                    // A new int array sized to the cursor count is registered on the heap under
                    // the slot for kind 48 type 11, and the array found in vm.arrays under the
                    // returned handle is then filled in place.
                    arr = vm.heap.allocate(findTypeIndex(
                            (byte) 48, (byte) 11, (byte) 1),
                            new int[cursors.length]);
                    int[] intArr = (int[]) vm.arrays[arr];
                    for (int i = 0; i < intArr.length; i++) {
                        // Null cursor entries become handle 0, so the array length always equals
                        // the cursor count and gaps stay in position.
                        intArr[i] = cursors[i] == null ? 0 : cursors[i].handle;
                    }
                }
                vm.registers[destReg] = arr;
                break;

            case 7:
                srcReg1 = vm.code[++codePos] & 0xFF;
                GameEngine.setList((ListValue) vm.refs[vm.registers[srcReg1]]);
                break;

            default:
                break;
            }
            break;

        case 2:
            switch (operator) {
            case 1:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ArrayOps.freeArray(vm.registers[srcReg1]);
                break;

            case 2:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // Wraps the result of ArrayOps.getArray in a new heap entry under the kind 1 type
                // 0 slot; the destination gets the new handle, while the source register is left
                // as it was.
                vm.registers[destReg] = vm.heap.allocate(findTypeIndex(
                        (byte) 1, (byte) 0, (byte) 1),
                        ArrayOps.getArray(vm.registers[srcReg1]));
                break;

            case 3:
                srcReg1 = vm.code[++codePos] & 0xFF;
                // The handle must name an int array in vm.arrays, otherwise the cast throws
                // ClassCastException; operator 7 below has the same precondition.
                ArrayOps.clearArray((int[]) vm.arrays[vm.registers[srcReg1]]);
                break;

            case 4:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ArrayOps.freeHandle(vm.registers[srcReg1]);
                break;

            case 5:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // A null element yields handle 0. Otherwise ColorOps.convert receives target 48
                // and the element's current type from its heap ref entry, and the handle of the
                // converted value is stored. SpriteSet selector 9 in invokeMethod uses the same
                // conversion.
                Value res = (Value) ArrayOps.getElement(vm.registers[srcReg1]);
                vm.registers[destReg] = (res == null) ? 0 : ColorOps.convert(
                        (byte) 48, vm.heap.refEntries[res.handle].type, res).handle;
                break;

            case 6:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ArrayOps.clearElement(vm.registers[srcReg1]);
                break;

            case 7:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ArrayOps.sortArray((int[]) vm.arrays[vm.registers[srcReg1]]);
                break;

            default:
                break;
            }
            break;

        case 3:
            switch (operator) {
            case 1:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // The register holds an index or handle accepted by SpriteSet.get; the handle of
                // the returned set is stored back.
                vm.registers[destReg] = SpriteSet.get(vm.registers[srcReg1]).handle;
                break;

            default:
                break;
            }
            break;

        case 7:
            switch (operator) {
            case 1:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // Operator 1 delegates the overlap test to RectValue.overlaps, while operator 2
                // below computes its own test inline; both store 1 for true and 0 for false.
                vm.registers[destReg] = RectValue.overlaps(
                        (RectValue) vm.refs[vm.registers[srcReg1]],
                        (RectValue) vm.refs[vm.registers[srcReg2]]) ? 1 : 0;
                break;

            case 2: {
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                final RectValue first = (RectValue) vm.refs[vm.registers[srcReg1]];
                final RectValue second = (RectValue) vm.refs[vm.registers[srcReg2]];
                // Strict comparisons on all four edges mean rectangles that only touch do not
                // count: first at x 0 with width 10 against second at x 10 gives 0 + 10 > 10,
                // which is false, so 0 is stored.
                vm.registers[destReg] = (first.y + first.height > second.y
                        && first.y < second.y + second.height
                        && first.x + first.width > second.x
                        && first.x < second.x + second.width) ? 1 : 0;
                break;
            }

            default:
                break;
            }
            break;

        case 9:
            switch (operator) {
            case 1:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = GraphicsOps.lookup(vm.registers[srcReg1]);
                break;

            case 2:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = GraphicsOps.measureText(
                        (TextValue) vm.refs[vm.registers[srcReg1]]);
                break;

            case 3:
                destReg = vm.code[++codePos] & 0xFF;
                // Always stores 0; only the destination operand is read.
                vm.registers[destReg] = 0;
                break;

            case 4:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = GraphicsOps.getWidth();
                break;

            case 5:
                destReg = vm.code[++codePos] & 0xFF;
                // Stores the fixed value 240 whatever the VM state; operator 6 likewise stores the
                // fixed value 320.
                vm.registers[destReg] = 240;
                break;

            case 6:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = 320;
                break;

            case 7:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // The first register must name a byte array in vm.arrays or the cast throws
                // ClassCastException; the second and third registers are passed as plain ints and
                // the int result is stored directly.
                vm.registers[destReg] = GraphicsOps.createImage(
                        (byte[]) vm.arrays[vm.registers[srcReg1]],
                        vm.registers[srcReg2], vm.registers[srcReg3]);
                break;

            case 8:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                srcReg5 = vm.code[++codePos] & 0xFF;
                // Both colour operands are handles to ColorOps objects and are converted to packed
                // ARGB ints before the call; the second, fourth and fifth arguments are raw
                // register values.
                GraphicsOps.drawRect(
                        ColorOps.toArgb((ColorOps) vm.refs[vm.registers[srcReg1]]),
                        vm.registers[srcReg2],
                        ColorOps.toArgb((ColorOps) vm.refs[vm.registers[srcReg3]]),
                        vm.registers[srcReg4],
                        vm.registers[srcReg5]);
                break;

            case 9:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                Value result = GraphicsOps.loadImage(
                        (TextValue) vm.refs[vm.registers[srcReg1]]);
                // A null result from loadImage is stored as handle 0, which lets the script test
                // for a failed load.
                vm.registers[destReg] = result == null ? 0 : result.handle;
                break;

            case 10:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = GraphicsOps.measure(vm.registers[srcReg1]);
                break;

            case 11:
                srcReg1 = vm.code[++codePos] & 0xFF;
                GraphicsOps.destroy((TextValue) vm.refs[vm.registers[srcReg1]]);
                break;

            case 12:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                // Operands are read in register order; the third must name a byte array, and the
                // other three are passed as ints.
                GraphicsOps.drawImage(
                        vm.registers[srcReg1], vm.registers[srcReg2],
                        (byte[]) vm.arrays[vm.registers[srcReg3]],
                        vm.registers[srcReg4]);
                break;

            case 13:
                srcReg1 = vm.code[++codePos] & 0xFF;
                GraphicsOps.show((TextValue) vm.refs[vm.registers[srcReg1]]);
                break;

            case 14:
                srcReg1 = vm.code[++codePos] & 0xFF;
                GraphicsOps.setColor(vm.registers[srcReg1]);
                break;

            case 15:
                // Takes no operands, so codePos is not advanced.
                GraphicsOps.flush();
                break;

            default:
                break;
            }
            break;

        case 17:
            switch (operator) {
            case 1:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                // Two plain int registers are passed straight through; operators 2, 4 and 5 read
                // nothing and operator 3 reads one register.
                SoundOps.play(vm.registers[srcReg1], vm.registers[srcReg2]);
                break;

            case 2:
                SoundOps.stop();
                break;

            case 3:
                srcReg1 = vm.code[++codePos] & 0xFF;
                SoundOps.setVolume(vm.registers[srcReg1]);
                break;

            case 4:
                SoundOps.pause();
                break;

            case 5:
                SoundOps.resume();
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // Stored back even for unknown classes or operators; in that case no operand was read and
        // vm.pc keeps its value.
        vm.pc = codePos;
    }

    /**
     * Reads a field value from a system object based on the type
     * and field selector.
     * 
     * @param obj        the system object
     * @param objType    the object's type tag
     * @param field      the field selector
     * @return the value of the requested field, or 0 for unknown selectors
     */
    public static int readField(Value obj, int objType, int field) {
        // Reads only, except type 15, which allocates on every call. Unknown type tags and unknown
        // field selectors break out to the final return 0, so an unsupported selector looks the
        // same as a field whose value is 0.
        switch (objType) {
        case 4:
            switch (field) {
            case 1:
                return ((PointValue) obj).x;
            case 2:
                return ((PointValue) obj).y;
            case 3:
                return ((PointValue) obj).z;
            }
            break;
        case 5:
            switch (field) {
            case 1:
                return ((PictureValue) obj).offsetX;
            case 2:
                return ((PictureValue) obj).offsetY;
            }
            break;
        case 7:
            switch (field) {
            case 1:
                // Field selectors for type 7 run width, y, x, height in that order, so bytecode
                // reading x uses selector 3 and reading width uses selector 1.
                return ((RectValue) obj).width;
            case 2:
                return ((RectValue) obj).y;
            case 3:
                return ((RectValue) obj).x;
            case 4:
                return ((RectValue) obj).height;
            }
            break;
        case 10:
            switch (field) {
            case 1:
                // Object-valued fields return the handle of the referenced value, or 0 when it is
                // null; fields 1 and 5 share the element variable for this.
                Value element = ((ListValue) obj).current;
                return element == null ? 0 : element.handle;
            case 2:
                return ((ListValue) obj).visible ? 1 : 0;
            case 3:
                return ((ListValue) obj).count;
            case 4:
                return ((ListValue) obj).position;
            case 5:
                element = ((ListValue) obj).next;
                return element == null ? 0 : element.handle;
            }
            break;
        case 11:
            switch (field) {
            case 1:
                Value cur = ((CursorValue) obj).target;
                return cur == null ? 0 : cur.handle;
            }
            break;
        case 15:
            switch (field) {
            case 1:
                // Every read calls vm.heap.allocate again with the kind 4 type 0 slot and returns
                // that handle, rather than caching one handle per object.
                return vm.heap.allocate(findTypeIndex((byte) 4, (byte) 0, (byte) 1),
                        ((ScriptValue) obj).properties);
            }
            break;
        case 18:
            switch (field) {
            case 1:
                return ((TileMap) obj).cols;
            case 2:
                return ((TileMap) obj).rows;
            case 3:
                return ((TileMap) obj).unit;
            }
            break;
        default:
            break;
        }
        return 0;
    }

    /**
     * Invokes a method on a system object based on the type and
     * method selector.
     * 
     * @param obj       the system object
     * @param objType   the object's type tag
     * @param method    the method selector
     */
    public static void invokeMethod(Value obj, int objType, int method) {
        // Same program counter protocol as executeOpcode: operands are read with pre-increments
        // from vm.pc and codePos is written back at the end, whichever case ran.
        codePos = vm.pc;
        // The OUTER label lets a case deep inside a nested switch leave the whole dispatch at
        // once; a plain break there would only leave the inner switch.
        OUTER: switch (objType) {
        case 11:
            // Selectors below 7 are tried in this first switch and the rest in the second. A
            // selector below 7 that matches nothing here, such as 0, also passes through the
            // second switch, matches nothing there, and reads and writes nothing.
            if (method < 7) {
                switch (method) {
                case 1:
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((CursorValue) obj).isValid() ? 1 : 0;
                    break OUTER;
                case 2:
                    ((CursorValue) obj).rewind();
                    break OUTER;
                case 3:
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((CursorValue) obj).first;
                    break OUTER;
                case 4:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    ((CursorValue) obj).seek(vm.registers[srcReg1]);
                    break OUTER;
                case 5:
                    destReg = vm.code[++codePos] & 0xFF;
                    final CursorValue curs = (CursorValue) obj;
                    // A reversed cursor measures from the view's right edge: viewWidth 100 and
                    // position 30 give 70. Otherwise the result is first minus last, so first 50
                    // and last 20 give 30.
                    vm.registers[destReg] = curs.reversed ? GameEngine.viewWidth
                            - curs.position : curs.first - curs.last;
                    break OUTER;
                case 6:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    srcReg2 = vm.code[++codePos] & 0xFF;
                    final CursorValue curs2 = (CursorValue) obj;
                    // Both fields are written before update runs so it sees the new first value
                    // and looping flag; any nonzero register counts as true.
                    curs2.first = vm.registers[srcReg1];
                    curs2.looping = vm.registers[srcReg2] != 0;
                    curs2.update();
                    break OUTER;
                }
            }
            switch (method) {
            case 7:
                ((CursorValue) obj).advance();
                break OUTER;
            case 8: {
                destReg = vm.code[++codePos] & 0xFF;
                final CursorValue curs = (CursorValue) obj;
                // Counterpart of selector 5 for the other end: reversed, position 30 plus last 20
                // minus viewWidth 100 gives -50; otherwise last is returned unchanged.
                vm.registers[destReg] = curs.reversed ? curs.position + curs.last
                        - GameEngine.viewWidth : curs.last;
                break OUTER;
            }
            case 9:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((CursorValue) obj).isDone() ? 1 : 0;
                break OUTER;
            case 10:
                ((CursorValue) obj).retreat();
                break OUTER;
            case 12:
                ((CursorValue) obj).update();
                break OUTER;
            case 14: {
                final CursorValue curs = (CursorValue) obj;
                // Rewinding first and then clearing target leaves readField type 11 field 1
                // returning 0 until a new target is set.
                curs.rewind();
                curs.target = null;
                break OUTER;
            }
            }
            break;
        case 10:
            switch (method) {
            case 1:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((ListValue) obj).getCount();
                break OUTER;
            case 2:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((ListValue) obj).setCurrent(vm.registers[srcReg1]);
                break OUTER;
            }
            break;
        case 3:
            if (method < 8) {
                switch (method) {
                case 1:
                    // Selector 1 turns its fourth operand from a ColorOps handle into an ARGB int
                    // before put, whereas selector 13 passes the fourth register to put
                    // unconverted.
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    srcReg2 = vm.code[++codePos] & 0xFF;
                    srcReg3 = vm.code[++codePos] & 0xFF;
                    srcReg4 = vm.code[++codePos] & 0xFF;
                    ((SpriteSet) obj).put(vm.registers[srcReg1],
                            vm.registers[srcReg2], vm.registers[srcReg3],
                            ColorOps.toArgb((ColorOps) vm.refs[vm.registers[srcReg4]]));
                    break OUTER;
                case 2:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    srcReg2 = vm.code[++codePos] & 0xFF;
                    srcReg3 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    // Three int registers go to countIn and its int result is stored directly.
                    vm.registers[destReg] = ((SpriteSet) obj).countIn(vm.registers[srcReg1],
                            vm.registers[srcReg2], vm.registers[srcReg3]);
                    break OUTER;
                case 3:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((SpriteSet) obj).indexOf(vm.registers[srcReg1]);
                    break OUTER;
                case 4:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    srcReg2 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((SpriteSet) obj).contains(vm.registers[srcReg1],
                            vm.registers[srcReg2]) ? 1 : 0;
                    break OUTER;
                case 5:
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((SpriteSet) obj).getLength();
                    break OUTER;
                case 6:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((SpriteSet) obj).getStart(vm.registers[srcReg1]);
                    break OUTER;
                case 7:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((SpriteSet) obj).getCount(vm.registers[srcReg1]);
                    break OUTER;
                }
            }
            switch (method) {
            case 8:
                // The register is a handle whose vm.refs entry must be a Canvas; nothing is
                // written back.
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((SpriteSet) obj).draw((Canvas) vm.refs[vm.registers[srcReg1]]);
                break OUTER;
            case 9:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // A null sprite gives handle 0; otherwise the result passes through the same
                // ColorOps.convert step with target 48 as executeOpcode class 2 operator 5, and
                // the converted value's handle is stored.
                final Value obj2 = ((SpriteSet) obj).findSprite(vm.registers[srcReg1],
                        vm.registers[srcReg2], vm.registers[srcReg3]);
                vm.registers[destReg] = (obj2 == null) ? 0 : ColorOps.convert(
                        (byte) 48, vm.heap.refEntries[obj2.handle].type, obj2).handle;
                break OUTER;
            case 10:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((SpriteSet) obj).getMode(vm.registers[srcReg1]);
                break OUTER;
            case 11:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((SpriteSet) obj).getEnd(vm.registers[srcReg1]);
                break OUTER;
            case 12:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((SpriteSet) obj).getSize();
                break OUTER;
            case 13:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                ((SpriteSet) obj).put(vm.registers[srcReg1], vm.registers[srcReg2],
                        vm.registers[srcReg3], vm.registers[srcReg4]);
                break OUTER;
            case 14:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((SpriteSet) obj).getFirst();
                break OUTER;
            case 15:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((SpriteSet) obj).isFrameSet(
                        vm.registers[srcReg1]) ? 1 : 0;
                break OUTER;
            }
            // Unknown SpriteSet selectors leave here through break OUTER, which ends the dispatch
            // just like the plain break used at the end of the other type cases.
            break OUTER;
        case 4:
            switch (method) {
            case 1:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((PointValue) obj).textWidth(
                        (TextValue) vm.refs[vm.registers[srcReg1]]);
                break OUTER;
            case 2:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // The register value is narrowed to char, keeping only its low 16 bits, so 65 and
                // 65601 both measure the character 'A'.
                vm.registers[destReg] = ((PointValue) obj).charWidth((char) vm.registers[srcReg1]);
                break OUTER;
            }
            break;
        case 6:
            switch (method) {
            case 1:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).drawString((TextValue) vm.refs[vm.registers[srcReg1]],
                        (PointValue) vm.refs[vm.registers[srcReg2]],
                        vm.registers[srcReg3], vm.registers[srcReg4]);
                break OUTER;
            case 2:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).drawRectShape(vm.registers[srcReg1], vm.registers[srcReg2],
                        vm.registers[srcReg3], vm.registers[srcReg4]);
                break OUTER;
            case 3: {
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                // Selector 3 takes x, y, width and height from a RectValue handle plus two extra
                // registers, whereas selector 6 reads all six values straight from registers; both
                // end in the same drawRoundRect call.
                final RectValue rect = (RectValue) vm.refs[vm.registers[srcReg1]];
                ((Canvas) obj).drawRoundRect(rect.x, rect.y, rect.width, rect.height,
                        vm.registers[srcReg2], vm.registers[srcReg3]);
                break OUTER;
            }
            case 4: {
                srcReg1 = vm.code[++codePos] & 0xFF;
                // Selector 4 is the RectValue form of selector 2: the same drawRectShape call,
                // with the four values taken from the rectangle instead of four registers.
                final RectValue rect = (RectValue) vm.refs[vm.registers[srcReg1]];
                ((Canvas) obj).drawRectShape(rect.x, rect.y, rect.width, rect.height);
                break OUTER;
            }
            case 5:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).setClip((RectValue) vm.refs[vm.registers[srcReg1]]);
                break OUTER;
            case 6:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                srcReg5 = vm.code[++codePos] & 0xFF;
                srcReg6 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).drawRoundRect(vm.registers[srcReg1],
                        vm.registers[srcReg2], vm.registers[srcReg3],
                        vm.registers[srcReg4], vm.registers[srcReg5],
                        vm.registers[srcReg6]);
                break OUTER;
            case 7:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).fillRectangle((RectValue) vm.refs[vm.registers[srcReg1]]);
                break OUTER;
            case 8:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).drawLineShape(vm.registers[srcReg1], vm.registers[srcReg2],
                        vm.registers[srcReg3], vm.registers[srcReg4]);
                break OUTER;
            case 9:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).drawRegion(vm.registers[srcReg1], vm.registers[srcReg2],
                        (RectValue) vm.refs[vm.registers[srcReg3]]);
                break OUTER;
            case 10:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                srcReg5 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).drawPicture((PictureValue) vm.refs[vm.registers[srcReg1]],
                        vm.registers[srcReg2], vm.registers[srcReg3],
                        (byte) vm.registers[srcReg4], (byte) vm.registers[srcReg5]);
                break OUTER;
            case 11:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).setColor(vm.registers[srcReg1]);
                break OUTER;
            case 12:
                ((Canvas) obj).reset();
                break OUTER;
            case 13:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).fillRectShape(vm.registers[srcReg1], vm.registers[srcReg2],
                        vm.registers[srcReg3], vm.registers[srcReg4]);
                break OUTER;
            case 14: {
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                // The capacity check reserves room for all five shorts before any is written: with
                // capacity 128 and commandCount 124, 129 exceeds 128 and grow(128) runs first; at
                // 123 the five writes end exactly at index 127 without growing.
                final Canvas canvas = (Canvas) obj;
                // queues command 1 with four operands, growing the buffer when full
                if (canvas.commandCount + 5 > canvas.capacity) {
                    canvas.grow(128);
                }
                canvas.commands[canvas.commandCount++] = 1;
                // Each register value is narrowed to short, so 70000 is stored as 4464 and only
                // values from -32768 to 32767 survive unchanged.
                canvas.commands[canvas.commandCount++] = (short) vm.registers[srcReg1];
                canvas.commands[canvas.commandCount++] = (short) vm.registers[srcReg2];
                canvas.commands[canvas.commandCount++] = (short) vm.registers[srcReg3];
                canvas.commands[canvas.commandCount++] = (short) vm.registers[srcReg4];
                break OUTER;
            }
            case 15: {
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                // Selector 15 takes the rectangle from a RectValue handle and selector 16 reads
                // all six values from registers; both call drawRectangleInverted with the same
                // argument order.
                final RectValue rect = (RectValue) vm.refs[vm.registers[srcReg1]];
                ((Canvas) obj).drawRectangleInverted(rect.x, rect.y, rect.width, rect.height,
                        vm.registers[srcReg2], vm.registers[srcReg3]);
                break OUTER;
            }
            case 16:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                srcReg5 = vm.code[++codePos] & 0xFF;
                srcReg6 = vm.code[++codePos] & 0xFF;
                ((Canvas) obj).drawRectangleInverted(vm.registers[srcReg1],
                        vm.registers[srcReg2], vm.registers[srcReg3],
                        vm.registers[srcReg4], vm.registers[srcReg5],
                        vm.registers[srcReg6]);
                break OUTER;
            }
            break;
        case 13:
            switch (method) {
            case 1:
                destReg = vm.code[++codePos] & 0xFF;
                // Calendar.HOUR is the 12-hour field, so 13:00 reads as 1. Selectors 3, 6 and 7
                // are not handled and store nothing.
                vm.registers[destReg] = ((DateValue) obj).calendar.get(Calendar.HOUR);
                break OUTER;
            case 2:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((DateValue) obj).calendar.get(Calendar.SECOND);
                break OUTER;
            case 4:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((DateValue) obj).calendar.get(Calendar.DAY_OF_MONTH);
                break OUTER;
            case 5:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((DateValue) obj).calendar.get(Calendar.YEAR);
                break OUTER;
            case 8:
                destReg = vm.code[++codePos] & 0xFF;
                // Calendar.MONTH counts from 0, so adding 1 gives January as 1 and December as 12.
                vm.registers[destReg] = ((DateValue) obj).calendar.get(Calendar.MONTH) + 1;
                break OUTER;
            case 9:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((DateValue) obj).calendar.get(Calendar.MINUTE);
                break OUTER;
            }
            break;
        case 7:
            switch (method) {
            case 1:
                srcReg1 = vm.code[++codePos] & 0xFF;
                // Any nonzero second register is passed as true.
                srcReg2 = vm.code[++codePos] & 0xFF;
                ((RectValue) obj).mergeFrom((RectValue) vm.refs[vm.registers[srcReg1]],
                        vm.registers[srcReg2] != 0);
                break OUTER;
            case 3:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((RectValue) obj).isEmpty() ? 1 : 0;
                break OUTER;
            case 4:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                final RectValue r = (RectValue) obj;
                // Only the position changes; both values are narrowed to short, so 40000 becomes
                // -25536.
                r.x = (short) vm.registers[srcReg1];
                r.y = (short) vm.registers[srcReg2];
                break OUTER;
            case 5:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                final RectValue r2 = (RectValue) obj;
                r2.setFrom((RectValue) vm.refs[vm.registers[srcReg1]],
                        vm.registers[srcReg2] != 0);
                r2.mergeFrom((RectValue) vm.refs[vm.registers[srcReg1]],
                        vm.registers[srcReg2] != 0);
                break OUTER;
            case 6:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                final RectValue r3 = (RectValue) obj;
                // The point test includes all four edges: with x 0 and width 10, points at 0 and
                // at 10 both count, unlike the strict overlap test in executeOpcode class 7
                // operator 2.
                vm.registers[destReg] = (vm.registers[srcReg1] >= r3.x
                        && vm.registers[srcReg1] <= r3.x + r3.width
                        && vm.registers[srcReg2] >= r3.y
                        && vm.registers[srcReg2] <= r3.y + r3.height) ? 1 : 0;
                break OUTER;
            case 7:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                final RectValue r4 = (RectValue) obj;
                // A negative register leaves that dimension as it was, so -1 can be passed to
                // change only the other one; 0 is accepted and sets the dimension to 0.
                if (vm.registers[srcReg1] >= 0) {
                    r4.width = (short) vm.registers[srcReg1];
                }
                if (vm.registers[srcReg2] >= 0) {
                    r4.height = (short) vm.registers[srcReg2];
                }
                break OUTER;
            case 8:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                ((RectValue) obj).moveBy(vm.registers[srcReg1], vm.registers[srcReg2]);
                break OUTER;
            case 9:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((RectValue) obj).copyFrom((RectValue) vm.refs[vm.registers[srcReg1]]);
                break OUTER;
            case 10:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((RectValue) obj).intersectWith((RectValue) vm.refs[vm.registers[srcReg1]]);
                break OUTER;
            case 11:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                final RectValue r5 = (RectValue) obj;
                // Equality needs all four of x, y, width and height to match; the same handle is
                // looked up in vm.refs once per comparison.
                vm.registers[destReg] = (r5.x == ((RectValue) vm.refs[vm.registers[srcReg1]]).x
                        && r5.y == ((RectValue) vm.refs[vm.registers[srcReg1]]).y
                        && r5.width == ((RectValue) vm.refs[vm.registers[srcReg1]]).width
                        && r5.height == ((RectValue) vm.refs[vm.registers[srcReg1]]).height) ? 1 : 0;
                break OUTER;
            case 13:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((RectValue) obj).unionWith((RectValue) vm.refs[vm.registers[srcReg1]]);
                break OUTER;
            case 14:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                ((RectValue) obj).setBounds(vm.registers[srcReg1],
                        vm.registers[srcReg2], vm.registers[srcReg3],
                        vm.registers[srcReg4]);
                break OUTER;
            case 15:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                ((RectValue) obj).setFrom((RectValue) vm.refs[vm.registers[srcReg1]],
                        vm.registers[srcReg2] != 0);
                break OUTER;
            case 16:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                final RectValue r6 = (RectValue) obj;
                // Grows width and height by the given deltas; negative registers shrink the
                // rectangle, and no step here clamps the result at 0.
                r6.height += vm.registers[srcReg2];
                r6.width += vm.registers[srcReg1];
                break OUTER;
            case 17:
                destReg = vm.code[++codePos] & 0xFF;
                final RectValue r7 = (RectValue) obj;
                // Builds text in the form [x,y,width,height], for example [1,2,3,4], and stores
                // the new TextValue's handle.
                vm.registers[destReg] = new TextValue("[" + r7.x + "," + r7.y + ","
                        + r7.width + "," + r7.height + "]").handle;
                break OUTER;
            }
            break;
        case 8:
            // TextValue selectors are split at 11 like the other split types: 1 to 10 in this
            // switch and 11 upward in the next.
            if (method < 11) {
                switch (method) {
                case 1:
                    destReg = vm.code[++codePos] & 0xFF;
                    // The byte result is registered under the kind 4 type 0 slot, the same slot
                    // used for ImageValue pixels and ScriptValue properties, and the new handle is
                    // stored.
                    vm.registers[destReg] = vm.heap.allocate(findTypeIndex((byte) 4,
                            (byte) 0, (byte) 1), ((TextValue) obj).getBytes());
                    break OUTER;
                case 2:
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((TextValue) obj).duplicate().handle;
                    break OUTER;
                case 3:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((TextValue) obj).equalsText(
                            (TextValue) vm.refs[vm.registers[srcReg1]]) ? 1 : 0;
                    break OUTER;
                case 5:
                    destReg = vm.code[++codePos] & 0xFF;
                    // The char result goes under the kind 3 type 0 slot, separate from the byte
                    // slot used by selector 1.
                    vm.registers[destReg] = vm.heap.allocate(findTypeIndex((byte) 3,
                            (byte) 0, (byte) 1), ((TextValue) obj).getChars());
                    break OUTER;
                case 6:
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((TextValue) obj).length();
                    break OUTER;
                case 7:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    srcReg2 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((TextValue) obj).substring(vm.registers[srcReg1],
                            vm.registers[srcReg2]).handle;
                    break OUTER;
                case 8:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    vm.registers[destReg] = ((TextValue) obj).tail(vm.registers[srcReg1]).handle;
                    break OUTER;
                case 10:
                    srcReg1 = vm.code[++codePos] & 0xFF;
                    destReg = vm.code[++codePos] & 0xFF;
                    // The comparison result is stored as a plain int, not as a 0 or 1 flag.
                    vm.registers[destReg] = ((TextValue) obj).compareTo(
                            (TextValue) vm.refs[vm.registers[srcReg1]]);
                    break OUTER;
                }
            }
            switch (method) {
            case 11:
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((TextValue) obj).append((TextValue) vm.refs[vm.registers[srcReg1]]);
                break OUTER;
            case 14:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((TextValue) obj).indexOf(
                        (TextValue) vm.refs[vm.registers[srcReg1]], vm.registers[srcReg2]);
                break OUTER;
            case 15:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // The register is narrowed to char before the search, so only its low 16 bits
                // matter.
                vm.registers[destReg] = ((TextValue) obj).indexOfChar((char) vm.registers[srcReg1]);
                break OUTER;
            case 16:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((TextValue) obj).concat(
                        (TextValue) vm.refs[vm.registers[srcReg1]],
                        (TextValue) vm.refs[vm.registers[srcReg2]]).handle;
                break OUTER;
            case 17:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((TextValue) obj).trim().handle;
                break OUTER;
            case 19:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((TextValue) obj).toLowerCase().handle;
                break OUTER;
            case 20:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // The character is stored as its int code, so 'A' is stored as 65.
                vm.registers[destReg] = ((TextValue) obj).charAt(vm.registers[srcReg1]);
                break OUTER;
            case 24:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = ((TextValue) obj).indexOfCharFrom((char) vm.registers[srcReg1],
                        vm.registers[srcReg2]);
            }
            break;
        case 14:
            switch (method) {
            case 2:
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // True from setPixels becomes 1 and false 0; the register must name a byte array.
                vm.registers[destReg] = ((ImageValue) obj).setPixels(
                        (byte[]) vm.arrays[vm.registers[srcReg1]]) ? 1 : 0;
                break OUTER;
            case 3:
                destReg = vm.code[++codePos] & 0xFF;
                vm.registers[destReg] = vm.heap.allocate(findTypeIndex((byte) 4,
                        (byte) 0, (byte) 1), ((ImageValue) obj).getPixels());
                break OUTER;
            }
            break;
        case 5:
            switch (method) {
            case 1:
                destReg = vm.code[++codePos] & 0xFF;
                // The data is registered under the kind 5 type 0 slot and the new handle is
                // stored.
                vm.registers[destReg] = vm.heap.allocate(findTypeIndex((byte) 5,
                        (byte) 0, (byte) 1), ((PictureValue) obj).getData());
                break OUTER;
            }
            break;
        case 18:
            switch (method) {
            case 1: {
                // Draws the map into a canvas: the canvas clip is set to the clip rectangle first,
                // the span to cover is widened by the map margins, and the loops below walk
                // diamond-shaped cells screen row by screen row from top to bottom, drawing each
                // cell's layers.
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                final TileMap map = (TileMap) obj;
                final Canvas canvas = (Canvas) vm.refs[vm.registers[srcReg1]];
                final RectValue clip = (RectValue) vm.refs[vm.registers[srcReg2]];
                canvas.setClip(clip);
                // Horizontal coverage runs from clip.x minus marginLeft to clip.x plus width plus
                // marginRight, and vertical coverage from clip.y to its bottom plus marginBottom,
                // with no top margin. With clip x 40, width 100 and side margins of 8, the rows
                // cover 32 to 148.
                int left = clip.x - map.marginLeft;
                int right = clip.x + clip.width + map.marginRight;
                short top = clip.y;
                int bottom = top + clip.height + map.marginBottom;
                // flag bit 1: draw the background tile outside the map instead of filling
                boolean tiledBackground = (map.flags & 1) != 0;
                // Without flag bit 1 the whole clip is filled once, with map.background passed to
                // canvas.setColor; with the flag, map.background is used further down as a tile
                // index for cells outside the map.
                if (!tiledBackground) {
                    canvas.setColor(map.background);
                    canvas.fillRectangle(clip);
                }
                // locate the first isometric cell covering the top-left corner
                int rowIndex = (top - map.baseY) / map.halfHeight;
                int colIndex = (left - map.baseX) / map.halfWidth;
                // Additive operators bind tighter than >>, so this is (rowIndex + colIndex) >> 1,
                // and >> rounds toward negative infinity while the divisions above truncate toward
                // zero. With base 0, halfWidth 16, halfHeight 8, left 40 and top 20, rowIndex and
                // colIndex are both 2, giving col 2 and row 0.
                int col = rowIndex + colIndex >> 1;
                int row = rowIndex - colIndex >> 1;
                // Maps the cell back to screen space: startX is baseX plus (col - row) times
                // halfWidth, and rowY is baseY plus (col + row) times halfHeight; the example
                // gives startX 32 and rowY 16.
                int startX = map.baseX + (col - row) * map.halfWidth;
                int rowY = map.baseY + (col + row) * map.halfHeight;
                // rowY can end up below top when truncating division rounded a negative offset
                // toward zero: top -4 with halfHeight 8 gives rowIndex 0 and rowY 0. The row then
                // moves up half a cell, and col or row is decreased depending on which side of
                // left startX lies; with left 8 and startX 0, row becomes -1 and startX 16.
                if (rowY > top) {
                    rowY -= map.halfHeight;
                    if (startX > left) {
                        col--;
                        startX -= map.halfWidth;
                    } else {
                        row--;
                        startX += map.halfWidth;
                    }
                }
                // Rows start half a cell above rowY and columns half a cell left of startX; in the
                // first example the first row is at y 8 and its first cell at x 16.
                int y = rowY - map.halfHeight;
                do {
                    int x = startX - map.halfWidth;
                    // Moving one tileWidth to the right along a screen row steps to the cell with
                    // column plus one and row minus one, which is why cellCol and cellRow move in
                    // opposite directions below.
                    int cellCol = col;
                    int cellRow = row;
                    do {
                        // Only cells with column in 0 to cols - 1 and row in 0 to rows - 1 are
                        // read; coordinates outside that range, including the negative ones the
                        // start computation can produce, draw either the background tile or
                        // nothing.
                        if (cellCol >= 0 && cellRow >= 0 && cellCol < map.cols && cellRow < map.rows) {
                            // layer starts at -1 because the do loop increments before reading.
                            // The loop goes on while the entry just read has bit 0x1000 set, so a
                            // cell's layers form a chain ended by the first entry without that
                            // bit, and at least one layer is always read.
                            int layer = -1;
                            short[] cell = map.cells[cellRow][cellCol];
                            do {
                                int drawX = x;
                                int drawY = y;
                                layer++;
                                short entry = cell[layer];
                                boolean clipped = false;
                                short[] tile;
                                // Bit 0x8000 marks part of a larger tile owned by another cell:
                                // bits 4 to 7 hold the row offset and bits 0 to 3 the column
                                // offset back to the owner, whose entry on the same layer gives
                                // the tile index. Entry 0x8021 on row 5, column 7 reads the owner
                                // at row 3, column 6.
                                if ((entry & 0x8000) != 0) {
                                    // entry refers to the owning cell by row/column offsets
                                    tile = map.tiles[map.cells[cellRow - (entry >> 4 & 0xf)][cellCol - (entry & 0xf)][layer] & 0xfff];
                                } else {
                                    // The low 12 bits index map.tiles, so at most 4096 tiles are
                                    // reachable from a cell entry.
                                    tile = map.tiles[entry & 0xfff];
                                }
                                // tile[2] holds a sprite handle, which case 8 stores there. A
                                // value of 0 draws nothing on this layer, but the remaining layers
                                // are still visited.
                                if (tile[2] != 0) {
                                    // Tiles longer than five shorts, such as the twelve-short
                                    // tiles built by selector 8, carry extra data. A negative
                                    // tile[8] means bit 0x8000 is set, which selector 7 does when
                                    // its flag register is 0; continue then jumps to the layer
                                    // loop's condition, skipping only this layer.
                                    if (tile.length > 5) {
                                        if (tile[8] < 0) {
                                            continue;
                                        }
                                        // The stored offsets are reduced modulo unit and turned
                                        // into a screen shift: drawX moves by (offsetX - offsetY)
                                        // << 1 and drawY by offsetX + offsetY. With unit 16,
                                        // tile[6] 35 and tile[7] 18, offsetX is 3 and offsetY is
                                        // 2, so drawX grows by 2 and drawY by 5.
                                        int offsetX = tile[6] % map.unit;
                                        int offsetY = tile[7] % map.unit;
                                        drawX += offsetX - offsetY << 1;
                                        drawY += offsetX + offsetY;
                                    }
                                    // The shared static scratch rectangle is set to the clip
                                    // before every tile. Its width decides at the draw step
                                    // whether anything is drawn, so it must be set for each tile.
                                    TileMap.scratchRect.copyFrom(clip);
                                    // Bits 0xc000 select partial drawing of a multi-cell tile,
                                    // limited to a vertical strip of the clip. partX and partY
                                    // stay 0 unless bit 0x8000 is set, so a cell with only bit
                                    // 0x4000 set is handled as the part at offsets 0, 0.
                                    if ((entry & 0xc000) != 0) {
                                        int partX = 0;
                                        int partY = 0;
                                        if ((entry & 0x8000) != 0) {
                                            partX = entry & 0xf;
                                            partY = entry >> 4 & 0xf;
                                        }
                                        int from = 0;
                                        int to = 0;
                                        // tile[1] holds the part limits: its low byte is compared
                                        // with partY and its high byte with partX. When both
                                        // match, the span is the full tile width, widened to left
                                        // when partX is 0 and to right when partY is 0; when only
                                        // partY matches it is the left half; when only partX
                                        // matches the right half; otherwise from and to stay 0 and
                                        // nothing is drawn.
                                        if (partY == (tile[1] & 0xff)) {
                                            if (partX == tile[1] >> 8) {
                                                from = partX == 0 ? left : x;
                                                to = partY == 0 ? right : x + map.tileWidth;
                                            } else if (partX == 0) {
                                                from = left;
                                                to = x + map.halfWidth;
                                            } else {
                                                from = x;
                                                to = x + map.halfWidth;
                                            }
                                        } else if (partX == tile[1] >> 8) {
                                            if (partY == 0) {
                                                from = x + map.halfWidth;
                                                to = right;
                                            } else {
                                                from = x + map.halfWidth;
                                                to = x + map.tileWidth;
                                            }
                                        }
                                        // The span is clamped to the clip so the strip never
                                        // reaches past it; from 20 and to 90 with clip x 32 and
                                        // width 48 become 32 and 80.
                                        if (from < clip.x) {
                                            from = clip.x;
                                        }
                                        if (to > clip.x + clip.width) {
                                            to = clip.x + clip.width;
                                        }
                                        // A non-empty strip becomes a full-height clip for this
                                        // tile alone, and the draw position is moved by the part
                                        // offsets: partX 1 and partY 0 with halfWidth 16 and
                                        // halfHeight 8 shift drawX by -16 and drawY by -8. An
                                        // empty strip zeroes scratchRect.width so the draw below
                                        // is skipped.
                                        if (to > from) {
                                            TileMap.scratchRect.setBounds(from, top, to - from, clip.height);
                                            canvas.setClip(TileMap.scratchRect);
                                            clipped = true;
                                            drawX += (partY - partX) * map.halfWidth;
                                            drawY -= (partY + partX) * map.halfHeight;
                                        } else {
                                            TileMap.scratchRect.width = 0;
                                        }
                                    }
                                    if (TileMap.scratchRect.width > 0) {
                                        TileMap.drawTile(tile, drawX, drawY, canvas, TileMap.scratchRect);
                                        // Only a strip clip is undone, restoring the map clip
                                        // before the next layer or cell; tiles drawn without a
                                        // strip never changed the canvas clip.
                                        if (clipped) {
                                            canvas.setClip(clip);
                                        }
                                    }
                                }
                            } while ((cell[layer] & 0x1000) != 0);
                        } else if (tiledBackground) {
                            // Cells outside the map get the background tile only when flag bit 1
                            // is set, and that tile is drawn with the unchanged clip rather than
                            // scratchRect.
                            TileMap.drawTile(map.tiles[map.background], x, y, canvas, clip);
                        }
                        // x advances one whole tileWidth per cell; because this is a do-while, at
                        // least one cell is visited per screen row even if x already reaches
                        // right.
                        x += map.tileWidth;
                        cellCol++;
                        cellRow--;
                    } while (x < right);
                    y += map.halfHeight;
                    // Each screen row is half a cell lower, and the row start alternates: when
                    // startX lies right of left it steps half a cell left with row plus one,
                    // otherwise half a cell right with column plus one. In the first example 32 >
                    // 40 is false, so the second row starts at startX 48 with col 3 and row 0.
                    if (startX > left) {
                        startX -= map.halfWidth;
                        row++;
                    } else {
                        startX += map.halfWidth;
                        col++;
                    }
                } while (y < bottom);
                break OUTER;
            }
            case 2: {
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                final TileMap map = (TileMap) obj;
                // Returns the largest low byte of tile[0] across the cell's layers, starting from
                // 0, so a cell whose tiles all have low byte 0 gives 0. The column operand comes
                // before the row operand, but map.cells is indexed row first.
                int col = vm.registers[srcReg1];
                int row = vm.registers[srcReg2];
                short[] cell = map.cells[row][col];
                int layer = -1;
                int highest = 0;
                do {
                    layer++;
                    short entry = cell[layer];
                    if ((entry & 0x8000) != 0) {
                        // A referencing entry is replaced by the owner's entry on the same layer,
                        // as in the drawing code, while the loop condition still tests this cell's
                        // own entry for bit 0x1000.
                        entry = map.cells[row - (entry >> 4 & 0xf)][col - (entry & 0xf)][layer];
                    }
                    // Selector 8 stores its second operand in this low byte, so the result is the
                    // highest of those values among the layers; layers holding 3 and 7 give 7.
                    int value = map.tiles[entry & 0xfff][0] & 0xff;
                    if (highest < value) {
                        highest = value;
                    }
                } while ((cell[layer] & 0x1000) != 0);
                vm.registers[destReg] = highest;
                break OUTER;
            }
            case 8:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                srcReg5 = vm.code[++codePos] & 0xFF;
                srcReg6 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                // Builds a twelve-short tile around the SpriteSet given by the first operand,
                // stores it in the first free slot of map.tiles, places it on the map at the fifth
                // and sixth operands, and returns the slot index in the destination register.
                final SpriteSet sprites = SpriteSet.get(vm.registers[srcReg1]);
                sprites.init(0, (byte) 0);
                final short[] tile = new short[12];
                // Starting at 256 sets bit 8, the flag selector 11 checks before treating a tile
                // as animated; the low byte later receives the second operand masked to 0 to 255.
                tile[0] = 256;
                tile[2] = sprites.handle;
                // tile[3] and tile[4] combine the third and fourth operands with the sprite
                // offsets: with halfWidth 16, operands 2 and 1, and sprite offsets 4 and 3,
                // tile[3] is 16 + 2 - 1 - 4 = 13 and tile[4] is (3 >> 1) - 3 = -2.
                tile[3] = (short) (((TileMap) obj).halfWidth + vm.registers[srcReg3]
                        - vm.registers[srcReg4] - sprites.offsetX);
                tile[4] = (short) ((vm.registers[srcReg3] + vm.registers[srcReg4] >> 1)
                        - sprites.offsetY);
                tile[0] |= vm.registers[srcReg2] & 0xFF;
                // tile[5] packs the third operand into the high byte and the fourth into the low
                // byte, so 2 and 1 give 0x0201, which is 513. tile[6] and tile[7] keep the raw
                // placement coordinates that the draw loop reduces modulo unit.
                tile[5] = (short) (vm.registers[srcReg3] << 8 | vm.registers[srcReg4] & 0xFF);
                tile[6] = (short) vm.registers[srcReg5];
                tile[7] = (short) vm.registers[srcReg6];
                // The search starts at nextTile and takes the first null slot, the same null that
                // selector 5 writes when it frees a tile. When no slot is free the array grows by
                // four, so length 10 becomes 14 and the tile goes into slot 10.
                int slot = ((TileMap) obj).nextTile;
                while (slot < ((TileMap) obj).tiles.length && ((TileMap) obj).tiles[slot] != null) {
                    slot++;
                }
                if (slot == ((TileMap) obj).tiles.length) {
                    short[][] grown = new short[slot + 4][];
                    System.arraycopy(((TileMap) obj).tiles, 0, grown, 0, slot);
                    ((TileMap) obj).tiles = grown;
                }
                ((TileMap) obj).tiles[slot] = tile;
                ((TileMap) obj).placeTile(slot, vm.registers[srcReg5], vm.registers[srcReg6]);
                vm.registers[destReg] = slot;
                break OUTER;
            case 9:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                ((TileMap) obj).placeTile(vm.registers[srcReg1], vm.registers[srcReg2],
                        vm.registers[srcReg3]);
                break OUTER;
            case 10:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                srcReg3 = vm.code[++codePos] & 0xFF;
                srcReg4 = vm.code[++codePos] & 0xFF;
                final TileMap tm = (TileMap) obj;
                // Sets the animation data of the tile at the first operand: the low 15 bits of
                // tile[8] take the second operand while bit 0x8000, the flag selector 7 controls,
                // is kept. tile[9] takes the third operand, and tile[10] and tile[11] hold the
                // high and low halves of the fourth, rejoined by selector 11; 0x12345 gives 1 and
                // 0x2345. The tile must have at least twelve shorts, as selector 8 tiles do.
                tm.tiles[vm.registers[srcReg1]][8] = (short) ((tm.tiles[vm.registers[srcReg1]][8] & 0x8000)
                        | (vm.registers[srcReg2] & 0x7FFF));
                tm.tiles[vm.registers[srcReg1]][9] = (short) vm.registers[srcReg3];
                tm.tiles[vm.registers[srcReg1]][10] = (short) (vm.registers[srcReg4] >> 16);
                tm.tiles[vm.registers[srcReg1]][11] = (short) vm.registers[srcReg4];
                break OUTER;
            case 3:
                // Unlike selector 5 this leaves the tile in its slot, so selector 8's free-slot
                // search will not reuse it.
                srcReg1 = vm.code[++codePos] & 0xFF;
                ((TileMap) obj).removeTile(vm.registers[srcReg1]);
                break OUTER;
            case 4:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                final TileMap tm2 = (TileMap) obj;
                // Selector 4 shifts the map origin by the given deltas, whereas selector 6 below
                // replaces it outright.
                tm2.baseX += vm.registers[srcReg1];
                tm2.baseY += vm.registers[srcReg2];
                break OUTER;
            case 5:
                srcReg1 = vm.code[++codePos] & 0xFF;
                final TileMap tm1 = (TileMap) obj;
                tm1.removeTile(vm.registers[srcReg1]);
                // Nulling the slot after removeTile makes it a candidate for selector 8's
                // free-slot search, provided it lies at or after nextTile.
                tm1.tiles[vm.registers[srcReg1]] = null;
                break OUTER;
            case 6:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                final TileMap tm3 = (TileMap) obj;
                tm3.baseX = vm.registers[srcReg1];
                tm3.baseY = vm.registers[srcReg2];
                break OUTER;
            case 7:
                srcReg1 = vm.code[++codePos] & 0xFF;
                srcReg2 = vm.code[++codePos] & 0xFF;
                final TileMap tm4 = (TileMap) obj;
                // A nonzero flag clears bit 0x8000 of tile[8] and zero sets it; the draw loop
                // skips any tile whose tile[8] is negative, that is, has this bit set.
                if (vm.registers[srcReg2] != 0) {
                    tm4.tiles[vm.registers[srcReg1]][8] &= 0x7FFF;
                } else {
                    tm4.tiles[vm.registers[srcReg1]][8] |= 0x8000;
                }
                break OUTER;
            case 11: {
                srcReg1 = vm.code[++codePos] & 0xFF;
                destReg = vm.code[++codePos] & 0xFF;
                final TileMap map = (TileMap) obj;
                // Scans every layer of every cell and stores 1 if the current frame of any
                // animated tile at the given time is set in its SpriteSet, else 0. Referencing
                // entries are not checked, so each multi-cell tile is examined once through its
                // owning cell.
                int time = vm.registers[srcReg1];
                boolean anyValid = false;
                for (int row = 0; row < map.rows; row++) {
                    for (int col = 0; col < map.cols; col++) {
                        int layer = -1;
                        short[] cell = map.cells[row][col];
                        do {
                            layer++;
                            short entry = cell[layer];
                            boolean valid = false;
                            if ((entry & 0x8000) == 0) {
                                short[] animTile = map.tiles[entry & 0xFFF];
                                // Only tiles with bit 8 of tile[0] set are examined, and selector
                                // 8 always sets it. Tiles of five shorts or fewer use offset 0,
                                // speed 100 and phase 0.
                                if (((animTile[0] >> 8) & 0x01) != 0) {
                                    int offset = 0;
                                    int speed = 100;
                                    int phase = 0;
                                    if (animTile.length > 5) {
                                        offset = animTile[8] & 0x7FFF;
                                        speed = animTile[9];
                                        phase = (animTile[10] << 16) | (animTile[11] & 0xFFFF);
                                    }
                                    // tile[2] holds the SpriteSet handle stored by selector 8,
                                    // looked up through vm.refs.
                                    final SpriteSet spr = (SpriteSet) vm.refs[animTile[2]];
                                    int len = spr.getEnd(offset) - spr.getStart(offset);
                                    // frame counts time since phase; above len it is folded into
                                    // the range len to 2 × len - 1, so time 33, phase 0 and len 10
                                    // give 3 + 10 = 13.
                                    int frame = time - phase;
                                    if (frame > len) {
                                        frame = frame % len + len;
                                    }
                                    if (speed != 100) {
                                        // Speed is a percentage: 100 leaves frame alone, and 50
                                        // halves it with integer division, so 13 becomes 6.
                                        frame = frame * speed / 100;
                                    }
                                    // After scaling, a frame of len or more wraps around in mode 2
                                    // and clamps to len - 1 in any other mode. For example, speed
                                    // 200 turns 13 into 26; mode 2 then gives 6, and others give 9.
                                    if (frame >= len) {
                                        if (spr.getMode(offset) == 2) {
                                            frame %= len;
                                        } else {
                                            frame = len - 1;
                                        }
                                    }
                                    // The chosen frame is looked up relative to the start of the
                                    // sprite sequence for this offset, so frame 0 is
                                    // getStart(offset) itself.
                                    valid = spr.isFrameSet(spr.getStart(offset) + frame);
                                }
                            }
                            if (valid) {
                                anyValid = true;
                            }
                        } while ((cell[layer] & 0x1000) != 0);
                    }
                }
                // Every cell is visited even after a match, and the result is a flag rather than a
                // count.
                vm.registers[destReg] = anyValid ? 1 : 0;
            }
            }
            break;
        case 12:
            switch (method) {
            // None of the item selectors read operands or write registers; selectors 5 and 8 are
            // not handled and do nothing.
            case 1:
                ((ItemValue) obj).open();
                break OUTER;
            case 2:
                ((ItemValue) obj).close();
                break OUTER;
            case 3:
                ((ItemValue) obj).activate();
                break OUTER;
            case 4:
                ((ItemValue) obj).deactivate();
                break OUTER;
            case 6:
                ((ItemValue) obj).show();
                break OUTER;
            case 7:
                ((ItemValue) obj).hide();
                break OUTER;
            case 9:
                ((ItemValue) obj).enable();
                break OUTER;
            case 10:
                ((ItemValue) obj).disable();
                break OUTER;
            case 11:
                ((ItemValue) obj).refresh();
            }
        }
        vm.pc = codePos;
    }

    /**
     * Marks a heap object and its cached box as released and lets the
     * object free its resources. Already released objects are skipped.
     * 
     * @param obj  the system object to release, may be {@code null}
     */
    public static void releaseHandle(Value obj) {
        // A null argument and an entry already in state -1 both return at once, so repeated calls
        // for the same object reach obj.release only on the first call.
        if (obj == null || vm.heap.refEntries[obj.handle].state == -1) {
            return;
        }
        // The state is set before obj.release runs, so a call back into releaseHandle for the same
        // object from within release returns immediately.
        vm.heap.refEntries[obj.handle].state = -1;
        // The cached box is marked as well, but release is called only on obj.
        if (vm.heap.refEntries[obj.handle].cached != null) {
            vm.heap.refEntries[((Value) vm.heap.refEntries[obj.handle].cached).handle].state = -1;
        }
        obj.release();
    }

    /**
     * Checks whether a type tag matches a type specifier, with
     * specifier {@code 0} matching all tags.
     * 
     * @param tag the heap object's type tag
     * @param spec the type specifier to match against
     * @return {@code true} if the tag matches the specifier
     */
    public static boolean matchesTag(byte tag, byte spec) {
        // matchesTag(5, 0) and matchesTag(5, 5) are true, while matchesTag(5, 7) is false.
        return (tag == spec || spec == 0);
    }
}
