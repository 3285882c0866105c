/*
 * Holds text as a char array, registered in the heap under tag 8. Every constructor ends in the
 * char[] one, which copies the array it is given. Most operations convert to a String, do the work
 * there and wrap the result in a new TextValue. append is the exception: it replaces this value's
 * own array, so anything holding this handle sees the longer text.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/** Text (tag 8). append changes this value; the other methods give new ones. */
public final class TextValue extends Value {
    public char[] chars;

    public TextValue(char[] chars) {
        super(8);
        // The clone means later writes to the caller's array do not reach this value.
        this.chars = chars.clone();
    }

    public TextValue(String text) {
        this(text.toCharArray());
    }

    public TextValue(TextValue other) {
        this(other.chars);
    }

    /** The decimal digits of value; bytes and shorts come here too. */
    public TextValue(int value) {
        this(Integer.toString(value));
    }

    public TextValue(char c) {
        this(new char[] {c});
    }

    public TextValue(boolean value) {
        this(Boolean.toString(value));
    }

    public TextValue(byte[] bytes) {
        // Byte sequences that are not valid UTF-8 decode to replacement characters rather than
        // throwing.
        this(new String(bytes, StandardCharsets.UTF_8));
    }

    public String toString() {
        return new String(this.chars);
    }

    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    public TextValue duplicate() {
        return new TextValue(this);
    }

    public boolean equalsText(TextValue other) {
        // Compares content, not identity, so two separate values holding "ab" are equal.
        return toString().equals(other.toString());
    }

    public char[] getChars() {
        return this.chars.clone();
    }

    public int length() {
        return this.chars.length;
    }

    public TextValue substring(int begin, int end) {
        return new TextValue(toString().substring(begin, end));
    }

    public TextValue tail(int begin) {
        return new TextValue(toString().substring(begin));
    }

    public int compareTo(TextValue other) {
        // Ordering is by UTF-16 char values, so "B" sorts before "a".
        return toString().compareTo(other.toString());
    }

    public void append(TextValue other) {
        // The handle stays the same while the array is swapped for a new one.
        this.chars = (toString() + other).toCharArray();
    }

    public int indexOf(TextValue other, int from) {
        return toString().indexOf(other.toString(), from);
    }

    public int indexOfChar(char c) {
        return toString().indexOf(c);
    }

    public int indexOfCharFrom(char c, int from) {
        return toString().indexOf(c, from);
    }

    /** This text followed by a and b. */
    public TextValue concat(TextValue a, TextValue b) {
        return new TextValue(toString() + a + b);
    }

    public TextValue trim() {
        return new TextValue(toString().trim());
    }

    public TextValue toLowerCase() {
        return new TextValue(toString().toLowerCase());
    }

    public char charAt(int index) {
        // Reads the array directly, so an index outside 0 to length - 1 throws
        // ArrayIndexOutOfBoundsException.
        return this.chars[index];
    }
}
