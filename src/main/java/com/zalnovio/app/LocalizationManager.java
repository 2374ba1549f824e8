/*
 * Holds the app's translation dictionary and number-format separators in a lazily created
 * singleton. readTranslation loads JSON shaped as {"items": {...}} from a cache file when one
 * exists, else from the bundled English raw resource, and passes it to setLocalizationData; later
 * calls merge new items over the existing ones. getTranslatedString resolves text against an
 * optional override and then the dictionary, and formatNumber uses separators taken from the
 * dictionary. saveTranslation writes the current dictionary back to the cache file on an
 * AsyncTask, in the same shape readTranslation expects.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationManager {

    private static final String TAG = "LocalizationManager";

    /**
     * Name of the file in the context cache directory; SaveTranslation writes it and
     * readTranslation prefers it over the raw resource.
     */
    private static final String CACHED_FILE_DICTIONARY = "_translation.txt";

    private static final String KEY_ITEMS = "items";

    /**
     * The first character of this entry's value becomes the decimal separator, and the next key's
     * becomes the grouping separator.
     */
    private static final String DECIMAL_SYMBOL = "_decimalSymbol";

    private static final String DIGIT_GROUP_SYMBOL = "_digitGroupingSymbol";

    /* Singleton instance */
    private static LocalizationManager sInstance;

    /**
     * Null until a dictionary has been loaded; formatNumber passes it to every DecimalFormat it
     * builds.
     */
    private DecimalFormatSymbols mDecimalFormatSymbols;

    private JSONObject mStringsDictionary;

    /**
     * Private construction
     */
    private LocalizationManager() {

    }

    /**
     * Get the LocalizationManager singleton instance
     *
     * @return LocalizationManager
     */
    public static LocalizationManager getInstance() {
        if (null == sInstance) {
            sInstance = new LocalizationManager();
        }
        return sInstance;
    }

    /**
     * Sets the localization data
     *
     * @param localizationData The localization string dictionary
     */
    public void setLocalizationData(JSONObject localizationData) throws JSONException {
        // The first data sets the dictionary to its "items" object; later data is merged key by
        // key, adding new keys and replacing existing ones. getJSONObject throws JSONException
        // when "items" is missing.
        if (null != localizationData) {
            if (null == mStringsDictionary) {
                mStringsDictionary = localizationData.getJSONObject(KEY_ITEMS);
            } else {
                overrideTranslation(localizationData.getJSONObject(KEY_ITEMS));
            }
        }

        // Separators are rebuilt after every load or merge, so an override of _decimalSymbol or
        // _digitGroupingSymbol takes effect. Both keys must be present, since getString throws
        // when either is absent.
        if (null != mStringsDictionary) {
            mDecimalFormatSymbols = new DecimalFormatSymbols();
            mDecimalFormatSymbols.setDecimalSeparator(mStringsDictionary.getString(DECIMAL_SYMBOL).charAt(0));
            mDecimalFormatSymbols.setGroupingSeparator(mStringsDictionary.getString(DIGIT_GROUP_SYMBOL).charAt(0));
        }
    }

    /**
     * Copies each key of the given object into the current dictionary, replacing existing values.
     * It writes into mStringsDictionary directly, and setLocalizationData calls it only once a
     * dictionary exists. A key that fails is skipped and the rest are still copied.
     */
    public void overrideTranslation(JSONObject localizationData) {
        if (null != localizationData) {
            Iterator<String> iter = localizationData.keys();
            if (iter != null) {
                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        mStringsDictionary.putOpt(key, localizationData.opt(key));
                    } catch (JSONException e) {
                        // continue in case of exception
                    }
                }
            }
        }
    }

    /**
     * Gets the translated string.
     *
     * @param text       The string to translate
     * @param override   override Translation
     * @param parameters values replacing the {name} placeholders
     * @return The translation
     */
    public String getTranslatedString(String text, JSONObject override, HashMap<String, String> parameters) {
        String result = null;
        try {
            boolean isTranslatedString = false;

            // Text written as {$key} is treated as a translation key: for "{$greeting}" the lookup
            // key becomes "greeting", and a missing key then yields "" instead of the raw text.
            if (null != text && text.startsWith("{$") && text.endsWith("}")) {
                text = text.substring(2, text.length() - 1);
                isTranslatedString = true;
            }

            // The per-call override takes precedence over the shared dictionary.
            if (null != override && override.has(text)) {
                result = override.optString(text);
            }

            // Plain text that is not in the dictionary is returned unchanged, so "Hello" stays
            // "Hello".
            if (null == result) {
                if (mStringsDictionary.has(text)) {
                    result = mStringsDictionary.optString(text);
                } else if (isTranslatedString) {
                    result = "";
                } else {
                    result = text;
                }
            }

            // Each parameter replaces its {name} placeholder: "Hi {name}" with name mapped to
            // "Ann" becomes "Hi Ann". Placeholders with no matching parameter remain as written.
            if (null != result && null != parameters) {
                for (String curKey : parameters.keySet()) {
                    // The "{curKey}" placeholder and the value are both taken literally.
                    result = result.replace("{" + curKey + "}", parameters.get(curKey));
                }
            }
        } catch (Exception e) {
            // Any exception, for example when no dictionary has been loaded yet, is logged and
            // turned into an empty string.
            Utils.Log.e(TAG, "exception in getTranslatedString", e);
            return "";
        }
        return result;
    }

    /**
     * Formats the specified float to a string based on the locale.
     *
     * @param floatNumber The number to format
     * @return The formatted number
     */
    public String formatNumber(float floatNumber) {
        // The pattern groups digits in threes and keeps at most three fraction digits; with
        // decimal ',' and grouping '.', 1234.5f becomes "1.234,5".
        NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
        return formatter.format(floatNumber);
    }

    /**
     * Formats the specified integer to a string based on the locale.
     *
     * @param intNumber The number to format
     * @return The formatted number
     */
    public String formatNumber(int intNumber) {
        // Same pattern for integers, so 1234567 with grouping '.' gives "1.234.567" and no
        // fraction part.
        NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
        return formatter.format(intNumber);
    }

    /**
     * Save translation to file
     *
     * @param context
     */
    public void saveTranslation(Context context) {
        // The live dictionary object is handed to the background task and serialized there.
        new SaveTranslation(context).execute(mStringsDictionary);
    }

    /**
     * Loads translation file
     * <p/>
     * The file loads from file in cache directory, otherwise loads default from raw
     *
     * @param context
     */
    public void readTranslation(Context context) {
        // read from cache
        File cachedTranslation = new File(context.getCacheDir(), CACHED_FILE_DICTIONARY);
        InputStreamReader isr = null;
        FileReader fr = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            // A previously saved cache file takes precedence over the default English resource.
            if (cachedTranslation.exists()) {
                fr = new FileReader(cachedTranslation);
                br = new BufferedReader(fr);
            } else { //read from raw resource - default translation
                Resources res = context.getResources();
                InputStream ins = res.openRawResource(R.raw.translation_en);
                isr = new InputStreamReader(ins);
                br = new BufferedReader(isr);
            }

            // Lines are concatenated without separators and the whole text is parsed as one JSON
            // object. Open, read and parse failures, including a JSONException from
            // setLocalizationData, are logged and not rethrown.
            if (br != null) {
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);
                    line = br.readLine();
                }
                br.close();
                setLocalizationData(new JSONObject(sb.toString()));
            }

        } catch (FileNotFoundException e) {
            Utils.Log.e(TAG, "readTranslation: ", e);
        } catch (IOException e) {
            Utils.Log.e(TAG, "readTranslation: ", e);
        } catch (JSONException e) {
            Utils.Log.e(TAG, "readTranslation: ", e);
        }
    }

    /**
     * Save translation to file
     *
     */
    private class SaveTranslation extends AsyncTask<JSONObject, Void, Void> {

        Context mContext = null;

        public SaveTranslation(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(JSONObject... params) {

            // Writes the dictionary wrapped as {"items": dictionary}, the shape
            // setLocalizationData reads, replacing any earlier content of the cache file.
            JSONObject dictionary = params[0];
            if (null != mContext && null != dictionary) {
                File cachedTranslation = new File(mContext.getCacheDir(), CACHED_FILE_DICTIONARY);
                try {
                    if (cachedTranslation.exists() || cachedTranslation.createNewFile()) {
                        JSONObject translation = new JSONObject();
                        translation.put(KEY_ITEMS, dictionary);
                        FileWriter fw = new FileWriter(cachedTranslation);
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write(translation.toString());
                        bw.flush();
                        bw.close();
                    } else {
                        Utils.Log.i(TAG, "File not created");
                    }
                } catch (IOException e) {
                    Utils.Log.e(TAG, "saveTranslation: ", e);
                } catch (JSONException e) {
                    Utils.Log.e(TAG, "saveTranslation: ", e);
                }
            }
            // The context reference is released once the write attempt ends.
            mContext = null;
            return null;
        }

    }
}
