/*
 * Renders each coupon of the active feed as a list row: processNewRowType looks up a new row's
 * views once into a holder stored on the row, and bindRow fills that holder for each item. Binding
 * first hides every optional part, then picks the offer display from the coupon type and offer
 * type, fills validity dates from Unix seconds, and overlays an expired or claimed stamp. Texts
 * come from LocalizationManager, with the active feed's custom translation as override. Before
 * Honeycomb, static stamp layouts stand in for the rotated labels, since View rotation is not
 * available there.
 */
package com.zalnovio.app.pages.coupons;

import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CouponsListFragment extends BaseListFragment<ICouponsPageData.ICouponsFeedData, ICouponsPageData.ICouponsFeedItemData>
{
	public static final String EXPIRED_KEY = "{$HtmlTextLoyaltyCardsExpired}";

	public static final String LEFT_RIGHT_OVERLAY_TAG = "";
	public static final String LEFT_RIGHT_TABLET_OVERLAY_TAG = "clr_sideTabletOverlay_bg round_edges_4_4_4_4";

	private static final int OVERLAY_COLOR = Color.parseColor("#33000000");

	/**
	 * Prints at most three fraction digits and drops trailing zeros, so 12.5 shows as "12.5" and
	 * 10.0 as "10"; one shared instance formats every amount in bindRow.
	 */
	private NumberFormat formatter = new DecimalFormat("##.###");

	public CouponsListFragment(ICouponsController controller)
	{
		super(controller);
	}

	/** For the system when it recreates the fragment: the controller of the page in focus. */
	public CouponsListFragment()
	{
		this((ICouponsController)Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs());
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap()
	{
		// Only row type 0 exists; its pair holds the left-to-right layout first and the
		// right-to-left layout second.
		HashMap<Integer, Pair<Integer, Integer>> result = new HashMap<Integer, Pair<Integer, Integer>>();
		result.put(
			0,
			new Pair<Integer, Integer>(
				R.layout.coupons_page_list_item_ltr,
				R.layout.coupons_page_list_item_rtl));
		return result;
	}

	@Override
	public void processNewRowType(View rowView, int rowType)
	{
		// All view lookups happen here, once per row view, so bindRow can reach them through the
		// holder without searching again.
		CouponsViewHolder holder = new CouponsViewHolder();
		holder.title = (TextView)rowView.findViewById(R.id.title);
		holder.description = (TextView)rowView.findViewById(R.id.description);
		holder.image = (ImageView)rowView.findViewById(R.id.image);
		holder.offerText = (TextView)rowView.findViewById(R.id.offer_text);
		holder.discountPercent = (TextView)rowView.findViewById(R.id.discount_percent);
		holder.discountSubTitle = (TextView)rowView.findViewById(R.id.discount_sub_title);
		holder.validFrom = (TextView)rowView.findViewById(R.id.valid_from);
		holder.validFromText = (TextView)rowView.findViewById(R.id.valid_from_text);
		holder.validUntil = (TextView)rowView.findViewById(R.id.valid_until);
		holder.validUntilText = (TextView)rowView.findViewById(R.id.valid_until_text);
		holder.iconImage = (ImageView)rowView.findViewById(R.id.icon_image);
		holder.expirationContainer = (CheckedRelativeLayout)rowView.findViewById(R.id.expiredContainer);
		holder.couponClaimLayout = (CheckedRelativeLayout)rowView.findViewById(R.id.coupon_claim_layout);
		holder.couponClaimImage = (ImageView)rowView.findViewById(R.id.coupon_claim_image);
		holder.couponClaimText = (TextView)rowView.findViewById(R.id.coupon_claim_text);
		holder.expiredTextView = (TextView)rowView.findViewById(R.id.expiredTextView);
		holder.mainContainer = (CheckedLinearLayout)rowView.findViewById(R.id.main_container);
		holder.stampText = (TextView)rowView.findViewById(R.id.stamp_text);

		// The tag depends on whether the fragment shows in multi-pane mode, so rows in tablet
		// layouts get a different value.
		holder.mainContainer.setTag(isMultiPaneDisplay() ? LEFT_RIGHT_TABLET_OVERLAY_TAG : LEFT_RIGHT_OVERLAY_TAG);
		// The overlay colour never changes per item, so it is set once here and bindRow only
		// toggles visibility.
		holder.expirationContainer.setBackgroundColor(OVERLAY_COLOR);

		holder.stampLayout = (CheckedRelativeLayout)rowView.findViewById(R.id.stamp_layout);
		holder.stampLayoutExpired = (CheckedRelativeLayout)rowView.findViewById(R.id.stamp_layout_expired);
		holder.stampExpiredText = (TextView)rowView.findViewById(R.id.stamp_expired_text);

		addRoundEdges((ViewGroup)rowView);

		// bindRow reads the holder back under this same key and casts it, so both methods must
		// keep using VIEW_HOLDER_TAG.
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int rowType, ICouponsPageData.ICouponsFeedItemData item, int position, ViewGroup viewGroup)
	{
		boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

		CouponsViewHolder holder = (CouponsViewHolder)rowView.getTag(VIEW_HOLDER_TAG);

		// The holder is made once per row view but bound per item, so every optional part is
		// hidden first to stop views shown for an earlier coupon from carrying over.
		holder.couponClaimLayout.setVisibility(View.GONE);
		holder.discountPercent.setVisibility(View.GONE);
		holder.iconImage.setVisibility(View.GONE);
		holder.discountSubTitle.setVisibility(View.GONE);
		holder.validFrom.setVisibility(View.INVISIBLE);
		holder.validFromText.setVisibility(View.INVISIBLE);
		holder.validUntil.setVisibility(View.INVISIBLE);
		holder.validUntilText.setVisibility(View.INVISIBLE);
		holder.expirationContainer.setVisibility(View.GONE);

		holder.stampLayout.setVisibility(View.GONE);
		holder.stampLayoutExpired.setVisibility(View.GONE);

		holder.title.setText(item.getTitle());
		holder.description.setText(item.getCouponDescription());
		ImageLoader.getInstance().loadImage(holder.image, item.getCouponImage());
		holder.offerText.setText(LocalizationManager.getInstance().getTranslatedString(
			"{$HtmlTextCouponsTitleOffer}",
			getOverrideTranslation(),
			null));

		// A coupon type that matches no case leaves all offer views hidden.
		switch (item.getType())
		{
			case ICouponsPageData.ICouponsFeedItemData.COUPON_TYPE_DISCOUNT:
			{
				switch (item.getDiscountOfferType())
				{
					case ICouponsPageData.ICouponsFeedItemData.COUPON_OFFER_TYPE_DISCOUNT:
					{
						// Stays empty when the discount type is neither money nor percent, and the
						// empty label is still made visible.
						String display = "";
						if (item.getDiscountType() == ICouponsPageData.ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_MONEY)
						{
							// For example symbol "$" and discount 5.5 give "$5.5"; a percent
							// discount of 15 gives "15%".
							display = item.getCurrencySymbol() + formatter.format(item.getDiscount());
						}
						else if (item.getDiscountType() == ICouponsPageData.ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_PERCENT)
						{
							display = formatter.format(item.getDiscount()) + "%";
						}
						holder.discountPercent.setText(display);
						holder.discountPercent.setVisibility(View.VISIBLE);

						holder.discountSubTitle.setText(LocalizationManager.getInstance().getTranslatedString(
							"{$HtmlTextCouponsPriceOff}",
							getOverrideTranslation(),
							null));
						holder.discountSubTitle.setVisibility(View.VISIBLE);
						break;
					}
					case ICouponsPageData.ICouponsFeedItemData.COUPON_OFFER_TYPE_FINAL_PRICE:
					{
						// Stays 0, shown as "0", when the discount type is neither money nor
						// percent.
						double displayPrice = 0;
						if (item.getDiscountType() == ICouponsPageData.ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_MONEY)
						{
							// Price 80 with a money discount of 15 shows 65; with a percent
							// discount of 25, (100 - 25) * 80 / 100 shows 60.
							displayPrice = item.getPrice() - item.getDiscount();
						}
						else if (item.getDiscountType() == ICouponsPageData.ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_PERCENT)
						{
							displayPrice = ((100.00 - item.getDiscount()) * item.getPrice()) / 100.00;
						}

						holder.discountPercent.setText(formatter.format(displayPrice));
						holder.discountPercent.setVisibility(View.VISIBLE);
						break;
					}
					case ICouponsPageData.ICouponsFeedItemData.COUPON_OFFER_TYPE_CUSTOM_ICON:
					{
						// With a custom-icon offer only the icon appears, without the sub-title
						// used by plain discounts.
						ImageLoader.getInstance().loadImage(holder.iconImage, item.getIconImage());
						holder.iconImage.setVisibility(View.VISIBLE);
						break;
					}
				}

				break;
			}
			case ICouponsPageData.ICouponsFeedItemData.COUPON_TYPE_CUSTOM_OFFER:
			{
				// Custom offers show only their icon, whatever the discount offer type holds.
				ImageLoader.getInstance().loadImage(holder.iconImage, item.getIconImage());
				holder.iconImage.setVisibility(View.VISIBLE);
				break;
			}
			case ICouponsPageData.ICouponsFeedItemData.COUPON_TYPE_BUY_AND_GET:
			{
				// Buy-and-get coupons reuse the discount text view for the offer title.
				holder.discountPercent.setText(item.getOfferTitle());
				holder.discountPercent.setVisibility(View.VISIBLE);
				break;
			}
		}

		// A validity of 0 or less means no date, so label and value stay INVISIBLE and still keep
		// their space in the layout.
		if (item.getValidFrom() > 0)
		{
			holder.validFrom.setText(LocalizationManager.getInstance().getTranslatedString(
				"{$HtmlTextCouponsValidFrom}",
				getOverrideTranslation(),
				null));
			holder.validFrom.setVisibility(View.VISIBLE);
			holder.validFromText.setText(dateStringFromUNIXWithFormat("dd/MM/yyyy", item.getValidFrom()));
			holder.validFromText.setVisibility(View.VISIBLE);
		}

		if (item.getValidUntil() > 0)
		{
			holder.validUntil.setText(LocalizationManager.getInstance().getTranslatedString(
				"{$HtmlTextCouponsValidUntil}",
				getOverrideTranslation(),
				null));
			holder.validUntil.setVisibility(View.VISIBLE);
			holder.validUntilText.setText(dateStringFromUNIXWithFormat("dd/MM/yyyy", item.getValidUntil()));
			holder.validUntilText.setVisibility(View.VISIBLE);
		}

		// Validity is in Unix seconds, so milliseconds are divided by 1000 before comparing; an
		// end date of 0 or less is treated as open-ended and never expires.
		boolean isExpired =
			(((System.currentTimeMillis() / 1000) > item.getValidUntil()) && (item.getValidUntil() > 0));

		// Mirrors the slant of the stamp labels for right-to-left layouts.
		final float deg = isRtl ? -45 : 45;

		if (isExpired)
		{
			String expiredText = LocalizationManager.getInstance().getTranslatedString(EXPIRED_KEY,
				getOverrideTranslation(), null);

			// Older devices cannot rotate views, so a separate stamp layout shows the text
			// unrotated.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				holder.stampLayoutExpired.setVisibility(View.VISIBLE);
				holder.stampExpiredText.setText(expiredText);
			}
			else
			{
				holder.expirationContainer.setVisibility(View.VISIBLE);

				holder.expiredTextView.setRotation(deg);
				holder.expiredTextView.setText(expiredText);
			}
		}

		// The claimed flag is looked up in preferences with the coupon id as key.
		boolean isClaimed = PreferencesWrapper.getBooleanValue(item.getId());

		// The claimed stamp needs a claimable coupon, a stored claim and no expiry, so an expired
		// coupon never shows both stamps.
		if (item.getClaim() && !isExpired && isClaimed)
		{
			String claimedText = LocalizationManager.getInstance().getTranslatedString(
				"{$HtmlTextCouponsCouponClaimed}",
				getOverrideTranslation(),
				null);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				holder.stampLayout.setVisibility(View.VISIBLE);
				holder.stampText.setText(claimedText);
			}
			else
			{
				holder.couponClaimLayout.setVisibility(View.VISIBLE);
				holder.couponClaimText.setText(claimedText);

				holder.couponClaimText.setRotation(deg);
			}
		}
	}
	
	/**
	 * Returns null when there is no controller or no active feed, which translations receive as
	 * their override argument.
	 */
	protected JSONObject getOverrideTranslation() {
		return mController == null || mController.getActiveFeed() == null ? null : mController.getActiveFeed().getCustomTranslation();
	}

	/**
	 * Holds the views of one row, filled by processNewRowType and read by bindRow.
	 */
	private static class CouponsViewHolder
	{
		TextView title;
		TextView description;
		ImageView image;

		TextView discountPercent;
		TextView discountSubTitle;
		TextView offerText;

		TextView validFrom;
		TextView validFromText;
		TextView validUntil;
		TextView validUntilText;

		ImageView iconImage;

		CheckedRelativeLayout expirationContainer;
		CheckedRelativeLayout couponClaimLayout;
		ImageView couponClaimImage;
		TextView couponClaimText;

		TextView expiredTextView;

		CheckedLinearLayout mainContainer;

		TextView stampText;
		CheckedRelativeLayout stampLayout;

		TextView stampExpiredText;
		CheckedRelativeLayout stampLayoutExpired;
	}

	/**
	 * Turns Unix seconds into a date string in the device's default time zone and locale; any
	 * value of 0 or less gives an empty string.
	 */
	public static String dateStringFromUNIXWithFormat(String format, long unixTimeDateSec)
	{
		String formattedDate = "";
		if (unixTimeDateSec > 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// Date takes milliseconds, so seconds are multiplied by 1000; for example 86400
			// becomes 86,400,000.
			Date date = new Date(unixTimeDateSec * 1000);
			try
			{
				formattedDate = sdf.format(date);
			}
			catch (Exception e)
			{
				// A formatting failure is only logged, and the empty string is returned.
				Utils.Log.v("Utils Class", "Error when trying to convert from String to Date String with Format");
			}
		}

		return formattedDate;
	}

}
