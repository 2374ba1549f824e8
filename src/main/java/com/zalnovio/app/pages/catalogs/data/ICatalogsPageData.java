package com.zalnovio.app.pages.catalogs.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * Page data whose contents are catalogs: a header and a list of entries, each a category or an
 * item for sale.
 */
public interface ICatalogsPageData extends IPageData<ICatalogsPageData.ICatalogsFeedData> {

    /**
     * A catalog's header; a later page of results without one keeps the earlier header.
     */
    interface ICatalogHeader {
        String getName();
        String getDescription();
        String getHeaderImage();
    }

    /**
     * One catalog entry. The string getters never return null; a missing value is "".
     */
    interface ICatalogsFeedItemData {
        String getName();
        String getDescription();

        /** True for an item for sale, false for a category. */
        boolean isItem();

        /** The price as a number; NaN when there is none or it is not a number. */
        double getPriceValue();

        /** The price as the backend sent it. */
        String getPrice();

        String getCurrencySign();

        /** The entry's picture in lists. */
        String getMainImage();

        /** The item's up to three pictures in its details. */
        String getMain1Image();
        /**
         * Each is "" when the item has fewer pictures than its place.
         */
        String getMain2Image();
        String getMain3Image();

        String getStoreLink();
        String getEmail();
        String getWebLink();

        /** HTML text shown in the details. */
        String getDetails();
    }

    /**
     * The page constructors cast it to the page data's own implementation, so only feeds built
     * there can be searched or opened as categories.
     */
    interface ICatalogsFeedData extends IPageData.IPageFeedData<ICatalogHeader, ICatalogsFeedItemData> {
    }
}
