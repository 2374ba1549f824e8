package com.zalnovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

/**
 * Puts pictures into image views: from the web through android-query (cached in memory and on
 * disk), or from the app's raw resources.
 */
public class ImageLoader {

    private static ImageLoader sInstance;

    /**
     * synchronized, so two threads cannot each create an instance.
     */
    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    private Bitmap mPlaceholder;

    /**
     * The empty-picture placeholder shows while the picture loads, and stays for a blank address
     * or one that fails to load.
     */
    public void loadImage(ImageView view, String url) {
        if (Utils.Strings.isBlankString(url)) {
            view.setImageResource(R.drawable.image_for_empty_url);
        } else {
            // The placeholder is decoded once and reused as the preset for every later web load.
            // The request below caches in memory and on disk, keeps full size (width 0) and uses
            // no animation (0).
            if (mPlaceholder == null) {
                mPlaceholder = BitmapFactory.decodeResource(view.getResources(), R.drawable.image_for_empty_url);
            }
            // id() first: it sets the cache policy that image() reads
            new AQuery(view).id(view).image(url, true, true, 0, R.drawable.image_for_empty_url, mPlaceholder, 0);
        }
    }

    /** Shows a picture kept in res/raw, fading it in when asked. */
    public void loadImage(ImageView view, int rawRes, boolean fadeIn) {
        // Decoded on the calling thread on every call; raw pictures are not cached.
        view.setImageBitmap(BitmapFactory.decodeResource(view.getResources(), rawRes));
        if (fadeIn) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in));
        }
    }
}
