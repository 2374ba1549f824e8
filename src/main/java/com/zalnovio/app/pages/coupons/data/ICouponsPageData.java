/*
 * Declares the read-only views of the coupons page: a page whose feed has no header, feed items
 * with common fields plus type-specific discount data, and optional opening hours.
 */
package com.zalnovio.app.pages.coupons.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface ICouponsPageData extends IPageData<ICouponsPageData.ICouponsFeedData> {

    /**
     * Token strings for the share title and description, kept literally; this code does not
     * resolve them.
     */
    String LMS_SHARE_COUPON_TITLE = "{$HtmlTextCouponsShareTitle}";
    String LMS_SHARE_COUPON_DESCRIPTION = "{$HtmlTextCouponsShareDescription}";

    // Coupons Feed Data
    public interface ICouponsFeedData extends IPageData.IPageFeedData<Void, ICouponsFeedItemData> {
    }

    public interface ICouponsFeedItemData {
        /**
         * parseItem switches on these values; any other couponType, including a missing one read
         * as 0, leaves getType at 0.
         */
        static final int COUPON_TYPE_DISCOUNT           = 1;
        static final int COUPON_TYPE_CUSTOM_OFFER       = 2;
        static final int COUPON_TYPE_BUY_AND_GET        = 3;

        /**
         * Values expected from getDiscountOfferType; parseItem reads it only for discount coupons
         * and defaults it to 0, which none of these match.
         */
        static final int COUPON_OFFER_TYPE_DISCOUNT     = 1;
        static final int COUPON_OFFER_TYPE_FINAL_PRICE  = 2;
        static final int COUPON_OFFER_TYPE_CUSTOM_TEXT  = 3;
        static final int COUPON_OFFER_TYPE_CUSTOM_ICON  = 4;

        /**
         * Because parseItem defaults a missing discountType to 0, such items read as percent
         * discounts.
         */
        static final int COUPON_DISCOUNT_TYPE_PERCENT = 0;
        static final int COUPON_DISCOUNT_TYPE_MONEY = 1;

        String getId();

        String getTitle();

        String getCouponImage();

        String getCouponDescription();

        String getCouponDisclaimer();

        int getValidFrom();

        int getValidUntil();

        /**
         * Null when the item had no validity "hours" array.
         */
        ICouponsOpeningDates getOpeningDates();

        String getDealDetails();

        String getUrl();

        boolean getClaim();

        SocialInfo getShareInfo();

        int getType();

        String getOfferTitle();

        int getDiscountOfferType();

        double getPrice();

        String getIconImage();

        int getDiscountType();

        double getDiscount();

        String getCurrencySymbol();

        String getCurrency();
    }

    public interface ICouponsOpeningDates {
        boolean isAlwaysOpen();

        /**
         * Null only when the dates were built without an hours array.
         */
        List<ICouponsOpeningHours> getOpeningHours();
    }

    public interface ICouponsOpeningHours {
        List<Integer> getDays();
        String getStartHour();
        String getEndHour();
    }
}
