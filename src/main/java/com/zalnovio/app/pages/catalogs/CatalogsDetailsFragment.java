/*
 * Shows one catalog item in detail: its name, a price split into whole and cent parts, HTML
 * details, up to three thumbnails that swap a large image and open a gallery, and buy, email and
 * web-link actions. onCreate takes the entry from the controller's active feed. onCreateView
 * inflates a left-to-right or right-to-left layout, looks up the views and fills them. Both paths
 * call updateUIByData, which does nothing until the entry and the views both exist, so the call
 * from onCreateView is the one that fills the screen. Thumbnail clicks and the large image share
 * mCurrentImageIndex, which picks the gallery's starting image.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.utils.HTMLParsing;
import com.zalnovio.app.utils.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class CatalogsDetailsFragment extends ConduitFragment {

	// Details keys
	public static final String COLLECTIONS_CURRENT_PRICE_KEY = "CollectionsCurrentPrice";
	public static final String COLLECTIONS_BUY_NOW_KEY = "CollectionsBuyNow";

	/**
	 * Supplies the active feed, from which both the shown entry and the custom translations are
	 * read.
	 */
	private ICatalogsController mController;
	/**
	 * Null until onCreate. It is read once there and kept, so the fragment stays on the item that
	 * was current when it was created.
	 */
	private ICatalogsPageData.ICatalogsFeedItemData mEntry;
	private ImageView mLinkImage;
	private ImageView mEmailImage;
	private RelativeLayout mPriceAndBuyLayout;
	private TextView mCurrentPrice;
	private TextView mBuyNow;
	private TextView mItemName;
	private TextView mItemPrice;
	private TextView mItemPriceCents;
	private LinearLayout mItemPriceLayout;
	private TextView mItemCurrency;
	private TextView mItemDetails;
	private LinearLayout mItemMainImageLayout;
	private LinearLayout mItemBuyBtn;
	private ImageView mItemImage;
	private ImageView mItemMain1Image;
	private ImageView mItemMain2Image;
	private ImageView mItemMain3Image;

	private LinearLayout mItemImagesLayout;
	private LinearLayout mMain3ImageLayout;

	/**
	 * Position in mImageArray of the image shown large: 0, 1 or 2 as set by the thumbnail clicks.
	 * It is reset to 0 on each fill.
	 */
	private int mCurrentImageIndex;

	/**
	 * Parallel gallery lists of equal length, one element per non-blank main image in the order
	 * main1, main2, main3. Titles repeat the item name and descriptions are empty.
	 */
	ArrayList<String> mImageArray = new ArrayList<>();
	ArrayList<String> mTitleArray = new ArrayList<>();
	ArrayList<String> mDescArray = new ArrayList<>();

	public CatalogsDetailsFragment(ICatalogsController controller) {
		mController = controller;
	}

	/** For the system when it recreates the fragment: the controller of the page in focus. */
	public CatalogsDetailsFragment() {
		// The cast throws a ClassCastException if the page controller in focus is not a catalogs
		// controller.
		this((ICatalogsController) Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setData();
	}

	/**
	 * Runs from onCreate, which comes before onCreateView, so the views are still null and
	 * updateUIByData returns at its guard.
	 */
	private void setData() {
		mEntry = mController.getActiveFeed().getCurrentFeedItem();
		updateUIByData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root;

		IAppData appData = Injector.getInstance().inject(IAppData.class);
		boolean isRtl = appData.isRtl();
		// The layout direction comes from the app-wide data setting.
		int itemResId = isRtl? R.layout.catalog_page_details_item_rtl: R.layout.catalog_page_details_item;

		root = inflater.inflate(itemResId, container, false);
		mEmailImage = (ImageView) root.findViewById(R.id.catalog_item_details_email);
		mLinkImage = (ImageView) root.findViewById(R.id.catalog_item_details_link);
		mCurrentPrice = (TextView) root.findViewById(R.id.catalog_item_details_current_price);
		mBuyNow = (TextView) root.findViewById(R.id.catalog_item_details_buy_now);
		mItemName = (TextView) root.findViewById(R.id.catalog_item_details_name);
		mItemPrice = (TextView) root.findViewById(R.id.catalog_item_details_price_value);
		mItemPriceCents = (TextView) root.findViewById(R.id.catalog_item_details_price_cents);
		mItemPriceLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_price_layout);
		mItemCurrency = (TextView) root.findViewById(R.id.catalog_item_details_price_currency);
		mItemDetails = (TextView) root.findViewById(R.id.catalog_item_details_details);
		mItemBuyBtn = (LinearLayout) root.findViewById(R.id.catalog_item_details_btn_layout);
		mItemImagesLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_images_layout);
		mItemMainImageLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_main_image_layout);
		mPriceAndBuyLayout = (RelativeLayout) root.findViewById(R.id.catalog_details_price_and_buy_layout);

		mItemImage = (ImageView) root.findViewById(R.id.catalog_item_details_image);
		mItemMain1Image = (ImageView) root.findViewById(R.id.catalog_item_details_main1_image);
		mItemMain2Image = (ImageView) root.findViewById(R.id.catalog_item_details_main2_image);
		mItemMain3Image = (ImageView) root.findViewById(R.id.catalog_item_details_main3_image);
		mMain3ImageLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_main3_image_layout);

		// Colors are applied to the freshly inflated tree before the data fill.
		LayoutApplier.getInstance().applyColors(root);

		// The views now exist, so this call passes the guard in updateUIByData and fills them.
		updateUIByData();
		return root;
	}

	private void updateUIByData() {
		// mCurrentPrice stands for all the bound views, since it stays null until onCreateView has
		// run.
		if (mEntry != null && mCurrentPrice != null) {
			mCurrentImageIndex = 0;
			LocalizationManager localizationManager = LocalizationManager.getInstance();
			mCurrentPrice.setText(localizationManager.getTranslatedString(COLLECTIONS_CURRENT_PRICE_KEY, getCustomTranslation(), null));
			mBuyNow.setText(localizationManager.getTranslatedString(COLLECTIONS_BUY_NOW_KEY, getCustomTranslation(), null));

			mItemName.setText(mEntry.getName());
			// A zero or NaN price counts as no price.
			if (mEntry.getPriceValue() == 0 || Double.isNaN(mEntry.getPriceValue())) {
				// without a price, hide the price views but keep their space
				mItemPriceLayout.setVisibility(View.INVISIBLE);

				// if also no Store Link, we remove the "Buy" button.
				if (Utils.Strings.isBlankString(mEntry.getStoreLink())) {
					// With neither a price nor a store link, the whole price-and-buy row is
					// removed and gives up its space.
					mPriceAndBuyLayout.setVisibility(View.GONE);
				}
			} else {
				// The whole part is formatted separately from the cents, both from the price rounded
				// to whole cents, e.g. 12.99 shows "12" and "99", 12.999 shows "13".
				mItemPrice.setText(LocalizationManager.getInstance().formatNumber((int) (Math.round(mEntry.getPriceValue() * 100) / 100)));
				mItemCurrency.setText(mEntry.getCurrencySign());
				// extract the value of the cents from the price (if there is)
				int cent = (int) (Math.round(mEntry.getPriceValue() * 100) % 100);
				if (cent != 0) {
					// Single-digit cents get a leading zero. For example, 12.05 rounds to 1205, so
					// cent is 5 and shows "05". Zero cents leave the field empty rather than
					// showing "00".
					mItemPriceCents.setText((cent < 10 ? "0" : "") + cent);
				} else {
					mItemPriceCents.setText("");
				}
			}

			// The details are HTML, turned into styled text for this TextView and stored as a
			// spannable buffer.
			mItemDetails.setText(HTMLParsing.transformHtml(mItemDetails, mEntry.getDetails()), TextView.BufferType.SPANNABLE);

			// check we have main images to fill
			populateImages();
			// check we have links to fill
			populateLinks();

		}
	}

	/**
	 * Each action whose target is blank is hidden. Otherwise it opens in the internal browser, and
	 * the click reads the entry at click time.
	 */
	private void populateLinks() {
		// Set the click on the buy button
		if (Utils.Strings.isBlankString(mEntry.getStoreLink())) {
			// INVISIBLE rather than GONE keeps the button's space in the price row.
			mItemBuyBtn.setVisibility(View.INVISIBLE);
		} else {
			mItemBuyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.Navigation.openInternalBrowser(v.getContext(), mEntry.getStoreLink(), true);
				}
			});
		}

		if (Utils.Strings.isBlankString(mEntry.getEmail())) {
			mEmailImage.setVisibility(View.GONE);
		} else {
			mEmailImage.setVisibility(View.VISIBLE);
			mEmailImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The address gets a mailto: prefix and goes through the same internal browser
					// call as the web links.
					String emailStr = "mailto:" + mEntry.getEmail();
					Utils.Navigation.openInternalBrowser(v.getContext(), emailStr, true);
				}
			});
		}

		if (Utils.Strings.isBlankString(mEntry.getWebLink())) {
			mLinkImage.setVisibility(View.GONE);
		} else {
			mLinkImage.setVisibility(View.VISIBLE);
			mLinkImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.Navigation.openInternalBrowser(v.getContext(), mEntry.getWebLink(), true);
				}
			});
		}
	}

	/**
	 * There are three cases. With no first image, the whole image area is hidden. With a first
	 * image but no second, only the thumbnail strip is hidden and the large image stays. Otherwise
	 * two or three thumbnails are shown, and each click sets the index and loads its image into
	 * the large view.
	 */
	private void populateImages() {
		if (Utils.Strings.isBlankString(mEntry.getMain1Image())) {
			mItemMainImageLayout.setVisibility(View.GONE);
		} else if (Utils.Strings.isBlankString(mEntry.getMain2Image())) {
			mItemImagesLayout.setVisibility(View.GONE);
		} else {
			mItemImagesLayout.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(mItemMain1Image, mEntry.getMain1Image());
			mItemMain1Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCurrentImageIndex = 0;
					ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image());
				}
			});

			ImageLoader.getInstance().loadImage(mItemMain2Image, mEntry.getMain2Image());
			mItemMain2Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCurrentImageIndex = 1;
					ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain2Image());
				}
			});

			// The third thumbnail is optional even when the strip is shown.
			if (Utils.Strings.isBlankString(mEntry.getMain3Image())) {
				mMain3ImageLayout.setVisibility(View.GONE);
			} else {
				mMain3ImageLayout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().loadImage(mItemMain3Image, mEntry.getMain3Image());
				mItemMain3Image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrentImageIndex = 2;
						ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain3Image());
					}
				});
			}
		}

		// Rebuilds the gallery lists from each non-blank image, emptied first as a view rebuilt on
		// the same fragment fills them again.
		mImageArray.clear();
		mTitleArray.clear();
		mDescArray.clear();
		// Each present image is loaded into its thumbnail again and appended to the gallery lists.
		// When the first two images exist, the list positions match the indices set by the
		// thumbnail clicks.
		if (!Utils.Strings.isBlankString(mEntry.getMain1Image())) {
			ImageLoader.getInstance().loadImage(mItemMain1Image, mEntry.getMain1Image());
			mImageArray.add(mEntry.getMain1Image());
			mTitleArray.add(mEntry.getName());
			mDescArray.add("");

		}
		if (!Utils.Strings.isBlankString(mEntry.getMain2Image())) {
			ImageLoader.getInstance().loadImage(mItemMain2Image, mEntry.getMain2Image());
			mImageArray.add(mEntry.getMain2Image());
			mTitleArray.add(mEntry.getName());
			mDescArray.add("");

		}
		if (!Utils.Strings.isBlankString(mEntry.getMain3Image())) {
			ImageLoader.getInstance().loadImage(mItemMain3Image, mEntry.getMain3Image());
			mImageArray.add(mEntry.getMain3Image());
			mTitleArray.add(mEntry.getName());
			mDescArray.add("");
		}
		// The large image starts on the first image, matching the index reset to 0.
		ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image());
		mItemImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrays are built at click time from the lists as they were last filled.
				String[] images = mImageArray.toArray(new String[mImageArray.size()]);
				String[] titles = mTitleArray.toArray(new String[mTitleArray.size()]);
				String[] descriptions = mDescArray.toArray(new String[mDescArray.size()]);

				// The gallery opens at the image last picked by a thumbnail; the remaining
				// arguments are passed as null.
				Utils.Navigation.showGallery(getActivity(), mCurrentImageIndex, images, null, titles, descriptions, null, null, null);
			}
		});
	}

	/**
	 * Per-feed translation overrides, handed to LocalizationManager with each label lookup.
	 */
	private JSONObject getCustomTranslation() {
		return mController.getActiveFeed().getCustomTranslation();
	}
}
