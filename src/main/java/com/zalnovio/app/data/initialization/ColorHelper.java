package com.zalnovio.app.data.initialization;

import org.json.JSONArray;

/**
 * Adjusts #AARRGGBB colours in HSL space and returns them as upper-case #AARRGGBB strings.
 */
public class ColorHelper {

    private ColorHelper() {
    }

    /**
     * Multiplies the hue, saturation, lightness and alpha of the colour by d1..d4.
     * Hue wraps around 360 degrees, the other values are clamped to [0, 1],
     * and channels are truncated (not rounded) back to 0..255.
     */
    public static String hsla(String color, double d1, double d2, double d3, double d4) {
        double[] hsla = toHsla(color);
        // For example, hue 300 × 1.5 = 450 wraps to 90.
        double h = (hsla[0] * d1) % 360;
        double s = clamp(hsla[1] * d2);
        double l = clamp(hsla[2] * d3);
        double a = clamp(hsla[3] * d4);

        // q is the highest channel value and p the lowest. With l 0.5 and s 1, q is 1 and p is 0.
        double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        // Red is read 120° ahead of green's hue and blue 120° behind it.
        double r = hueToRgb(p, q, h + 120);
        double g = hueToRgb(p, q, h);
        double b = hueToRgb(p, q, h - 120);
        // Truncation means a channel of 0.999 becomes 254, not 255.
        return String.format("#%02X%02X%02X%02X",
                (int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    /**
     * Applies hsla with the factors in hsla_l if the colour's lightness is below lt,
     * otherwise with the factors in hsla_h.
     */
    public static String t_hsla(String color, double lt, JSONArray hsla_l, JSONArray hsla_h) {
        // Compares the original lightness, before any factor is applied; a factor missing from the
        // array is 1, which means no change.
        JSONArray f = toHsla(color)[2] < lt ? hsla_l : hsla_h;
        return hsla(color, f.optDouble(0, 1), f.optDouble(1, 1), f.optDouble(2, 1), f.optDouble(3, 1));
    }

    /** Parses #AARRGGBB into {hue in degrees, saturation, lightness, alpha}, the last three in 0..1. */
    private static double[] toHsla(String color) {
        // Expects "#" followed by hex digits; a six-digit "#RRGGBB" is read with alpha 0.
        long argb = Long.parseLong(color.substring(1), 16);
        double a = ((argb >> 24) & 0xFF) / 255.0;
        double r = ((argb >> 16) & 0xFF) / 255.0;
        double g = ((argb >> 8) & 0xFF) / 255.0;
        double b = (argb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double d = max - min;
        double l = (max + min) / 2;
        double h = 0;
        double s = 0;
        if (d != 0) {
            // d != 0 keeps l strictly between 0 and 1, so the divisor is never 0.
            s = d / (1 - Math.abs(2 * l - 1));
            if (max == r) {
                // The +6 and % 6 keep red-dominant hues in 0..360; magenta (r=b=1, g=0) gives 300.
                h = 60 * (((g - b) / d + 6) % 6);
            } else if (max == g) {
                h = 60 * ((b - r) / d + 2);
            } else {
                h = 60 * ((r - g) / d + 4);
            }
        }
        return new double[] {h, s, l, a};
    }

    /** Returns one RGB channel (0..1) for hue h in degrees, given the HSL helper values p and q. */
    private static double hueToRgb(double p, double q, double h) {
        // Brings h into 0..360 for any h down to -360.
        h = (h + 360) % 360;
        // The value rises from p to q over 0..60, holds at q until 180, falls back to p by 240,
        // and stays at p after that.
        if (h < 60) {
            return p + (q - p) * h / 60;
        }
        if (h < 180) {
            return q;
        }
        if (h < 240) {
            return p + (q - p) * (240 - h) / 60;
        }
        return p;
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
