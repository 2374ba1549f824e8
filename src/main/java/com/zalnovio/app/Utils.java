package com.zalnovio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.androidquery.AQuery;
import com.zalnovio.app.data.SocialInfo;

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
        // Only the application context is kept, so this static field never holds an activity.
        sContext = context.getApplicationContext();
    }

    public static final class Log {
        private Log() {
        }

        public static void v(String tag, String msg) {
            // String.valueOf writes a null message as "null" instead of passing null to the
            // platform log.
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
                // Locale.US makes month and day names parse the same on every device language.
                // Text that does not fit gives 0, which callers cannot tell from the epoch itself.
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
            // A date in the future gives negative seconds, so no unit count is above zero and the
            // result is "just now".
            long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
            for (Object[] unit : TIME_AGO_UNITS) {
                // Units are tried largest first, so the first nonzero count wins. For example,
                // 7200 seconds gives 0 years, months and days, then 2 hours with the plural key. A
                // month counts as 30 days and a year as 365.
                long count = seconds / (Long) unit[0];
                if (count > 0) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("count", String.valueOf(count));
                    // A count of exactly 1 picks the singular key and any other count the plural
                    // one.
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
                // Callers may pass their own metrics, for example of another display. Otherwise
                // the context's resources decide.
                metrics = context.getResources().getDisplayMetrics();
            }
            size.set(metrics.widthPixels, metrics.heightPixels);
        }

        /** Device pixels for a length in density-independent pixels, rounded. */
        public static int convertDpToPx(float dp) {
            // Needs Utils.init first, or sContext is null. For example, 16 dp at density 1.5 gives
            // 24 px.
            return Math.round(dp * sContext.getResources().getDisplayMetrics().density);
        }

        /**
         * A whole HTML page around a fragment of HTML, written in the app's direction; the colours
         * are CSS values, the page defaults (black text on a clear background) when null.
         */
        public static String wrapHTMLWithStyle(Resources res, String html, boolean isRtl, String textColor, String backgroundColor) {
            String dir = isRtl ? "rtl" : "ltr";
            // The fragment goes in as given and a null one gives an empty body. Without colours
            // the text is #000000 on a transparent background.
            return "<html dir=\"" + dir + "\"><head><meta name=\"viewport\" content=\"width=device-width\"/><style>body{margin:0;direction:" + dir
                    + ";text-align:" + (isRtl ? "right" : "left") + ";color:" + (textColor == null ? "#000000" : textColor)
                    + ";background:" + (backgroundColor == null ? "transparent" : backgroundColor) + ";}</style></head><body>"
                    + (html == null ? "" : html) + "</body></html>";
        }

        /**
         * Wires the share button of a view (R.id.share_button_container, labelled in
         * R.id.share_button_text) to the share chooser; hidden when there is nothing to share.
         */
        public static void addShareButton(final SocialInfo info, AQuery query, final Activity activity, final JSONObject translation) {
            // openShareIntent takes a FragmentActivity, so any other activity, like missing info,
            // hides the button instead.
            if (info == null || !(activity instanceof FragmentActivity)) {
                query.id(R.id.share_button_container).gone();
                return;
            }
            query.id(R.id.share_button_text).text(LocalizationManager.getInstance().getTranslatedString("ButtonShare", translation, null));
            query.id(R.id.share_button_container).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShareIntent(info, null, (FragmentActivity) activity, translation);
                }
            });
        }

        /**
         * Shares the info's texts and link as plain text: through the app of the given package, or
         * through the chooser (titled by the info's dialog title) when the package is null.
         */
        public static void openShareIntent(SocialInfo info, String packageName, FragmentActivity activity, JSONObject translation) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, info.getEmailSubject());
            // When there is no email body, the title is the shared text.
            String body = info.getEmailBody() == null ? info.getTitle() : info.getEmailBody();
            String url = info.getUrl();
            // Body and link are joined by one space. A blank link sends the body alone, a null
            // body sends the link alone, and with both missing the text is null.
            send.putExtra(Intent.EXTRA_TEXT, Strings.isBlankString(url) ? body : (body == null ? url : body + " " + url));
            // A given package skips the chooser. Starting then fails when no activity of that
            // package handles plain-text sharing.
            if (packageName != null) {
                send.setPackage(packageName);
                activity.startActivity(send);
            } else {
                activity.startActivity(Intent.createChooser(send, info.getDialogTitle(translation)));
            }
        }
    }

    public static final class Navigation {
        private Navigation() {
        }

        /**
         * Opens a web address in the app's own browser (with its back, forward and reload bar
         * when asked); other addresses (mailto:, tel:) go to the app the system picks.
         */
        public static void openInternalBrowser(Context context, String url, boolean showNavigationBar) {
            Intent intent;
            // Only http and https, in any letter case, open in the internal browser. Every other
            // scheme goes to ACTION_VIEW.
            if (url != null && url.matches("(?i)^https?://.*")) {
                intent = new Intent(context, InternalBrowserAct.class);
                intent.putExtra(InternalBrowserAct.EXTRA_URL, url);
                intent.putExtra(InternalBrowserAct.EXTRA_NAVIGATION_BAR, showNavigationBar);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // Starting an activity from a context that is not an activity requires a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        /**
         * Shows the pictures full screen, starting at index, each with its title and description.
         * Thumbnails, dates, links and the translation are not shown by this gallery.
         */
        public static void showGallery(Activity activity, int index, String[] images, String[] thumbnails, String[] titles,
                String[] descriptions, String[] dates, String[] links, JSONObject translation) {
            Intent intent = new Intent(activity, PhotoGalleryAct.class);
            intent.putExtra(PhotoGalleryAct.EXTRA_INDEX, index);
            // The index is not checked here; PhotoGalleryAct clamps it to the pictures.
            intent.putExtra(PhotoGalleryAct.EXTRA_IMAGES, images);
            intent.putExtra(PhotoGalleryAct.EXTRA_TITLES, titles);
            intent.putExtra(PhotoGalleryAct.EXTRA_DESCRIPTIONS, descriptions);
            activity.startActivity(intent);
        }
    }
}
