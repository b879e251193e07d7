/*
 * Checks PersianDate on fixed Gregorian days, both one way and back. Each date is built at noon
 * and rendered as year/month/day plus weekday index and name. One date is then stepped across the
 * 30 Esfand leap day and back 181 days. The static day-number conversions and the first value of
 * jalaliCalendar are checked last.
 */
package ir.selnerio.soalatpnuapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.GregorianCalendar;

/** The Persian calendar rules the exam calendar rests on. */
public class PersianDateTest {

    private static PersianDate at(int y, int m, int d) {
        // Months are 1-based here, hence m - 1 for GregorianCalendar's 0-based months.
        return new PersianDate(new GregorianCalendar(y, m - 1, d, 12, 0).getTimeInMillis());
    }

    private static String ymd(PersianDate p) {
        return p.getYear() + "/" + p.getMonth() + "/" + p.getDay() + " " + p.getDayOfWeek() + " " + p.getDayName();
    }

    @Test
    public void knownDatesBothWaysLeapYearAndWeekFromSaturday() {
        assertEquals("1357/11/22 1 یکشنبه", ymd(at(1979, 2, 11)));
        assertEquals("1402/7/5 4 چهارشنبه", ymd(at(2023, 9, 27)));
        assertEquals("1402/12/29 3 سه\u200cشنبه", ymd(at(2024, 3, 19)));   // 1402 has 29 days in Esfand
        assertEquals("1403/1/1 4 چهارشنبه", ymd(at(2024, 3, 20)));
        assertEquals("1403/1/3 6 جمعه", ymd(at(2024, 3, 22)));
        // Weekday indexes count from Saturday as 0, so Friday 22 March 2024 gives 6 and the next
        // day wraps to 0.
        assertEquals("1403/1/4 0 شنبه", ymd(at(2024, 3, 23)));
        PersianDate leapDay = at(2025, 3, 20);                       // 1403 is a leap year: 30 Esfand
        assertEquals("1403/12/30 5 پنجشنبه", ymd(leapDay));
        assertEquals("اسفند", leapDay.getMonthName());
        leapDay.addDays(1);
        assertEquals("1404/1/1 6 جمعه", ymd(leapDay));
        assertEquals("فروردین", leapDay.getMonthName());
        // The 181 days back from 1404/1/1 go 1 day to 1403/12/30, then 6 × 30 through Esfand back
        // to Mehr, which lands on 31 Shahrivar.
        leapDay.addDays(-181);
        assertEquals("1403/6/31 0 شنبه", ymd(leapDay));

        assertArrayEquals(new int[]{2025, 3, 20}, PersianDate.jdnToGregorian(PersianDate.jalaliToJdn(1403, 12, 30)));
        assertArrayEquals(new int[]{2023, 9, 27}, PersianDate.jdnToGregorian(PersianDate.jalaliToJdn(1402, 7, 5)));
        assertArrayEquals(new int[]{2024, 9, 22}, PersianDate.jdnToGregorian(PersianDate.jalaliToJdn(1403, 7, 1)));
        assertEquals(0, PersianDate.jalaliCalendar(1403)[0]);
        assertEquals(3, PersianDate.jalaliCalendar(1402)[0]);
    }
}
