/*
 * Checks that toTimeAgo picks the largest whole unit and its words, measured against the current
 * clock. The translation is read first so the unit strings exist, and one call passes a JSON
 * override for a single string.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void timeAgoTakesTheLargestUnitAndItsWords() throws Exception {
        LocalizationManager.getInstance().readTranslation(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // 59 s is under a minute and reads "just now"; 61 s gives "1 minute ago".
        assertEquals("just now", Utils.DateTime.toTimeAgo(new Date(now - 59000), null));
        assertEquals("1 minute ago", Utils.DateTime.toTimeAgo(new Date(now - 61000), null));
        // The extra second keeps the gap away from the exact unit boundary.
        assertEquals("5 hours ago", Utils.DateTime.toTimeAgo(new Date(now - 5 * 3600000L - 1000), null));
        assertEquals("2 years ago", Utils.DateTime.toTimeAgo(new Date(now - 2 * 365 * 86400000L - 1000), null));
        // 300500 ms is 5 minutes and half a second, so the override's {count} placeholder is
        // filled with 5.
        assertEquals("vor 5 Minuten", Utils.DateTime.toTimeAgo(new Date(now - 300500),
                new JSONObject("{\"TimeAgoMinutes\":\"vor {count} Minuten\"}")));
    }
}
