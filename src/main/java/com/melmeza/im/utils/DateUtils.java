/*
 * Parses a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone into epoch milliseconds,
 * and returns 0 when parsing fails.
 */
package com.melmeza.im.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtils {

    public static long parseTime(String time) {
        long result = 0;
        try {
            result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

}
