/*
 * Shows a catalog feed as a list of its items beside a details panel for one entry, the feed's
 * current item. The data handler adds only entries whose isItem is true to the adapter, and
 * records for each list row that entry's index in the feed. A row tap uses this map to make the
 * entry current on the controller's active feed, then rebinds the panel. bindDetailsData fills the
 * panel and rebuilds three parallel lists of image URLs, titles and descriptions; the thumbnail
 * listeners index into these and the large image hands them to the gallery. Click listeners read
 * the entry field when tapped, so they follow each rebind, and an orientation change detaches and
 * reattaches the fragment to rebuild its views.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.HTMLParsing;
import com.zalnovio.app.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CatalogMultiDetailsFragment extends BaseListFragment<ICatalogsFeedData, ICatalogsFeedItemData>
{
    /**
     * Key looked up in LocalizationManager, together with the feed's custom translation, for the
     * buy-now label text.
     */
    public static final String COLLECTIONS_BUY_NOW_KEY="CollectionsBuyNow";

    /**
     * Entry shown in the details panel. It is set in onCreate and replaced on each row tap, and
     * the click listeners read it at tap time rather than capturing it.
     */
    private ICatalogsFeedItemData mEntry;
    /**
     * Gallery URLs, one for each non-blank main image of the current entry in main1, main2, main3
     * order. mTitleArray and mDescArray always get one entry per URL, so the three lists stay the
     * same length.
     */
    ArrayList<String> mImageArray = new ArrayList<String>();
    ArrayList<String> mTitleArray = new ArrayList<String>();
    ArrayList<String> mDescArray = new ArrayList<String>();
    /**
     * Gallery start position, an index into mImageArray. bindDetailsData resets it to 0 and
     * thumbnail taps move it.
     */
    private int mCurrentImageIndex;
    private ImageView mItemImage;
    private ImageView mItemMain1Image;
    private ImageView mItemMain2Image;
    private ImageView mItemMain3Image;
    private ImageView mEmailImage;
    private ImageView mLinkImage;
    private LinearLayout mItemBuyBtn;
    private TextView mBuyNow;
    private LinearLayout mThumbImagesLayout;
    /**
     * Last orientation seen, so setConfiguration rebuilds the view only when it really changes.
     */
    private int mOrientation;
    private View root;
    /**
     * Maps a list row position to that entry's index in the active feed. The two differ because
     * non-item entries are skipped when rows are added.
     */
    private HashMap<Integer,Integer> mIndexMap = new HashMap<Integer, Integer>();

    public CatalogMultiDetailsFragment(ICatalogsController controller)
    {
        super(controller);
    }

    /** For the system when it recreates the fragment: the controller of the page in focus. */
    public CatalogMultiDetailsFragment()
    {
        this((ICatalogsController) Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs());
    }

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The details entry comes from the feed's current item before any view exists;
        // bindDetailsData does nothing until both this and root are set.
        mEntry = mController.getActiveFeed().getCurrentFeedItem();
        mOrientation = getResources().getConfiguration().orientation;
    }

    protected int getLayoutRes()
    {
        // mIsRTL comes from the base class and selects the mirrored layout.
        return mIsRTL ? R.layout.catalog_multi_details_layout_rtl : R.layout.catalog_multi_details_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // root must be assigned before setupView, because bindDetailsData checks it for null and
        // looks every view up from it.
        root = super.onCreateView(inflater, container, savedInstanceState);
        setupView();
        return root;
    }

    private void setupView()
    {
        mEmailImage = (ImageView) root.findViewById(R.id.catalog_item_details_email);
        mLinkImage = (ImageView) root.findViewById(R.id.catalog_item_details_link);
        mBuyNow = (TextView) root.findViewById(R.id.catalog_item_details_buy_now);
        mItemBuyBtn = (LinearLayout) root.findViewById(R.id.catalog_item_details_btn_layout);
        mItemImage = (ImageView) root.findViewById(R.id.catalog_item_details_image);
        mItemMain1Image = (ImageView) root.findViewById(R.id.catalog_item_details_main1_image);
        mItemMain2Image = (ImageView) root.findViewById(R.id.catalog_item_details_main2_image);
        mItemMain3Image = (ImageView) root.findViewById(R.id.catalog_item_details_main3_image);

        mThumbImagesLayout = (LinearLayout) root.findViewById(R.id.catalog_details_images_thumb_layout);

        // Binding first fills mImageArray, which the image listeners set next read when tapped.
        bindDetailsData();
        populateImages();
        populateLinks();
        
        //Apply colors
        LayoutApplier.getInstance().applyColors(root);
    }

    private void populateLinks()
    {
        LocalizationManager localizationManager = LocalizationManager.getInstance();
        // The third argument is passed as null, and the lookup also receives the active feed's
        // custom translation.
        mBuyNow.setText(localizationManager.getTranslatedString(COLLECTIONS_BUY_NOW_KEY, getCustomTranslation(), null));
        // Listeners are attached whatever this first entry holds, as a later tapped entry may have
        // the link; bindDetailsData hides the matching views when blank.
        {
            mItemBuyBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // mEntry is read at click time, so the button opens the store link of
                    // whichever entry is shown now.
                    Utils.Navigation.openInternalBrowser(v.getContext(), mEntry.getStoreLink(), true);
                }
            });
        }

        {
            mEmailImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Builds a mailto URI from the entry's address and opens it through the same
                    // internal browser call as the links.
                    String mailto = "mailto:" + mEntry.getEmail();
                    Utils.Navigation.openInternalBrowser(v.getContext(), mailto, true);
                }
            });
        }

        {
            mLinkImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Utils.Navigation.openInternalBrowser(v.getContext(), mEntry.getWebLink(), true);
                }
            });
        }

    }

    private void populateImages()
    {
        mItemMain1Image.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // Each thumbnail's index is its image's place in mImageArray, which skips blank
                // main images; the first, when shown, is always at 0.
                mCurrentImageIndex = 0;
                ImageLoader.getInstance().loadImage(mItemImage,mEntry.getMain1Image());

            }
        });

        mItemMain2Image.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // The index comes from the URL's place in mImageArray. When main1 is blank, main2
                // sits at 0 rather than 1.
                mCurrentImageIndex = mImageArray.indexOf(mEntry.getMain2Image());
                ImageLoader.getInstance().loadImage(mItemImage,mEntry.getMain2Image());

            }
        });

        mItemMain3Image.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                mCurrentImageIndex = mImageArray.indexOf(mEntry.getMain3Image());
                ImageLoader.getInstance().loadImage(mItemImage,mEntry.getMain3Image());

            }
        });

        mItemImage.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                // Opens the gallery at mCurrentImageIndex over the parallel URL, title and
                // description arrays, with the remaining arguments passed as null.
                Utils.Navigation.showGallery(getActivity(), mCurrentImageIndex, mImageArray.toArray(new String[mImageArray.size()]), null, mTitleArray.toArray(new String[mTitleArray.size()]), mDescArray.toArray(new String[mDescArray.size()]), null, null, null);
            }
        });
    }

    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<ICatalogsFeedItemData> getDataHandler()
    {
        // Called with each batch of feed entries. It fills the list adapter and keeps mIndexMap in
        // step with it.
        return new AdapterController.AdapterDataSource.OnDataCompletionHandler<ICatalogsFeedItemData>()
        {
            @Override
            public void handleData(ArrayAdapter<ICatalogsFeedItemData> adapter, List<ICatalogsFeedItemData> items, boolean clearDataBeforeAddingItems)
            {
                //If clean data is requested, clean previous data
                if( clearDataBeforeAddingItems )
                {
                   adapter.clear();
                   // The map is cleared with the adapter, since its keys are adapter positions
                   // that restart from 0.
                   mIndexMap.clear();
                }
                
                for(ICatalogsFeedItemData item : items)
                {
                    //Only catalog items are listed; remember each one's index in the feed
                    if(item.isItem())
                    {
                        adapter.add(item);
                        // getPosition is asked right after add, so it returns the row the item has
                        // just taken; that row becomes the key onItemClicked looks up.
                        mIndexMap.put(adapter.getPosition(item), mController.getActiveFeed().getItemIndex(item));

                    }
                }
            }
        };
    }
    
    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId)
    {
        //Negative positions fall back to the first row
        position = position < 0 ? 0 : position;
        
        // The base class's per-feed selection array may not exist. When it does, the tapped row is
        // stored under this feed.
        if(null != mSelectedItemPosition)
        {
        	mSelectedItemPosition[feedIndex] = position;
        }
        
        // The position must be a row recorded by the data handler; the value is the feed index
        // that becomes the controller's current item.
        int feedItemIndex = mIndexMap.get(position);
        mController.getActiveFeed().setCurrentItemIndex(feedItemIndex);
        mEntry = mController.getActiveFeed().getCurrentFeedItem();
        
        // Only the details panel is rebound; the list itself is left unchanged.
        bindDetailsData();
    }



    @Override
    public void setConfiguration(Configuration configuration)
    {
        super.setConfiguration(configuration);

        // mOrientation is updated before the transaction, so repeated calls with the same
        // orientation do nothing. Detaching and attaching in one transaction recreates the view,
        // which picks up resources for the new orientation. commitAllowingStateLoss lets the
        // commit go through even after the host has saved its state.
        if (configuration.orientation != mOrientation)
        {
            mOrientation = configuration.orientation;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(this);
            ft.attach(this);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap()
    {
        HashMap<Integer,Pair<Integer,Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
        // One row type, 0, whose pair holds the left-to-right layout first and the right-to-left
        // one second.
        layouts.put(0, new Pair<Integer, Integer>(R.layout.catalog_multi_details_list_item, R.layout.catalog_multi_details_list_item_rtl));
        return layouts;
    }

    @Override
    public void processNewRowType(View rowView, int rowType)
    {
        CatalogItemViewHolder catalogViewHolder = new CatalogItemViewHolder();

        catalogViewHolder.catalogItemName = (TextView) rowView.findViewById(R.id.catalog_item_name);
        catalogViewHolder.catalogItemImage = (ImageView) rowView.findViewById(R.id.catalog_item_image);
        catalogViewHolder.catalogItemPrice = (TextView) rowView.findViewById(R.id.catalog_item_price);
        catalogViewHolder.catalogItemImageLayout = (LinearLayout) rowView.findViewById(R.id.catalog_item_image_layout);
        
        // The holder is stored under VIEW_HOLDER_TAG so bindRow can fetch the row's views without
        // searching them again.
        rowView.setTag(VIEW_HOLDER_TAG, catalogViewHolder);
    }

    @Override
    public void bindRow(View rowView, int rowType, ICatalogsFeedItemData item, int position, ViewGroup viewGroup)
    {
        CatalogItemViewHolder catalogViewHolder = (CatalogItemViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

        
        setValueIfNotEmpty(catalogViewHolder.catalogItemName, item.getName());
        
        // The blank check uses the price string, but the shown text is built from getPriceValue,
        // cast to float and formatted after the currency sign.
        if(!item.isItem() || Utils.Strings.isBlankString(item.getPrice()))
        {
            catalogViewHolder.catalogItemPrice.setVisibility(View.GONE);
        }
        else
        {
            catalogViewHolder.catalogItemPrice.setVisibility(View.VISIBLE);
            String priceStr = item.getCurrencySign() + LocalizationManager.getInstance().formatNumber((float)(item.getPriceValue()));
            setValueIfNotEmpty(catalogViewHolder.catalogItemPrice, priceStr);            
        }
        if(!Utils.Strings.isBlankString(item.getMainImage())) 
        {
            ImageLoader.getInstance().loadImage(catalogViewHolder.catalogItemImage, item.getMainImage());
        }
        else
        {
            // The placeholder is set explicitly so the row never keeps an image drawn there
            // earlier.
            catalogViewHolder.catalogItemImage.setImageResource(R.drawable.empty_image);
        }
    }

    /**
     * Caches a row's views between processNewRowType and bindRow. The image layout is looked up
     * but not read in bindRow.
     */
    private static class CatalogItemViewHolder
    {
        LinearLayout catalogItemImageLayout;
        TextView catalogItemName;
        TextView catalogItemPrice;
        ImageView catalogItemImage;
    }
    
    
    /**
     * Rebinds the whole panel from mEntry and resets the gallery state first, so no images from
     * the previous entry stay in the arrays.
     */
    private void bindDetailsData()
    {
        if(null != mEntry && null != root)
        {
        	mCurrentImageIndex = 0;
        	mImageArray.clear();
        	mTitleArray.clear();
        	mDescArray.clear();
        	
	        TextView itemName = (TextView) root.findViewById(R.id.catalog_item_details_name);
	        TextView itemPrice = (TextView) root.findViewById(R.id.catalog_item_details_price_value);
	        TextView itemPriceCents= (TextView) root.findViewById(R.id.catalog_item_details_price_cents);
	        LinearLayout itemPriceLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_price_layout);
	        TextView itemCurrency = (TextView) root.findViewById(R.id.catalog_item_details_price_currency);
	        TextView itemDescription = (TextView) root.findViewById(R.id.catalog_item_details_description);
	        ImageView emailImage = (ImageView) root.findViewById(R.id.catalog_item_details_email);
	        ImageView linkImage = (ImageView) root.findViewById(R.id.catalog_item_details_link);
	        LinearLayout itemBuyBtn = (LinearLayout) root.findViewById(R.id.catalog_item_details_btn_layout);
	        TextView itemDetails = (TextView) root.findViewById(R.id.catalog_item_details_details);
	        LinearLayout itemPriceBuyNowLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_price_buy_now_layout);
        
	        // The thumbnail strip is shown only when there is a second image; a lone main image
	        // needs no picker.
	        if(Utils.Strings.isBlankString(mEntry.getMain2Image()))
	        {
	        	mThumbImagesLayout.setVisibility(View.GONE);
	        }
	        else
	        {
	        	mThumbImagesLayout.setVisibility(View.VISIBLE);
	        }
	        
	        if(!Utils.Strings.isBlankString(mEntry.getMain1Image()))
	        {
	            mItemMain1Image.setVisibility(View.VISIBLE);
	            // The first image also becomes the large image. When it is blank, the large image
	            // shows a placeholder even if later images exist.
	            ImageLoader.getInstance().loadImage(mItemImage,mEntry.getMain1Image());	            
	            ImageLoader.getInstance().loadImage(mItemMain1Image,mEntry.getMain1Image());
	            mImageArray.add(mEntry.getMain1Image());
	            mTitleArray.add(mEntry.getName());
	            mDescArray.add("");
	        }
	        else
	        {
	        	// INVISIBLE rather than GONE keeps the thumbnail's space, so the other thumbnails
	        	// hold their positions.
	        	mItemMain1Image.setVisibility(View.INVISIBLE);
	            mItemImage.setImageResource(R.drawable.empty_image);
	        }
	        if(!Utils.Strings.isBlankString(mEntry.getMain2Image()))
	        {
	            mItemMain2Image.setVisibility(View.VISIBLE);
	            ImageLoader.getInstance().loadImage(mItemMain2Image,mEntry.getMain2Image());
	            mImageArray.add(mEntry.getMain2Image());
	            mTitleArray.add(mEntry.getName());
	            mDescArray.add("");
	        }
	        else
	        {
	        	mItemMain2Image.setVisibility(View.INVISIBLE);
	        }
	        if(!Utils.Strings.isBlankString(mEntry.getMain3Image()))
	        {
	            mItemMain3Image.setVisibility(View.VISIBLE);
	            ImageLoader.getInstance().loadImage(mItemMain3Image,mEntry.getMain3Image());
	            mImageArray.add(mEntry.getMain3Image());
	            mTitleArray.add(mEntry.getName());
	            mDescArray.add("");

	        }
	        else
	        {
	        	mItemMain3Image.setVisibility(View.INVISIBLE);
	        }
	        
	        itemName.setText(mEntry.getName());
	        itemDescription.setText(HTMLParsing.transformHtml(itemDescription, mEntry.getDescription()), TextView.BufferType.SPANNABLE);

	        if(!Utils.Strings.isBlankString(mEntry.getDetails()))
	        {
	            itemDetails.setVisibility(View.VISIBLE);
	            itemDetails.setText(HTMLParsing.transformHtml(itemDetails, mEntry.getDetails()), TextView.BufferType.SPANNABLE);
	        }
	        else
	        {
	            itemDetails.setVisibility(View.GONE);
	        }
	
	        // The combined price and buy-now row disappears only when both parts are empty: no
	        // store link, and a price of 0 or NaN.
	        if((Utils.Strings.isBlankString(mEntry.getStoreLink()) && (mEntry.getPriceValue() == 0 || Double.isNaN(mEntry.getPriceValue()))))
	        {
	             itemPriceBuyNowLayout.setVisibility(View.GONE);
	        }
	        else
	        {
	        	itemPriceBuyNowLayout.setVisibility(View.VISIBLE);
	        }
	        // A price of 0 or NaN counts as no price. Any other value is split into a whole part
	        // and two-digit cents below.
	        if(mEntry.getPriceValue() == 0 || Double.isNaN(mEntry.getPriceValue()))
	        {
	            itemPriceLayout.setVisibility(View.GONE);
	        }
	        else
	        {
	            itemPriceLayout.setVisibility(View.VISIBLE);
	            // Math.round gives whole cents as a long, and integer division by 100 drops them.
	            // For example, 12.5 becomes 1250 and then 12.
	            itemPrice.setText(LocalizationManager.getInstance().formatNumber((int)(Math.round(mEntry.getPriceValue() * 100) / 100)));
	            itemCurrency.setText(mEntry.getCurrencySign());
	            // Whole part and cents both come from the price rounded to whole cents, e.g. 12.5
	            // gives 12 and 50, 12.05 gives 5, shown as "05", and 12.999 gives 13 and no cents.
	            int cents = (int) (Math.round(mEntry.getPriceValue() * 100) % 100);
	            if (cents != 0)
	            {
	                itemPriceCents.setText((cents < 10 ? "0" : "") + cents);
	            }
	            else
	            {
	            	itemPriceCents.setText("");
	            }
	        }
	        
	        // The buy button, email and link views are hidden when their value is blank; their
	        // listeners stay attached regardless.
	        if(Utils.Strings.isBlankString(mEntry.getStoreLink()))
	        {
	            itemBuyBtn.setVisibility(View.GONE);
	        }
	        else
	        {
	        	itemBuyBtn.setVisibility(View.VISIBLE);
	        }
	        if(Utils.Strings.isBlankString(mEntry.getEmail()))
	        {
	            emailImage.setVisibility(View.GONE);
	        }
	        else
	        {
	        	emailImage.setVisibility(View.VISIBLE);
	        }
	        if(Utils.Strings.isBlankString(mEntry.getWebLink()))
	        {
	            linkImage.setVisibility(View.GONE);
	        }
	        else
	        {
	        	linkImage.setVisibility(View.VISIBLE);
	        }
        }
    }
    
    /**
     * Custom translations come from the active feed and are used for the buy-now label lookup.
     */
    private JSONObject getCustomTranslation()
    {
        return mController.getActiveFeed().getCustomTranslation();
    }

}
