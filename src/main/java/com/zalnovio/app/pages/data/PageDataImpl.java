/*
 * Holds a page's identity, layout, navigation style, background, orientations, translation
 * overrides and its list of contents, filled either by copying another IPageData or by parsing
 * page JSON. The JSON constructor reads the top-level fields, then takes the content array from
 * "meta" through getFeedsArray, turns each entry into a content with the subclass's
 * buildContentData and keeps the non-null ones through addFeed. The nested meta.layout.meta object
 * supplies navigation, background and orientations. The selected-content index starts as
 * INVALID_INDEX and becomes 0 on first read once contents exist.
 */
package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PageDataImpl<C extends IPageData.IPageContent> implements IPageData<C> {

	
	private static final String KEY_ARR_FEEDS = "feeds";
	private static final String KEY_ARR_CHANNELS = "channels";
    private static final String KEY_ARR_ITEMS = "items";
	
	protected static final String KEY_META = "meta";
	public static final String KEY_ORIENTATION = "orientation";
	
	// Keys
	private static final String TYPE_KEY = "type";
	private static final String ICON_KEY = "icon";
	private static final String LABEL_KEY = "label";
	private static final String ID_KEY = "id";
	
	private static final String FEEDS_SELECTION_TYPE_KEY = "selectionType";
	private static final String BACKGROUND_IMAGE_KEY = "bgImage";
	
	private static final String LAYOUT_KEY = "layout";
	protected static final String PAGE_LAYOUT_KEY = "pageLayout";
	
	private static final String KEY_TRANSLATION_OVERRIDE = "overrideTranslation";
	
	public static final int DEFAULT_LAYOUT = 0;

	/**
	 * Page-wide orientation; used for handset or tablet whenever their own value is
	 * ORIENTATION_NOT_SPECIFIED.
	 */
	private int mPageOrientation = IPageData.ORIENTATION_NOT_SPECIFIED;
    private int mOrientationHandset = IPageData.ORIENTATION_NOT_SPECIFIED;
    private int mOrientationTablet = IPageData.ORIENTATION_NOT_SPECIFIED;
	
	// Fields
	private String mBGImage;
	private String mType;
	private String mLabel;
	private String mIcon;
	private String mId;
	private int mFeedNavigation;
	private int mLayout;
	private JSONObject mCustomTranslation;
    protected int mSelectedContent;
    /**
     * Created on the first non-null content, so it is null rather than empty for a page with no
     * usable contents.
     */
    protected List<C> mContentItems;
	
	/**
	 * Copies only identity, background, navigation, translation and layout; the content list stays
	 * null and the orientations stay ORIENTATION_NOT_SPECIFIED, so the copy reports missing data
	 * until contents are added.
	 */
	public PageDataImpl(IPageData other) {
		if (null != other) {
			this.mId = other.getId();
			this.mType = other.getType();
			this.mLabel = other.getLabel();
			this.mIcon = other.getIcon();
			
			this.mBGImage = other.getCustomBackground();
			this.mFeedNavigation = other.getContentsNavigation();
			this.mCustomTranslation = other.getCustomTranslation();
			this.mLayout = other.getLayout();
		}
	}

	/**
	 * pageDataJson must not be null, because optJSONObject is called on it directly. Defaults are
	 * set before meta is read, so any key missing from meta keeps them.
	 */
	public PageDataImpl(JSONObject pageDataJson) {
        this.mId 	 = ParseUtils.getStringValueNotNull(pageDataJson, ID_KEY);
        this.mType	 = ParseUtils.getStringValueNotNull(pageDataJson, TYPE_KEY);
        this.mLabel	 = ParseUtils.getStringValueNotNull(pageDataJson, LABEL_KEY);
        this.mIcon	 = ParseUtils.getStringValueNotNull(pageDataJson, ICON_KEY);
        
        // An overridable method is called from the constructor, so a subclass override runs before
        // the subclass's own fields are initialised.
        mFeedNavigation = getDefaultFeedNavigation();
        mLayout = DEFAULT_LAYOUT;
        this.mSelectedContent = INVALID_INDEX; // lazy init

        JSONObject metaJson = pageDataJson.optJSONObject(KEY_META);
        if (null != metaJson) {
            JSONArray feedsJsonArr = getFeedsArray(metaJson);
            int feedsArrLen = feedsJsonArr.length();
            for (int index = 0; index < feedsArrLen; index++) {
                // optJSONObject yields null for an entry that is not an object, so
                // buildContentData must accept null; addFeed then drops any null content.
                JSONObject feedJson = feedsJsonArr.optJSONObject(index);
                addFeed(buildContentData(feedJson));
            }
            
            mCustomTranslation = metaJson.optJSONObject(KEY_TRANSLATION_OVERRIDE);
            // Example: a pageLayout of -3 becomes DEFAULT_LAYOUT 0, and a missing pageLayout keeps
            // 0.
            mLayout = metaJson.optInt(PAGE_LAYOUT_KEY,mLayout);
            if (mLayout < 0) {
            	mLayout = DEFAULT_LAYOUT;
            }
            // Reuses metaJson to walk into meta.layout.meta; if either level is absent,
            // navigation, background and orientations keep their defaults.
            metaJson = metaJson.optJSONObject(LAYOUT_KEY);
            if (null != metaJson) {
                metaJson = metaJson.optJSONObject(KEY_META);
                if (null != metaJson) {
                    mFeedNavigation = metaJson.optInt(FEEDS_SELECTION_TYPE_KEY, mFeedNavigation);

                    mBGImage = ParseUtils.getStringValueNotNull(metaJson, BACKGROUND_IMAGE_KEY);
                    mOrientationHandset = metaJson.optInt(KEY_ORIENTATION_HANDSET, IPageData.ORIENTATION_NOT_SPECIFIED);
                    mOrientationTablet = metaJson.optInt(KEY_ORIENTATION_TABLET, IPageData.ORIENTATION_NOT_SPECIFIED);
                    mPageOrientation= metaJson.optInt(KEY_ORIENTATION,IPageData.ORIENTATION_NOT_SPECIFIED );
                }
            }
        }
    }
	
	/**
	 * Key priority is items, then channels, then feeds, decided by has() alone. If "items" exists
	 * but is not an array, optJSONArray gives null, the other keys are not tried, and an empty
	 * array comes back. Callers can always call length() on the result.
	 */
	protected static JSONArray getFeedsArray(JSONObject meta) {
		JSONArray result = null;
		
		if (null != meta) {
            if (meta.has(KEY_ARR_ITEMS)) {
                result = meta.optJSONArray(KEY_ARR_ITEMS);
            } else if (meta.has(KEY_ARR_CHANNELS)) {
                result = meta.optJSONArray(KEY_ARR_CHANNELS);
            } else {
                result = meta.optJSONArray(KEY_ARR_FEEDS);
            }
		}
		
		// Avoid returning null in case the JSONArray does not exist as key
		if (null == result) {
			result = new JSONArray();
		}
		
		return result;
	}

    protected void addFeed(C feedData) {
        if (null != feedData) {
            if (null == mContentItems) {
                mContentItems = new ArrayList<C>();
            }
            mContentItems.add(feedData);
        }
    }
	
	/**
	 * Receives each entry of the content array, possibly null; returning null skips that entry.
	 */
	protected abstract C buildContentData(JSONObject contentJson);
	
	protected int getDefaultFeedNavigation() {
		return IPageData.FEED_NAVIGATION_PAGER;
	}

    @Override
    public String getId() {
        return this.mId;
    }

    @Override
	public String getType() {
		return this.mType;
	}

    @Override
	public String getLabel() {
		return this.mLabel;
	}

    @Override
	public String getIcon() {
		return this.mIcon;
	}

    @Override
	public boolean isMissingData() {
        return null == mContentItems || 0 == mContentItems.size();
	}

    @Override
    public int getNumberOfContents() {
        // Returns -1, not 0, when no list exists.
        return (null != mContentItems) ? mContentItems.size() : -1;
    }

    @Override
    public List<IPageContent.IChannel> getContentsTitle() {
        // Returns null when no list exists; otherwise one entry per content in list order, holding
        // whatever getChannel returns.
        List<IPageContent.IChannel> channels = null;
        if (null != mContentItems) {
            channels = new ArrayList<IPageContent.IChannel>();
            for (C content : mContentItems) {
                channels.add(content.getChannel());
            }
        }
        return channels;
    }

    @Override
    public C getContent(int index) {
        // Bounds-checked: a negative index, an index past the end or a missing list gives null
        // instead of an exception.
        return (INVALID_INDEX < index && null != mContentItems && mContentItems.size() > index)
                ? mContentItems.get(index)
                : null;
    }

    @Override
    public C getCurrentContent() {
        return getContent(getCurrentContentIndex());
    }

    @Override
    public int getCurrentContentIndex() {
        // An empty or missing list forces INVALID_INDEX, and an unset index becomes 0 once
        // contents exist, so the first content is selected by default.
        if (null == mContentItems || 0 == mContentItems.size()) {
            mSelectedContent = INVALID_INDEX;
        } else {
            if (INVALID_INDEX == mSelectedContent) {
                mSelectedContent = 0;
            }
        }
        return mSelectedContent;
    }

    @Override
	public void setCurrentContentIndex(int contentIndex) {
        if (null == mContentItems) {
            mSelectedContent = INVALID_INDEX;
        } else {
            // Out-of-range values are ignored and the previous selection stays; with three
            // contents, setting 5 or -1 changes nothing.
            if (INVALID_INDEX < contentIndex && mContentItems.size() > contentIndex) {
                mSelectedContent = contentIndex;
            }
        }
	}

    @Override
    public int getContentsNavigation() {
        return mFeedNavigation;
    }
    
    @Override
    public int getLayout() {
    	return mLayout;
    }
    
    @Override
    public String getCustomBackground() {
    	return mBGImage;
    }
    
    @Override
    public int getOrientationHandset() {
    	// Example: with the handset value unset (0) and a page orientation of 2, this returns 2; a
    	// handset value of 1 wins over the page value.
    	return (IPageData.ORIENTATION_NOT_SPECIFIED == mOrientationHandset) ? mPageOrientation : mOrientationHandset;
    }
    
    @Override
    public int getOrientationTablet() {
    	return (IPageData.ORIENTATION_NOT_SPECIFIED == mOrientationTablet)? mPageOrientation :  mOrientationTablet;
    }

	@Override
	public JSONObject getCustomTranslation() {
		return this.mCustomTranslation;
	}
}
