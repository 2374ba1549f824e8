package com.zalnovio.app;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static helpers shared by the whole app, grouped by topic.
 */
public final class Utils {

    private static Context sContext;

    private Utils() {
    }

    /**
     * Keeps the application context for the helpers that need resources.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static final class Log {
        private Log() {
        }

        public static void v(String tag, String msg) {
            android.util.Log.v(tag, String.valueOf(msg));
        }

        public static void i(String tag, String msg) {
            android.util.Log.i(tag, String.valueOf(msg));
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(tag, String.valueOf(msg));
        }

        public static void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, String.valueOf(msg), tr);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, String.valueOf(msg));
        }

        public static void e(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, String.valueOf(msg), tr);
        }
    }

    public static final class Strings {
        private Strings() {
        }

        /**
         * True for null, "" and text made only of white space.
         */
        public static boolean isBlankString(String s) {
            return s == null || s.trim().length() == 0;
        }
    }

    public static final class DateTime {
        private DateTime() {
        }

        /**
         * Milliseconds since the epoch of a date written in the given SimpleDateFormat pattern;
         * 0 when the text does not fit the pattern.
         */
        public static long dateToLong(String format, String text) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }

        /** Seconds per unit, largest first, with the dictionary keys of one and of many units. */
        private static final Object[][] TIME_AGO_UNITS = {
                {365L * 24 * 3600, "TimeAgoYear", "TimeAgoYears"},
                {30L * 24 * 3600, "TimeAgoMonth", "TimeAgoMonths"},
                {24L * 3600, "TimeAgoDay", "TimeAgoDays"},
                {3600L, "TimeAgoHour", "TimeAgoHours"},
                {60L, "TimeAgoMinute", "TimeAgoMinutes"}};

        /**
         * How long ago the date was, in the largest whole unit, e.g. "5 minutes ago"; under a
         * minute (or in the future) "just now". The words come from the translation dictionary,
         * where translation (may be null) overrides it.
         */
        public static String toTimeAgo(Date date, JSONObject translation) {
            long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
            for (Object[] unit : TIME_AGO_UNITS) {
                long count = seconds / (Long) unit[0];
                if (count > 0) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("count", String.valueOf(count));
                    return LocalizationManager.getInstance().getTranslatedString(
                            "{$" + unit[count == 1 ? 1 : 2] + "}", translation, params);
                }
            }
            return LocalizationManager.getInstance().getTranslatedString("{$TimeAgoJustNow}", translation, null);
        }
    }

    public static final class UI {
        private UI() {
        }

        /**
         * Puts the screen's width and height in pixels into size, read from the given metrics, or
         * from the context's own when metrics is null.
         */
        public static void getScreenDimensions(Context context, Point size, DisplayMetrics metrics) {
            if (metrics == null) {
                metrics = context.getResources().getDisplayMetrics();
            }
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
    }
}
