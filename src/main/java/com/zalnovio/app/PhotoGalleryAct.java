/*
 * Reads picture addresses, titles and descriptions from the launching intent and shows each
 * picture on its own ViewPager page, loaded through ImageLoader. The page open at start is the
 * clamped index. After that, each page change rewrites the counter, title and description for the
 * new position. Titles and descriptions are matched to pictures by position.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.utils.ImageLoader;

/**
 * Pictures shown one per page, swiped sideways, with the shown picture's title, description and
 * place ("2 / 5").
 */
public class PhotoGalleryAct extends Activity {

    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_IMAGES = "images";
    public static final String EXTRA_TITLES = "titles";
    public static final String EXTRA_DESCRIPTIONS = "descriptions";

    private String[] mImages;
    private String[] mTitles;
    private String[] mDescriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_gallery);
        mImages = getIntent().getStringArrayExtra(EXTRA_IMAGES);
        mTitles = getIntent().getStringArrayExtra(EXTRA_TITLES);
        mDescriptions = getIntent().getStringArrayExtra(EXTRA_DESCRIPTIONS);
        // The rest of the code reads mImages.length, so a missing array becomes an empty one and
        // the pager has no pages.
        if (mImages == null) {
            mImages = new String[0];
        }
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem hands back the ImageView itself as the page key, so a page and
                // its key are the same object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.getInstance().loadImage(image, mImages[position]);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view that instantiateItem added for this page.
                container.removeView((View) object);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTexts(position);
            }
        });
        // Clamps the index to the pages that exist: with 5 pictures, 7 becomes 4 and -2 becomes 0.
        // With none, min gives -1 and max lifts it to 0.
        int index = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_INDEX, 0), mImages.length - 1));
        pager.setCurrentItem(index);
        // The listener handles later page changes, so the texts for the opening page are set here.
        showTexts(index);
        TextView close = (TextView) findViewById(R.id.close);
        close.setText(LocalizationManager.getInstance().getTranslatedString("ButtonClose", null, null));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Position is zero-based: position 1 of 5 shows "2 / 5". With no pictures the counter is
     * empty.
     */
    private void showTexts(int position) {
        ((TextView) findViewById(R.id.count)).setText(mImages.length == 0 ? "" : (position + 1) + " / " + mImages.length);
        ((TextView) findViewById(R.id.photo_title)).setText(textAt(mTitles, position));
        ((TextView) findViewById(R.id.description)).setText(textAt(mDescriptions, position));
    }

    private static String textAt(String[] texts, int position) {
        // A missing array, a shorter array or a null entry all give "", so titles and descriptions
        // may list fewer items than pictures.
        return texts != null && position < texts.length && texts[position] != null ? texts[position] : "";
    }
}
