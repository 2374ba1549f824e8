/*
 * Lists the entries of a catalog feed under a header that holds a search box, an optional header
 * image and the catalog's name and description. BaseListFragment is given one header type and one
 * row type, each mapped to a left-to-right and a right-to-left layout. processNewRowType stores a
 * view holder on each new row under VIEW_HOLDER_TAG and bindRow reads it back, so a row must go
 * through the former before it is bound. A search from the button or the Enter key hides the
 * keyboard and asks the controller to open a search feed for the typed text. Instances made for
 * search results never show the header image.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogHeader;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class CatalogsListFragment extends BaseListFragment<ICatalogsFeedData, ICatalogsFeedItemData> {
  
  // Search keys
  public static final String COLLECTIONS_SEARCH_PLACEHOLDER_KEY = "CollectionsSearchPlaceholder";
  /**
   * Placeholder parameter name; the search hint receives the catalog name under it.
   */
  public static final String CATEGORY_SEARCH_KEY = "category";

  /**
   * True for a list of search results. It only affects the header image.
   */
  private boolean mIsSearch = false;

  public CatalogsListFragment(ICatalogsController controller, boolean isSearch) {
    super(controller);
    mIsSearch = isSearch;
    
  }

  /** For the system when it recreates the fragment: the controller of the page in focus. */
  public CatalogsListFragment() {
    // A recreated fragment is always a non-search list. The cast throws a ClassCastException if
    // the controller in focus is not a catalogs controller.
    this((ICatalogsController) Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs(), false);
  }

  @Override
  public void setConfiguration(Configuration configuration) {
    super.setConfiguration(configuration);
  }

  @Override
  public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
    // Key 0 is the only header type, matching getHeaderType. The pair holds the left-to-right
    // layout first and the right-to-left one second.
    Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<>();
    layouts.put(0, new Pair<>(R.layout.catalog_page_header_item, R.layout.catalog_page_header_item_rtl));
    return layouts;
  }

  /**
   * Method used to close Android keyboard.
   */
  private void closeKeyboard() {
    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    View currentFocus = getActivity().getCurrentFocus();
    // With no focused view there is no window token, so nothing is hidden.
    if (currentFocus != null) {
      inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }
  
  @Override
  public int getHeaderType(ICatalogsFeedData feed) {
    // Every feed uses header type 0, the only key in getHeaderViewTypesMap.
    return 0;
  }

  @Override
  public boolean bindHeaderView(View view, final ICatalogsFeedData catalogsFeedData, int type) {
    final EditText searchEditText = (EditText) view.findViewById(R.id.catalog_search_text);
    View catalogSearchBtnLayout = view.findViewById(R.id.catalog_search_btn_layout);
    ICatalogHeader catalogHeader = catalogsFeedData.getHeader();
    
    // Set the hint with the catalog name
    HashMap<String, String> searchStringParams = new HashMap<>();
    searchStringParams.put(CATEGORY_SEARCH_KEY, catalogHeader.getName());
    // Looked up through the feed's translations with the catalog name filled in for the category
    // parameter, so a catalog named "Shoes" puts "Shoes" into the hint.
    String searchHintText = getFeedTranslatedString(COLLECTIONS_SEARCH_PLACEHOLDER_KEY, searchStringParams);
    searchEditText.setHint(searchHintText);
    // The search runs on whatever text the box holds, including empty text, with no check here.
    catalogSearchBtnLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        closeKeyboard();
        ((ICatalogsController) mController).openSearchFeed(getActivity(), catalogsFeedData, searchEditText.getText().toString());
      }
    });

    searchEditText.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the key-down half of Enter triggers, so one press opens one search. That event is
        // then consumed, while every other key returns false and reaches the text box as usual.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          closeKeyboard();
          ((ICatalogsController) mController).openSearchFeed(getActivity(), catalogsFeedData, searchEditText.getText().toString());
          handled = true;
        }
        return handled;
      }
    });

    // show the header image only for the general collection page, not for search results.
    if (!mIsSearch && !Utils.Strings.isBlankString(catalogHeader.getHeaderImage())) {
      // Only this branch changes the header's visibility; otherwise it stays as the layout or base
      // class left it.
      view.setVisibility(View.VISIBLE);
      ImageView catalogImage = (ImageView) view.findViewById(R.id.catalog_image);
      ImageLoader.getInstance().loadImage(catalogImage, catalogHeader.getHeaderImage());
    }
    
    // we should add the  title name and description if available
    LinearLayout catalogTitleLayout = (LinearLayout) view.findViewById(R.id.catalog_title_layout);
    // The title block is hidden only when both the name and the description are blank. Otherwise
    // each is passed to setValueIfNotEmpty.
    if (Utils.Strings.isBlankString(catalogHeader.getName()) && Utils.Strings.isBlankString(catalogHeader.getDescription())) {
      catalogTitleLayout.setVisibility(View.GONE);
    } else {
      catalogTitleLayout.setVisibility(View.VISIBLE);
      setValueIfNotEmpty(view.findViewById(R.id.catalog_name), catalogHeader.getName());
      setValueIfNotEmpty(view.findViewById(R.id.catalog_description), catalogHeader.getDescription());
    }
    
    return true;
  }

  @Override
  public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
    Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<>();
    // Uses the same single type-0 scheme as the header map.
    layouts.put(0, new Pair<>(R.layout.catalog_page_list_item, R.layout.catalog_page_list_item_rtl));
    return layouts;
  }

  @Override
  public void processNewRowType(View newRow, int rowType) {
    // Looks up the row's views once, when the row is created.
    CatalogItemViewHolder catalogViewHolder = new CatalogItemViewHolder();
    catalogViewHolder.catalogItemName = (TextView) newRow.findViewById(R.id.catalog_item_name);
    catalogViewHolder.catalogItemDescription = (TextView) newRow.findViewById(R.id.catalog_item_description);
    catalogViewHolder.catalogItemImage = (ImageView) newRow.findViewById(R.id.catalog_item_image);
    catalogViewHolder.catalogItemPrice = (TextView) newRow.findViewById(R.id.catalog_item_price);
    catalogViewHolder.catalogItemImageLayout = (LinearLayout) newRow.findViewById(R.id.catalog_item_image_layout);
    
    newRow.setTag(VIEW_HOLDER_TAG, catalogViewHolder);
  }

  @Override
  public void bindRow(View row, int rowType, ICatalogsFeedItemData item, int position, ViewGroup parent) {
    CatalogItemViewHolder catalogViewHolder = (CatalogItemViewHolder) row.getTag(VIEW_HOLDER_TAG);
    setValueIfNotEmpty(catalogViewHolder.catalogItemName, item.getName());    
    setValueIfNotEmpty(catalogViewHolder.catalogItemDescription, item.getDescription());

    // Only entries for which isItem() holds and whose price is nonzero and not NaN show a price.
    // The sign comes first, so "$" with 12.5 gives "$" followed by the localized form of 12.5. The
    // price is narrowed to float for formatting.
    if (item.isItem() && item.getPriceValue()!= 0 && !Double.isNaN(item.getPriceValue())) {
      String priceStr = item.getCurrencySign() + LocalizationManager.getInstance().formatNumber((float) item.getPriceValue());
      setValueIfNotEmpty(catalogViewHolder.catalogItemPrice, priceStr);
    } else {
      catalogViewHolder.catalogItemPrice.setVisibility(View.GONE);
    }
    
    // The image area collapses entirely when the item has no main image.
    if (Utils.Strings.isBlankString(item.getMainImage())) {
      catalogViewHolder.catalogItemImageLayout.setVisibility(View.GONE);
    } else {
      ImageLoader.getInstance().loadImage(catalogViewHolder.catalogItemImage, item.getMainImage());
      catalogViewHolder.catalogItemImageLayout.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Caches a row's child views so bindRow can reuse them without looking them up again.
   */
  private static class CatalogItemViewHolder {
    TextView catalogItemName;
    TextView catalogItemDescription;
    ImageView catalogItemImage;
    TextView catalogItemPrice;
    LinearLayout catalogItemImageLayout;
  }
}
