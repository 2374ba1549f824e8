/*
 * Defines slot numbers for banner and full-screen ads, and helpers that read screen size and
 * orientation from a Context, with fixed defaults when it is null.
 */
package com.zalnovio.app.ads.AdManager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

import com.zalnovio.app.Utils;

public final class AdsUtils {
	
	public static final int SLOT_BOTTOM_BANNER = 1;
	public static final int SLOT_FULL_SCREEN_PORTRAIT = 2;
	public static final int SLOT_FULL_SCREEN_LANDSCAPE = 4;
	
	private static boolean mDeviceIDSearched = false;
	private static String mDeviceID = null;
	
	public static Point getDeviceDimensions(Context context) {
		// Returned unchanged, as 320x480, when the context is null.
		Point size = new Point(320, 480);
		
		if(context != null) {
			Utils.UI.getScreenDimensions(context, size, null);				
		}
		
		return size;
	}
	
	public static int getDeviceOrientation(Context context) {
		// A null context is treated as portrait.
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		if(context != null) {
			orientation = context.getResources().getConfiguration().orientation;
		}
		return orientation;
	}

	public static int getFullScreenSlot(Context context) {
		int orientation = getDeviceOrientation(context);
		int slot = SLOT_FULL_SCREEN_PORTRAIT;
		// Every orientation other than landscape, including undefined, maps to the portrait slot
		// 2.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slot = SLOT_FULL_SCREEN_LANDSCAPE;
		}

		return slot;
	}
}
