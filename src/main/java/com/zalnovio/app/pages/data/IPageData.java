package com.zalnovio.app.pages.data;

import java.util.List;

import org.json.JSONObject;

/**
 * Data to control page contents
 */
public interface IPageData<C extends IPageData.IPageContent> {
    /**
     * Author of a page's content; only the three string getters are declared here.
     */
    public static interface IUser {
        public String getName();
        public String getImageUrl();
        public String getAccountName();
    }

    /**
     * One selectable content of a page (a feed or channel), addressed by index through IPageData.
     */
    interface IPageContent {

        interface IChannel {
            interface ImageCallback {
                /**
                 * Receives the image result as an array of strings.
                 */
                void success(String[] image);
            }

            String getTitle();
            /**
             * Result arrives through the callback.
             */
            void getImage(ImageCallback callback);
        }

        String getId();
        String getTitle();

        /**
         * Indicates whether the content object has the necessary data
         *
         * @return true if the data is missing or incomplete, else false
         */
        boolean isMissingData();

        /**
         * Get the content's metadata translation
         *
         * @return <code>JSONObject</code> containing the key-value translation, otherwise <code>null</code> if no translation is present
         */
        JSONObject getCustomTranslation();

        IChannel getChannel();
    }

    interface IPageFeedData<H, I> extends IPageContent {
        /**
         * Idle when no request is pending; the other states tell which kind of request was last
         * started.
         */
        enum LoadingState {
            Idle, Initial, Next, Refresh
        }

        interface IPageFeedCallback<T, I> {
            /**
             * header and itemsList may be null when a request fails or returns nothing; hasMore
             * tells whether a next page can be requested.
             */
            void getFeedItemsResult(T header, List<I> itemsList, boolean hasMore);
        }

        H getHeader();

        int getFeedItemsCount();
        I getFeedItem(int itemIndex);

        I getCurrentFeedItem();
        int getCurrentItemIndex();
        void setCurrentItemIndex(int itemIndex);

        /**
         * Will try to get items from the beginning of the total list (if local list is empty)
         *
         * @param callback
         */
        void getFeedInitialItems(IPageFeedCallback<H, I> callback);

        void refreshFeedItems(IPageFeedCallback<H, I> callback);

        void getFeedNextItems(IPageFeedCallback<H, I> callback);

        LoadingState getLoadingState();

        /**
         * Position of an item in the loaded list.
         */
        int getItemIndex(I item);
    }

    /**
     * Values returned by getContentsNavigation.
     */
    int FEED_NAVIGATION_NONE = 0;
    int FEED_NAVIGATION_TABS = 1;
    int FEED_NAVIGATION_SPINNER = 2;
    int FEED_NAVIGATION_PAGER = 3;
    int FEED_NAVIGATION_THUMBNAIL = 4;

    /**
     * Returned or stored when there is no content or item to point at.
     */
    int INVALID_INDEX = -1;

    /**
     * Orientation values; ORIENTATION_NOT_SPECIFIED (0) is what a page reports when no orientation
     * is set.
     */
    int ORIENTATION_PORTRAIT = 1;
    int ORIENTATION_LANDSCAPE = 2;
    int ORIENTATION_NOT_SPECIFIED = 0;

    String KEY_ORIENTATION_HANDSET = "orientation-handset";
    String KEY_ORIENTATION_TABLET = "orientation-tablet";

    String getId();
    String getLabel();
    String getType();
    String getIcon();

    /**
     * Indicates whether the page object has the necessary data
     * @return true if the data is missing or incomplete, else false
     */
    boolean isMissingData();

    int getNumberOfContents();
    /**
     * One channel per content, in content order.
     */
    List<IPageContent.IChannel> getContentsTitle();

    C getContent(int index);
    C getCurrentContent();
    int getCurrentContentIndex();
    void setCurrentContentIndex(int contentIndex);
    int getContentsNavigation();

    int getLayout();
    String getCustomBackground();
    int getOrientationHandset();
    int getOrientationTablet();

    /**
     * Get the page metadata translation
     * @return <code>JSONObject</code> containing the key-value translation, otherwise <code>null</code> if no translation is present
     */
    JSONObject getCustomTranslation();
}
