/*
 * Provides static comparisons of dates and comparable values that accept null, plus a count of
 * whole days between two instants.
 */
package gs.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class CompareUtils {

    /** True when both are null or both name the same instant. */
    public static boolean sameDate(Date a, Date b) {
        // Compares the millisecond values rather than calling equals on the dates.
        return a == null ? b == null : b != null && a.getTime() == b.getTime();
    }

    /** True when both are null or both fall on the same calendar day (default time zone). */
    public static boolean areEqual(Date a, Date b) {
        if (a == null || b == null)
            return a == b;
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Year and day of year together identify the day; 23:59 and 00:01 of the next day differ,
        // while 00:01 and 23:59 of the same day match.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** Whole days elapsed from earlier to later (both epoch milliseconds). */
    public static int daysBetween(long later, long earlier) {
        // Truncates toward zero: 47 hours give 1, and an earlier argument greater than later gives
        // a negative count.
        return (int) TimeUnit.MILLISECONDS.toDays(later - earlier);
    }

    /** Compares with nulls first. */
    public static <T extends Comparable<? super T>> int compare(T a, T b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        return a.compareTo(b);
    }

    private CompareUtils() {
    }
}
