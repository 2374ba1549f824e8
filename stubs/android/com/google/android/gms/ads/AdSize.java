/*
 * Stand-in for Google's mobile ads SDK (no ad network): a banner size in dp, where FULL_WIDTH and
 * AUTO_HEIGHT follow the screen. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdSize {

    static final int FULL_WIDTH = -1;
    static final int AUTO_HEIGHT = -2;

    /** As wide as the screen, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    final int mWidth;
    final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
