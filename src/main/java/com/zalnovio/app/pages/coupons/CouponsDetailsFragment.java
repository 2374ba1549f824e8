/*
 * Builds the detail screen for the coupon that the controller marks as current in its active feed.
 * onCreateView inflates a left-to-right or right-to-left layout, then fills and unhides views
 * section by section: texts and images, a price panel whose figures depend on coupon type and
 * offer type, validity dates, opening hours built by buildHoursItem, an HTML deal-details WebView,
 * a terms link, and a claim control whose state is kept in preferences under the coupon id. Labels
 * come from LocalizationManager, with the active feed's custom translation as the override.
 * setMultiPaneDisplay has to be called before the view is created to change the deal-details text
 * zoom.
 */
package com.zalnovio.app.pages.coupons;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData.ICouponsFeedItemData;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData.ICouponsOpeningDates;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData.ICouponsOpeningHours;
import com.zalnovio.app.utils.HTMLParsing;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail pane for one coupon; onCreateView reads everything through mController without null
 * checks, so the controller needs an active feed with a current item before the view is created.
 */
public class CouponsDetailsFragment extends ConduitFragment implements IMultiPaneSupport {
	
	/**
	 * Source of the active feed, its current coupon and the page translations; set once by the
	 * constructor.
	 */
	private ICouponsController mController;
	
	/**
	 * Read only by the deal-details setup in onCreateView, where true raises the WebView text zoom
	 * to 120 on API 14 and later.
	 */
	private boolean mIsMultiPaneDisplay = false;
	
	/** Private NumberFormat to format double to String */
	private NumberFormat formatter;
	
	/**
	 * Set at the start of each onCreateView from IAppData; it picks the RTL or LTR layout for the
	 * page and for each hours row, and it is passed to the HTML wrapper for the deal details.
	 */
	boolean mIsRtl;
	
	//////////////////////////////////////////////////////////////////////////////
	// Construction
	//////////////////////////////////////////////////////////////////////////////	

	public CouponsDetailsFragment(ICouponsController controller) {
		mController = controller;
		// formats amounts with up to 3 fraction digits
		formatter = new DecimalFormat("##.###");
	}

	/** For the system when it recreates the fragment: the controller of the page in focus. */
	public CouponsDetailsFragment() {
		// Takes whatever controller IAppData reports as in focus and casts it, so a controller of
		// another type fails here with a ClassCastException.
		this((ICouponsController) Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs());
	}
		
	//////////////////////////////////////////////////////////////////////////////
	// Overridden methods
	//////////////////////////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read before inflating so that the page layout, the hours rows and the HTML direction all
		// agree.
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		View root = inflater.inflate(mIsRtl ? R.layout.coupons_page_details_view_rtl : R.layout.coupons_page_details_view_ltr, container, false);
		
		// Every section below reads from this one item.
		ICouponsFeedItemData coupon = mController.getActiveFeed().getCurrentFeedItem();
		
		((TextView) root.findViewById(R.id.title)).setText(coupon.getTitle());
		TextView descriptionView = (TextView) root.findViewById(R.id.description);
		
		// The description view is optional in the layout, so it is filled only when found; the
		// other views are used without a null check.
		if (descriptionView != null) {
			// HTMLParsing turns the description markup into spans, which is why the text is set as
			// a SPANNABLE buffer.
			descriptionView.setText(HTMLParsing.transformHtml(descriptionView, coupon.getCouponDescription()), TextView.BufferType.SPANNABLE);
		}

		ImageLoader.getInstance().loadImage((ImageView) root.findViewById(R.id.image), coupon.getCouponImage());
		
