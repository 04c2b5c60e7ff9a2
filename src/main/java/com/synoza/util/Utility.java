package com.synoza.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {
    private static final String FORMAT = "yyyyMMddHHmmss";

    public static String DateToString(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /** The date of a yyyyMMddHHmmss text; now when it can't be read. */
    public static Date StringToDate(String text) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date();
        }
    }
}
