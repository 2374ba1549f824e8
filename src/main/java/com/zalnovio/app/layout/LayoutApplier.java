package com.zalnovio.app.layout;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Colours views by the words of their tags, with the colours of the app data ("colors"):
 * {@code clr_<name>_bg} paints the background, {@code clr_<name>_txt} a text view's text, and
 * {@code round_edges_a_b_c_d} rounds the painted background's corners (top-left, top-right,
 * bottom-right, bottom-left, in dp). A name the app data lacks leaves the view as it is.
 */
public class LayoutApplier {

    private static final String TAG = "LayoutApplier";
    private static final String KEY_COLORS = "colors";
    private static final String COLOR_PREFIX = "clr_";
    private static final String ROUND_PREFIX = "round_edges_";

    private static LayoutApplier sInstance;

    /**
     * setData replaces the whole map and never changes a published one; volatile makes a new map
     * visible to every thread.
     */
    private volatile Map<String, Integer> mColors = new HashMap<String, Integer>();

    public static synchronized LayoutApplier getInstance() {
        if (sInstance == null) {
            sInstance = new LayoutApplier();
        }
        return sInstance;
    }

    /** Reads the colours ("#AARRGGBB" by name) of the app JSON. */
    public void setData(JSONObject appJson) {
        Map<String, Integer> colors = new HashMap<String, Integer>();
        // Null JSON or no "colors" leaves the map empty, so every clr_ word is ignored.
        JSONObject json = appJson == null ? null : appJson.optJSONObject(KEY_COLORS);
        if (json != null) {
            for (Iterator<String> names = json.keys(); names.hasNext();) {
                String name = names.next();
                try {
                    // An unparsable value is logged and skipped; the other colours still load.
                    colors.put(name, Color.parseColor(json.optString(name)));
                } catch (IllegalArgumentException e) {
                    Utils.Log.w(TAG, "bad colour " + name + ": " + json.optString(name));
                }
            }
        }
        mColors = colors;
    }

    /** Colours the view and every view inside it. */
    public void applyColors(View view) {
        if (view == null) {
            return;
        }
        // Only plain String tags are read; keyed tags such as R.id.view_holder are not.
        if (view.getTag() instanceof String) {
            applyTag(view, (String) view.getTag());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The recursion goes as deep as the view tree.
                applyColors(group.getChildAt(i));
            }
        }
    }

    private void applyTag(View view, String tag) {
        Integer background = null;
        float[] radii = null;
        for (String word : tag.trim().split("\\s+")) {
            // The name runs from the prefix to the last underscore, so names may hold underscores.
            // "clr_nav_bar_bg" gives name "nav_bar" and kind "bg"; "clr__bg" has no name and is
            // skipped.
            if (word.startsWith(COLOR_PREFIX) && word.lastIndexOf('_') > COLOR_PREFIX.length()) {
                int split = word.lastIndexOf('_');
                Integer color = mColors.get(word.substring(COLOR_PREFIX.length(), split));
                String kind = word.substring(split + 1);
                if (color == null) {
                    continue;
                }
                // Among several bg words, the last one with a known name wins.
                if ("bg".equals(kind)) {
                    background = color;
                } else if ("txt".equals(kind) && view instanceof TextView) {
                    ((TextView) view).setTextColor(color);
                }
            } else if (word.startsWith(ROUND_PREFIX)) {
                // The last round word wins, and a malformed one clears an earlier one.
                radii = cornerRadii(word.substring(ROUND_PREFIX.length()).split("_"));
            }
        }
        // Corners are rounded only on a painted background; a round word alone changes nothing.
        if (background != null && radii != null) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(background);
            shape.setCornerRadii(radii);
            view.setBackgroundDrawable(shape);
        } else if (background != null) {
            view.setBackgroundColor(background);
        }
    }

    /** The 8 radii a GradientDrawable takes, from the four corners' dp; null when malformed. */
    private static float[] cornerRadii(String[] corners) {
        // Exactly four corners: "round_edges_4" gives null.
        if (corners.length != 4) {
            return null;
        }
        // A GradientDrawable takes an x and y radius for each corner; both get the same value.
        // "round_edges_8_8_0_0" rounds only the two top corners by 8 dp.
        float[] radii = new float[8];
        try {
            for (int i = 0; i < 4; i++) {
                radii[2 * i] = radii[2 * i + 1] = Utils.UI.convertDpToPx(Float.parseFloat(corners[i]));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return radii;
    }
}
