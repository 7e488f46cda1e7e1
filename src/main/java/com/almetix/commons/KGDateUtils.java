/*
 * Converts between Date and two text layouts, "yyyy-MM-dd HH:mm:ss" and "yyyyMMddHHmmss", in the
 * default time zone; only format2GMTTime uses GMT. getDate, dealHour and toTimeStamp all parse
 * first and then format again, so bad input fails with IllegalArgumentException before any output
 * is built.
 */
package com.almetix.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具
 */
public class KGDateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME_STAMP = "yyyyMMddHHmmss";

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call, so no formatter state is shared between
        // calls or threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** 按格林尼治时间格式化 */
    public static String format2GMTTime(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String dateTime(Date date) {
        return format(date, DATE_TIME);
    }

    /** yyyy-MM-dd */
    public static String date(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** yyyyMMddHHmmss 转为 yyyy-MM-dd HH:mm:ss */
    public static String getDate(String timeStamp) {
        return dateTime(parse(timeStamp, TIME_STAMP));
    }

    /**
     * yyyy-MM-dd HH:mm:ss 加（add）或减（sub）若干小时
     */
    public static String dealHour(String dateTime, String type, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(dateTime, DATE_TIME));
        // Only "sub" subtracts; any other type, null included, adds. For example dealHour(t,
        // "sub", 3) gives t three hours earlier, and Calendar.add rolls the day when midnight is
        // crossed.
        calendar.add(Calendar.HOUR_OF_DAY, "sub".equals(type) ? -hours : hours);
        return dateTime(calendar.getTime());
    }

    /** yyyy-MM-dd HH:mm:ss 转为 yyyyMMddHHmmss */
    public static String toTimeStamp(String dateTime) {
        return format(parse(dateTime, DATE_TIME), TIME_STAMP);
    }

    private static Date parse(String text, String pattern) {
        try {
            // DateFormat.parse(String) starts at the beginning and need not consume the whole
            // text, so trailing characters are ignored.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The checked ParseException is wrapped as unchecked, so callers need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }
}