		((TextView) root.findViewById(R.id.offer_text)).setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleOffer}", getOverrideTranslation(), null));
		
		// A type other than COUPON_TYPE_DISCOUNT, COUPON_TYPE_CUSTOM_OFFER or COUPON_TYPE_BUY_AND_GET,
		// or an offer type other than COUPON_OFFER_TYPE_DISCOUNT, COUPON_OFFER_TYPE_FINAL_PRICE or
		// COUPON_OFFER_TYPE_CUSTOM_ICON within a discount coupon, leaves every discount view as the
		// layout inflated it.
		switch (coupon.getType()) {
			// Discount coupons unhide the discount panel and then branch on how the offer is
			// presented.
			case ICouponsFeedItemData.COUPON_TYPE_DISCOUNT:
				root.findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
				
				switch (coupon.getDiscountOfferType()) {
					case ICouponsFeedItemData.COUPON_OFFER_TYPE_DISCOUNT:
						String display = "";
						if (coupon.getDiscountType() == ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_MONEY){
							// The formatter drops trailing fraction zeros: a money discount of
							// 20.0 with symbol $ shows $20, and 12.5 percent shows 12.5%. A
							// discount type that is neither money nor percent leaves display
							// empty.
							display = coupon.getCurrencySymbol() + formatter.format(coupon.getDiscount());
						}
						else if (coupon.getDiscountType() == ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_PERCENT)
							display = formatter.format(coupon.getDiscount()) + "%";
						
						((TextView) root.findViewById(R.id.discount_percent)).setText(display);
						root.findViewById(R.id.discount_percent).setVisibility(View.VISIBLE);
						
						((TextView) root.findViewById(R.id.discount_sub_title)).setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsPriceOff}", getOverrideTranslation(), null));
						
						root.findViewById(R.id.discount_sub_title).setVisibility(View.VISIBLE);

						if (coupon.getDiscountType() == ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_MONEY) { // absolute
							// Money discount: price 200 and discount 50 give a new price of 150,
							// and the saving column shows (int)((1 - 150/200) * 100) = 25%, with
							// the cast dropping any fraction.
							double newPrice = coupon.getPrice() - coupon.getDiscount();
							setDiscountLayout(root, 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice()), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
									coupon.getCurrencySymbol() + formatter.format(newPrice), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleNewPrice}", getOverrideTranslation(), null), 
									String.valueOf((int)((1 - (newPrice / coupon.getPrice())) * 100)) + "%", 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null));
						} else if (coupon.getDiscountType() == ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_PERCENT) { // percent
							// Percent discount: price 80 at 25 gives (100 - 25) * 80 / 100 = 60 as
							// the new price, and the saving column shows 80 - 60 = 20 with the
							// currency symbol rather than as a percent.
							double newPrice = (100 - coupon.getDiscount()) * coupon.getPrice() / 100;
							setDiscountLayout(root, 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice()), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
									coupon.getCurrencySymbol() + formatter.format(newPrice), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleNewPrice}", getOverrideTranslation(), null), 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice() - newPrice), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null));
						}
						
						break;
					case ICouponsFeedItemData.COUPON_OFFER_TYPE_FINAL_PRICE:
						
						// Stays 0 when the discount type is neither money nor percent, so the
						// headline then shows 0 and the panel keeps its inflated texts.
						double displayPrice = 0;
						
						if (coupon.getDiscountType() == ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_MONEY) { // absolute
							displayPrice = coupon.getPrice() - coupon.getDiscount();
							// Here the middle column shows the discount amount itself rather than
							// the new price; price 200 less 50 gives displayPrice 150 and a 25%
							// saving.
							setDiscountLayout(root, 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice()), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
									coupon.getCurrencySymbol() + formatter.format(coupon.getDiscount()), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleDiscount}", getOverrideTranslation(), null), 
									String.valueOf((int)((1 - (displayPrice / coupon.getPrice())) * 100)) + "%", 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null));
						} else if (coupon.getDiscountType() == ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_PERCENT) { // percent
							// As in the list, the discounted price keeps its fraction: price 80.5
							// at 25% gives 60.375 and a saving of 20.125.
							displayPrice = coupon.getPrice() * (1 - coupon.getDiscount() / 100);
							setDiscountLayout(root, 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice()), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
									formatter.format(coupon.getDiscount()) + "%", 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleDiscount}", getOverrideTranslation(), null), 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice() - displayPrice),
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null));
						}
												
						((TextView) root.findViewById(R.id.discount_percent)).setText(formatter.format(displayPrice));
						// The headline shows the final price without the currency symbol, unlike
						// the panel columns set above.
						root.findViewById(R.id.discount_percent).setVisibility(View.VISIBLE);
					
						break;
						
					case ICouponsFeedItemData.COUPON_OFFER_TYPE_CUSTOM_ICON:
						// Custom-icon offers swap the coupon details block for a large copy of the
						// coupon image, yet still fill the same price panel as a plain discount.
						ImageLoader.getInstance().loadImage((ImageView) root.findViewById(R.id.icon_image_large), coupon.getCouponImage());
						root.findViewById(R.id.icon_image_large_layout).setVisibility(View.VISIBLE);
						root.findViewById(R.id.coupon_details_layout).setVisibility(View.GONE);

						if (coupon.getDiscountType() == ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_MONEY) { // absolute
							double newPrice = coupon.getPrice() - coupon.getDiscount();
							setDiscountLayout(root, 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice()), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
									coupon.getCurrencySymbol() + formatter.format(newPrice), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleNewPrice}", getOverrideTranslation(), null), 
									String.valueOf((int)((1 - (newPrice / coupon.getPrice())) * 100)) + "%", 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null));
						} else if (coupon.getDiscountType() == ICouponsFeedItemData.COUPON_DISCOUNT_TYPE_PERCENT) { // percent
							double newPrice = (100 - coupon.getDiscount()) * coupon.getPrice() / 100;
							setDiscountLayout(root, 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice()), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
									coupon.getCurrencySymbol() + formatter.format(newPrice), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleNewPrice}", getOverrideTranslation(), null), 
									coupon.getCurrencySymbol() + formatter.format(coupon.getPrice() - newPrice), 
									LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null));
						}
					
						break;
				}
				break;
			// Custom offers show only the large image; the discount panel and its figures stay as
			// inflated.
			case ICouponsFeedItemData.COUPON_TYPE_CUSTOM_OFFER:
				ImageLoader.getInstance().loadImage((ImageView) root.findViewById(R.id.icon_image_large), coupon.getCouponImage());
				root.findViewById(R.id.icon_image_large_layout).setVisibility(View.VISIBLE);
				root.findViewById(R.id.coupon_details_layout).setVisibility(View.GONE);
				break;
			// Buy-and-get coupons put the offer title in the headline view instead of a number.
			case ICouponsFeedItemData.COUPON_TYPE_BUY_AND_GET: // offer
				((TextView) root.findViewById(R.id.discount_percent)).setText(coupon.getOfferTitle());
				root.findViewById(R.id.discount_percent).setVisibility(View.VISIBLE);
				break;
		}
		
		// A blank disclaimer leaves the disclaimer view as inflated.
		if (!Utils.Strings.isBlankString(coupon.getCouponDisclaimer())){
			((TextView) root.findViewById(R.id.disclaimer)).setText(coupon.getCouponDisclaimer());
			root.findViewById(R.id.disclaimer).setVisibility(View.VISIBLE);
		}
		
		// Share
		addShare(coupon, new AQuery(root));
		
		// Expiration
		if (coupon.getValidFrom() > 0 || coupon.getValidUntil() > 0) {
			// Validity dates are Unix seconds, and 0 or less means unset. The heading shows when
			// either end is set, and each end's label and dd/MM/yyyy date show only when that end
			// is set.
			root.findViewById(R.id.expiration).setVisibility(View.VISIBLE);
			root.findViewById(R.id.expiration_layout).setVisibility(View.VISIBLE);
			((TextView) root.findViewById(R.id.expiration)).setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleValidity}", getOverrideTranslation(), null));
			
			if (coupon.getValidFrom() > 0) {
				((TextView) root.findViewById(R.id.valid_from)).setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsValidFrom}", getOverrideTranslation(), null));
				root.findViewById(R.id.valid_from).setVisibility(View.VISIBLE);
				
				((TextView) root.findViewById(R.id.valid_from_text)).setText(CouponsListFragment.dateStringFromUNIXWithFormat("dd/MM/yyyy", coupon.getValidFrom()));
				root.findViewById(R.id.valid_from_text).setVisibility(View.VISIBLE);
			}
			if (coupon.getValidUntil() > 0) {
				((TextView) root.findViewById(R.id.valid_until)).setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsValidUntil}", getOverrideTranslation(), null));
				root.findViewById(R.id.valid_until).setVisibility(View.VISIBLE);
				
				((TextView) root.findViewById(R.id.valid_until_text)).setText(CouponsListFragment.dateStringFromUNIXWithFormat("dd/MM/yyyy", coupon.getValidUntil()));
				root.findViewById(R.id.valid_until_text).setVisibility(View.VISIBLE);
			}
		}
		
		LocalizationManager localizationManager = LocalizationManager.getInstance();
		// Opening Hours
		ICouponsOpeningDates openingDates = coupon.getOpeningDates();
		// Opening hours show only when the coupon has opening dates with at least one entry;
		// otherwise main_hours_layout keeps its inflated visibility.
		if(openingDates !=null){
			List<ICouponsOpeningHours> openingHoursList = openingDates.getOpeningHours();
			// Rows are added to hours_layout, while main_hours_layout is the part that gets
			// unhidden.
			CheckedLinearLayout hoursLayout = (CheckedLinearLayout) root.findViewById(R.id.hours_layout);
			JSONObject translation = mController.getActiveFeed().getCustomTranslation();
			if(openingHoursList != null && openingHoursList.size() > 0){
				CheckedRelativeLayout mainHoursLayout = (CheckedRelativeLayout) root.findViewById(R.id.main_hours_layout);
				mainHoursLayout.setVisibility(View.VISIBLE);
				// Seven day labels from the active feed's translation, in key order _day1s to
				// _day7s; buildHoursItem picks from them by index modulo 7.
				String[] dayNames = {
						localizationManager.getTranslatedString("_day1s", translation, null),
						localizationManager.getTranslatedString("_day2s", translation, null),
						localizationManager.getTranslatedString("_day3s", translation, null),
						localizationManager.getTranslatedString("_day4s", translation, null),
						localizationManager.getTranslatedString("_day5s", translation, null),
						localizationManager.getTranslatedString("_day6s", translation, null),
						localizationManager.getTranslatedString("_day7s", translation, null),
				};
				buildHoursItem(inflater, hoursLayout, dayNames, openingHoursList);
			}
		}

		
		//Deal Details
		if(!Utils.Strings.isBlankString(coupon.getDealDetails())){
			root.findViewById(R.id.deal_details_text).setVisibility(View.VISIBLE);
			((TextView) root.findViewById(R.id.deal_details_text)).setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTitleDealDetails}", getOverrideTranslation(), null));
			
			// Deal details arrive as HTML and are rendered in a WebView, and only when they are
			// not blank.
			WebView dealDetailsWebView = (WebView) root.findViewById(R.id.deal_details);
			dealDetailsWebView.setVisibility(View.VISIBLE);
			dealDetailsWebView.setHorizontalScrollBarEnabled(false);
			// setting web view contents, size
			dealDetailsWebView.clearCache(true);
			// Cache and history are cleared before loading, so the view starts from this coupon's
			// content alone.
			dealDetailsWebView.clearHistory();
			WebSettings settings = dealDetailsWebView.getSettings();
			settings.setFixedFontFamily("DroidSansHebrew.ttf");
			settings.setDefaultFontSize(18);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			// Multi-pane display enlarges the text to 120 percent; setTextZoom exists only from
			// API 14, hence the version check.
			if (isMultiPaneDisplay() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				settings.setTextZoom(120);
			}
			// With a null base URL the page loads as about:blank; the RTL flag is passed into the
			// style wrapper around the HTML.
			dealDetailsWebView.loadDataWithBaseURL(null, Utils.UI.wrapHTMLWithStyle(getResources(), coupon.getDealDetails(), mIsRtl, null, null), "text/html", "UTF-8", null);
			dealDetailsWebView.setBackgroundColor(Color.TRANSPARENT);
			// The software layer is set on the whole root view, not only on the WebView, and only
			// from API 11, where setLayerType exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}			
		}

		// link
		final TextView termsAndConditions = (TextView) root.findViewById(R.id.coupon_detail_page_terms_link);
		
		final String termAmdConditionsUrl = validateUrl(coupon.getUrl());
		if (!Utils.Strings.isBlankString(coupon.getUrl()) && termAmdConditionsUrl != null) {
			termsAndConditions.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsTermsTitle}", getOverrideTranslation(), null));
			termsAndConditions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the normalized url, not the raw one, in the app's internal browser.
					Utils.Navigation.openInternalBrowser(getActivity(), termAmdConditionsUrl, true);
				}
			});
		} else {
			termsAndConditions.setVisibility(View.GONE);
		}
		
		// claim
		boolean isExpired = false;
		// Expiry compares the current time in Unix seconds with validUntil; a validUntil of 0 or
		// less never marks the coupon expired.
		if ( (System.currentTimeMillis() / 1000) > coupon.getValidUntil() && coupon.getValidUntil() > 0) {
			isExpired = true;
		}
		if (isExpired) {
			root.findViewById(R.id.expiredContainer).setVisibility(View.VISIBLE);
		}
		
		// Claim state lives in preferences keyed by the coupon id, so it survives rebuilding the
		// view.
		boolean isClaimed = PreferencesWrapper.getBooleanValue(coupon.getId());
		
		final TextView couponClaimText = (TextView) root.findViewById(R.id.coupon_claim_text);
		final ImageView couponClaimImage = (ImageView) root.findViewById(R.id.coupon_claim_image);
		
		// There are three outcomes: claimed shows the check and the claimed text, unclaimed shows
		// the claim button, and a non-claimable or expired coupon leaves the claim layout as
		// inflated.
		if (isClaimed && coupon.getClaim() && !isExpired ) {
			root.findViewById(R.id.coupon_claim_layout).setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(couponClaimImage, R.raw.check, false);
			couponClaimImage.setVisibility(View.VISIBLE);
			couponClaimText.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsCouponClaimedLongText}", getOverrideTranslation(), null));
			couponClaimText.setVisibility(View.VISIBLE);
		}
		
		else if (!isClaimed && coupon.getClaim() && !isExpired) {
			// The unclaimed branch shows the button, which is the only control here that sets the
			// claimed flag.
			root.findViewById(R.id.coupon_claim_layout).setVisibility(View.VISIBLE);
			
			final TextView claimButton = (TextView) root.findViewById(R.id.coupon_claim_text_button);
			
			
			claimButton.setVisibility(View.VISIBLE);
			claimButton.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsClaimButton}", getOverrideTranslation(), null));
			claimButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is saved first, so the claimed state holds even if the view is
					// rebuilt. The button is then hidden and replaced by the same check image and
					// text that the claimed branch shows.
					PreferencesWrapper.saveBoolean(coupon.getId(), true, true);
					claimButton.setVisibility(View.GONE);
					couponClaimImage.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().loadImage(couponClaimImage, R.raw.check, false);
					couponClaimText.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextCouponsCouponClaimedLongText}", getOverrideTranslation(), null));
					couponClaimText.setVisibility(View.VISIBLE);
					
					// analytics
					IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
					// Records the claim together with the coupon id and asks for immediate
					// dispatch.
					analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).
							action(10).couponId(coupon.getId()).shouldDispatchImmediate(true).build());
					
				}
			});
		}
		
		// Runs last, so the colour pass sees every view made visible and every hours row added
		// above.
		LayoutApplier.getInstance().applyColors(root);
		
		return root;
	}
		
	/**
	 * leftText and leftSubText fill left_top and left_bottom, centerText and centerSubText fill
	 * center_top and center_bottom, rightText and rightSubText fill right_top and right_bottom.
	 * Callers pass the original price first, the new price or discount second, and the saving
	 * third.
	 */
	private void setDiscountLayout(View root, String leftText, String leftSubText, String centerText, String centerSubText, String rightText, String rightSubText){
		((TextView) root.findViewById(R.id.left_top)).setText(leftText);
		((TextView) root.findViewById(R.id.left_bottom)).setText(leftSubText);
		((TextView) root.findViewById(R.id.center_top)).setText(centerText);
		((TextView) root.findViewById(R.id.center_bottom)).setText(centerSubText);
		((TextView) root.findViewById(R.id.right_top)).setText(rightText);
		((TextView) root.findViewById(R.id.right_bottom)).setText(rightSubText);
	}
	
	/**
	 * Null-safe source of the override translation for the labels; returns null when there is no
	 * controller or no active feed.
	 */
	protected JSONObject getOverrideTranslation() {
		return (mController != null && mController.getActiveFeed() != null) ? mController.getActiveFeed().getCustomTranslation() : null;
	}
	
	/**
	 * Builds the share payload from the application link as url plus a translated title and body,
	 * then attaches a share button through aq.
	 */
	public void addShare(ICouponsFeedItemData coupon, AQuery aq) {
		// Share
		String appName = getActivity().getString(R.string.app_name);
		String offerTitle = coupon.getOfferTitle();
		HashMap<String,String> shareParams = new HashMap<String,String>();
		shareParams.put("appName", appName);
		shareParams.put("offerTitle", offerTitle);

		JSONObject socialInfoJson = new JSONObject();
		String appLink = Injector.getInstance().inject(IAppData.class).getApplicationLink();
		// The share title and body use the active feed's custom translation. The body also fills
		// in the appName and offerTitle placeholders from shareParams.
		String title = LocalizationManager.getInstance().getTranslatedString(ICouponsPageData.LMS_SHARE_COUPON_TITLE, mController.getActiveFeed().getCustomTranslation(), null);
		String emailBody = LocalizationManager.getInstance().getTranslatedString(ICouponsPageData.LMS_SHARE_COUPON_DESCRIPTION, mController.getActiveFeed().getCustomTranslation(), shareParams);
		
		try {
			// putOpt skips a null value, so a missing app link or translation leaves that key out;
			// a JSONException is swallowed, keeping whatever keys were already put.
			socialInfoJson.putOpt("url", appLink);
			socialInfoJson.putOpt("title", title);
			socialInfoJson.putOpt("emailBody", emailBody);
		} catch (JSONException e) {
		}

		Utils.UI.addShareButton(SocialInfo.build(socialInfoJson), aq, getActivity(), getOverrideTranslation());
	}
	
	/**
	 * Adds one row for each weekday that has hours, in week order from the translated first day,
	 * and each row lists all ranges for that day.
	 */
	private void buildHoursItem(LayoutInflater inflater, LinearLayout container, String[] dayNames, List<ICouponsOpeningHours> openingHours) {
		// The first day comes from the page data's custom translation when it parses as an
		// integer; blank or non-numeric values keep the Calendar.SUNDAY default of 1.
		int firstDayOfWeek = FIRST_DAY_OF_WEEK_DEFAULT;
		String firtsDayOfWeekStr = LocalizationManager.getInstance().getTranslatedString("{$_firstDayOfWeek}", mController.getIPageData().getCustomTranslation(), null);
		if(!Utils.Strings.isBlankString(firtsDayOfWeekStr)){
			try {
				firstDayOfWeek = Integer.parseInt(firtsDayOfWeekStr);
			} catch (NumberFormatException e) {
			}
		}
		
		// Groups entries by day number: an entry that lists several days lands in each of their
		// lists, and an entry that lists the same day twice is added twice.
		Map<Integer, List<ICouponsOpeningHours>> hoursForDays = new HashMap<Integer, List<ICouponsOpeningHours>>(7);
		
		for(ICouponsOpeningHours openingHour : openingHours){
			List<Integer> days = openingHour.getDays();
			for(int day : days){
				List<ICouponsOpeningHours> hours = hoursForDays.get(day);
				if(hours == null){
					hours = new ArrayList<ICouponsOpeningHours>();
					hoursForDays.put(day, hours);
				}
				hours.add(openingHour);
			}
		}
		
		// With the default first day 1, index runs 1, 2, ... 6, then (1 + 6) % 7 = 0 is lifted to
		// 7, so keys 1 through 7 are visited in order. Days without entries get no row.
		for(int day=0; day<7; day++){
			int index = ((firstDayOfWeek + day) % 7);
			if(index < firstDayOfWeek) index += 7;
			List<ICouponsOpeningHours> hours = hoursForDays.get(index);
			if(hours != null && hours.size() > 0){
				View hoursRow = inflater.inflate(mIsRtl ? R.layout.coupons_item_hours_rtl : R.layout.coupons_item_hours_ltr, container, false);
				TextView daysText = (TextView) hoursRow.findViewById(R.id.days_text);
				TextView hoursText = (TextView) hoursRow.findViewById(R.id.hours_text);
				StringBuilder sb= new StringBuilder();
					for(ICouponsOpeningHours hour : hours){
						if(sb.length() != 0)
							sb.append("\n");
						// Times are padded to five characters with one leading zero: 9:30 becomes
						// 09:30, while 14:00 is kept. Several ranges for one day are joined by
						// line breaks.
						sb.append((hour.getStartHour().length()==5? hour.getStartHour() : "0" + hour.getStartHour()))
						.append(" - ").
						append(hour.getEndHour().length()==5? hour.getEndHour() : "0" + hour.getEndHour());
					}
				hoursText.setText(sb);
				// index % 7 maps key 7 to dayNames[0] and keys 1 to 6 to dayNames[1] through
				// dayNames[6].
				daysText.setText(dayNames[index%7]);
				container.addView(hoursRow);
			}
		}
	}
	
	/**
	 * Must be set before onCreateView to take effect, since only the deal-details setup reads it.
	 */
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mIsMultiPaneDisplay = multiPaneDisplay;
	}

	public boolean isMultiPaneDisplay() {
		return mIsMultiPaneDisplay;
	
	}
	
	/**
	 * Calendar.SUNDAY is 1, the starting key that buildHoursItem uses when no first day is
	 * translated.
	 */
	public static final int FIRST_DAY_OF_WEEK_DEFAULT = Calendar.SUNDAY;
	
	// Prepends http:// when the url has neither an http:// nor an https:// scheme
	private String validateUrl(String url) {
		
		String validatedUrl = null;
		if (url == null || url.length() == 0){
			validatedUrl = null;
		} else if (((url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://")) | (url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://")))){
			validatedUrl = url;
		} else if (!((url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://")) | (url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://")))){
			validatedUrl = "http://" + url;
		}
		return validatedUrl;
		
	}

}
