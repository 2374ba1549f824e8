/*
 * Exercises the localization singleton. It resolves {$Key} placeholders from the loaded
 * translation or from a per-call override, fills in named parameters, formats numbers with the
 * translation's separators, and saves the translation to the cache directory and reads it back.
 * Because the manager is a singleton, state set by overrideTranslation carries across calls within
 * the test.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizationManagerTest {

    @Test
    public void translatesFormatsAndReadsTheSavedCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalizationManager manager = LocalizationManager.getInstance();
        manager.readTranslation(app);

        // With no override, the value comes from the translation read just above.
        assertEquals("Close", manager.getTranslatedString("{$ButtonClose}", null, null));
        // A per-call JSON object takes precedence over the loaded translation for that key.
        assertEquals("Shut", manager.getTranslatedString("{$ButtonClose}", new JSONObject("{\"ButtonClose\":\"Shut\"}"), null));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("offerTitle", "Two for one");
        params.put("appName", "Shop");
        assertEquals("Two for one - found on Shop",
                manager.getTranslatedString("{$HtmlTextCouponsShareDescription}", null, params));
        // A "$" inside a parameter value comes through unchanged in the result.
        params.put("offerTitle", "Save $5");
        assertEquals("Save $5 - found on Shop",
                manager.getTranslatedString("{$HtmlTextCouponsShareDescription}", null, params));
        // An unknown key yields an empty string, while text with no placeholder is returned as it
        // is.
        assertEquals("", manager.getTranslatedString("{$NoSuchKey}", null, null));
        assertEquals("plain text", manager.getTranslatedString("plain text", null, null));
        // With the default separators, 1234567.5 prints with comma grouping and a dot decimal.
        assertEquals("1,234,567.5", manager.formatNumber(1234567.5f));

        // Swaps the separators: the decimal becomes "," and the grouping becomes ".".
        manager.overrideTranslation(new JSONObject("{\"ButtonClose\":\"Saved\",\"_decimalSymbol\":\",\",\"_digitGroupingSymbol\":\".\"}"));
        File cached = new File(app.getCacheDir(), "_translation.txt");
        manager.saveTranslation(app);
        // The file may be written after saveTranslation returns, so the test polls up to 100 times
        // at 50 ms each, idling the main looper, for about 5 s in all.
        for (int i = 0; i < 100 && cached.length() == 0; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(cached.length() > 0);
        // Changing only the in-memory copy after the save means the assertions below can pass only
        // if the values come from the saved file.
        manager.overrideTranslation(new JSONObject("{\"ButtonClose\":\"Changed in memory\"}"));

        manager.readTranslation(app);

        assertEquals("Saved", manager.getTranslatedString("{$ButtonClose}", null, null));
        // Reading back also restores the saved separators, so 1234567.5 prints as "1.234.567,5".
        assertEquals("1.234.567,5", manager.formatNumber(1234567.5f));
    }
}
