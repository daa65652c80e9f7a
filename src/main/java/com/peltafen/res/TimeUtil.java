package com.peltafen.res;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    public static SimpleDateFormat simpleDateFormatAll = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public static SimpleDateFormat simpleDateFormatYMDHM = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    public static SimpleDateFormat simpleDateFormatHMCN = new SimpleDateFormat("HH时mm分", Locale.CHINA);
    public static SimpleDateFormat sdfYMD1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static SimpleDateFormat sdfymdhm = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
    public static SimpleDateFormat sdfymdhm1 = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA);
    public static SimpleDateFormat sdfmdhm = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    /** Rewrites a time from one pattern to another; "" for null or empty text. */
    public static String strToStr(String time, SimpleDateFormat from, SimpleDateFormat to) throws ParseException {
        if (time == null || time.isEmpty()) return "";
        return to.format(from.parse(time));
    }

    /** The time in the pattern, or null when it does not match. */
    public static Date strToDate(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(time);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** True when the date and now read the same in the pattern ("yyyy-MM-dd": the same day). */
    public static boolean isEquals(Date date, String pattern) {
        return getTime(date, pattern).equals(getTime(new Date(), pattern));
    }

    /** True when both "yyyy-MM-dd HH:mm:ss" times fall on the same day. */
    public static boolean isSameDay(String time1, String time2) {
        Date d1 = strToDate(time1, "yyyy-MM-dd HH:mm:ss");
        Date d2 = strToDate(time2, "yyyy-MM-dd HH:mm:ss");
        return d1 != null && d2 != null && sdfYMD1.format(d1).equals(sdfYMD1.format(d2));
    }

    public static String getNowTime() {
        return simpleDateFormatAll.format(new Date());
    }

    public static String getNowTimeYMD() {
        return sdfYMD1.format(new Date());
    }

    public static String getNowTimeYMDHM() {
        return simpleDateFormatYMDHM.format(new Date());
    }

    public static String getNowTimeYMDHM1() {
        return sdfymdhm1.format(new Date());
    }

    /** The seconds of the current minute, two digits. */
    public static String getNowSecond() {
        return new SimpleDateFormat("ss", Locale.CHINA).format(new Date());
    }

    public static String getStartToday() {
        return getNowTimeYMD() + " 00:00:00";
    }

    public static String getLastToday() {
        return getNowTimeYMD() + " 23:59:59";
    }

    /** Today moved by days (negative for the past), as "yyyy-MM-dd". */
    public static String getFewDay(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return sdfYMD1.format(calendar.getTime());
    }

    /** The day three years ago, as "yyyy-MM-dd". */
    public static String getThreeYearDay() {
        return getThreeYearDay(-3);
    }

    /** Today moved by years (negative for the past), as "yyyy-MM-dd". */
    public static String getThreeYearDay(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, years);
        return sdfYMD1.format(calendar.getTime());
    }

    /** The whole number in the text, or 0 when it is not one. */
    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
