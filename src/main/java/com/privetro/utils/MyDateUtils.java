/*
 * Formats dates as text and parses the two text forms used for time settings.
 */
package com.privetro.utils;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期格式化与解析
 */
public class MyDateUtils {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String formatNumberTime(Date date) {
        // The result is 14 digits, from year to second, with no separators.
        return DateFormatUtils.format(date, "yyyyMMddHHmmss");
    }

    public static String formatDate(Date date) {
        return DateFormatUtils.format(date, DATE_TIME_PATTERN);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; any other text is an IllegalArgumentException.
     */
    public static Date parseDate(String dateStr) {
        try {
            // Patterns are tried in order and parsing is strict, so out-of-range fields such as
            // month 13 are rejected rather than rolled over.
            return DateUtils.parseDateStrictly(dateStr, DATE_TIME_PATTERN, DATE_PATTERN);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误：" + dateStr, e);
        }
    }
}
