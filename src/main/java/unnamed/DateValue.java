/*
 * Holds a Calendar in the default time zone and locale; the part-wise constructors clear it first,
 * leaving milliseconds zero.
 */
package unnamed;

import java.util.Calendar;

/** A date and time (tag 13). Months are given 1 to 12. */
public final class DateValue extends Value {
    public Calendar calendar = Calendar.getInstance();

    public DateValue() {
        super(13);
    }

    public DateValue(int year, int month, int day) {
        this(year, month, day, 0, 0, 0);
    }

    public DateValue(int year, int month, int day, int hour, int minute, int second) {
        this();
        this.calendar.clear();
        // Calendar months start at 0, so month 12 is stored as 11.
        this.calendar.set(year, month - 1, day, hour, minute, second);
    }
}
