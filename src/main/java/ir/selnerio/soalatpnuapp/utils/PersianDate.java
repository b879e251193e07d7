package ir.selnerio.soalatpnuapp.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A point in time (epoch milliseconds) read as a day of the Persian (Solar Hijri, Jalali)
 * calendar in the device time zone. The week starts on Saturday. The conversion is the
 * arithmetic 33-year-cycle one with the table of cycle breaks (valid for Jalali years -61 to
 * 3177), through the Julian day number of the Gregorian date.
 */
public class PersianDate {

    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    private static final String[] DAY_NAMES = {"شنبه", "یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه",
            "پنجشنبه", "جمعه"};
    /**
     * Jalali years where the leap-year pattern shifts. The first and last entries bound the
     * accepted years, -61 to 3177.
     */
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635,
            2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    private final Calendar calendar = new GregorianCalendar();
    private int year;
    private int month;
    private int day;

    public PersianDate(long time) {
        calendar.setTimeInMillis(time);
        update();
    }

    public long getTime() {
        return calendar.getTimeInMillis();
    }

    /** Moves this date by the given number of calendar days (negative goes back). */
    public void addDays(int days) {
        calendar.add(Calendar.DAY_OF_MONTH, days);
        update();
    }

    /** Days since the start of the week: Saturday 0, Sunday 1, ... Friday 6. */
    public int getDayOfWeek() {
        // DAY_OF_WEEK is Sunday 1 ... Saturday 7, so % 7 gives Saturday 0 and Friday 6.
        return calendar.get(Calendar.DAY_OF_WEEK) % 7;
    }

    public int getYear() {
        return year;
    }

    /** 1 (Farvardin) to 12 (Esfand). */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public String getDayName() {
        return DAY_NAMES[getDayOfWeek()];
    }

    public String getMonthName() {
        return MONTH_NAMES[month - 1];
    }

    private void update() {
        // Calendar.MONTH is 0-based.
        int jdn = gregorianToJdn(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        int[] j = jdnToJalali(jdn);
        year = j[0];
        month = j[1];
        day = j[2];
    }

    /** Returns {leap, gregorianYear, march}: leap is 0 in a leap year; 1 Farvardin is March "march". */
    static int[] jalaliCalendar(int jy) {
        // A Jalali year begins in March of jy + 621; e.g. 1403 begins in 2024.
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        // Out-of-range years throw, and so do dates whose year falls outside.
        if (jy < jp || jy >= BREAKS[BREAKS.length - 1]) {
            throw new IllegalArgumentException("Jalali year out of range: " + jy);
        }
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm) break;
            leapJ += jump / 33 * 8 + (jump % 33) / 4;
            jp = jm;
        }
        int n = jy - jp;
        leapJ += n / 33 * 8 + ((n % 33) + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4) leapJ += 1;
        int leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150;
        // The March day of 1 Farvardin; e.g. for 1403 this is 20 (20 March 2024).
        int march = 20 + leapJ - leapG;
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33;
        // 0 marks a leap year; 1 means the year before was one.
        int leap = (((n + 1) % 33) - 1) % 4;
        if (leap == -1) leap = 4;
        return new int[]{leap, gy, march};
    }

    static int jalaliToJdn(int jy, int jm, int jd) {
        int[] r = jalaliCalendar(jy);
        // The first six months have 31 days and the rest 30; jm / 7 * (jm - 7) takes off one day
        // per month after Mehr. E.g. jm = 8 gives 7 * 31 - 1 = 216 days to 1 Aban.
        return gregorianToJdn(r[1], 3, r[2]) + (jm - 1) * 31 - jm / 7 * (jm - 7) + jd - 1;
    }

    static int[] jdnToJalali(int jdn) {
        int gy = jdnToGregorian(jdn)[0];
        int jy = gy - 621;
        int[] r = jalaliCalendar(jy);
        // k counts days from 1 Farvardin of jy; 0 to 185 fall in the six 31-day months.
        int k = jdn - gregorianToJdn(gy, 3, r[2]);
        if (k >= 0) {
            if (k <= 185) {
                return new int[]{jy, 1 + k / 31, k % 31 + 1};
            }
            k -= 186;
        } else {
            // Before 1 Farvardin the date is in the previous year's last six months. A leap value
            // of 1 means that year was a leap year, with one day more.
            jy -= 1;
            k += 179;
            if (r[0] == 1) k += 1;
        }
        return new int[]{jy, 7 + k / 30, k % 30 + 1};
    }

    static int gregorianToJdn(int gy, int gm, int gd) {
        // (gm - 8) / 6 is -1 for January and February, so they count as months of the year before;
        // the 100100-year offset keeps the divisions on positive numbers.
        int d = (gy + (gm - 8) / 6 + 100100) * 1461 / 4 + (153 * ((gm + 9) % 12) + 2) / 5 + gd - 34840408;
        return d - (gy + 100100 + (gm - 8) / 6) / 100 * 3 / 4 + 752;
    }

    static int[] jdnToGregorian(int jdn) {
        int j = 4 * jdn + 139361631;
        j = j + (4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        int i = (j % 1461) / 4 * 5 + 308;
        int gd = (i % 153) / 5 + 1;
        int gm = (i / 153) % 12 + 1;
        int gy = j / 1461 - 100100 + (8 - gm) / 6;
        return new int[]{gy, gm, gd};
    }
}
