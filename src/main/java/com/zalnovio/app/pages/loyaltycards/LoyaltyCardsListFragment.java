/*
 * Shows one row per loyalty card through BaseListFragment: the base asks for the row layouts, lets
 * each new row cache its child views under VIEW_HOLDER_TAG, then binds a card into a row. Each row
 * gets the title, a translated stamped-of-total line and the card image. The counts are read from
 * the card at bind time, so rebinding rows after a stamp shows the new count.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.utils.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The page's cards, each with how many of its slots are stamped.
 */
public class LoyaltyCardsListFragment extends BaseListFragment<ILoyaltyCardsPageData.ILoyaltyCardsFeedData, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData> {

    public LoyaltyCardsListFragment(ILoyaltyCardsController controller) {
        super(controller);
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
        Map<Integer, Pair<Integer, Integer>> result = new HashMap<Integer, Pair<Integer, Integer>>();
        // Row type 0 is the only type; the pair holds the left-to-right layout first and the
        // right-to-left one second.
        result.put(0, new Pair<Integer, Integer>(R.layout.loyalty_page_list_item_ltr, R.layout.loyalty_page_list_item_rtl));
        return result;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        // The holder order here (title, description, image) is what bindRow indexes as 0, 1 and 2,
        // so changing one means changing the other.
        rowView.setTag(VIEW_HOLDER_TAG, new View[] {rowView.findViewById(R.id.title), rowView.findViewById(R.id.description), rowView.findViewById(R.id.image)});
    }

    @Override
    public void bindRow(View rowView, int rowType, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData card, int position, ViewGroup parent) {
        View[] holder = (View[]) rowView.getTag(VIEW_HOLDER_TAG);
        ((TextView) holder[0]).setText(card.getTitle());
        HashMap<String, String> params = new HashMap<String, String>();
        // getStampedCount is capped at the slot count, so for a card with 10 slots and 3 stamps
        // the params are stamped=3 and total=10.
        params.put("stamped", String.valueOf(card.getStampedCount()));
        params.put("total", String.valueOf(card.getSlotsArray().size()));
        ((TextView) holder[1]).setText(getFeedTranslatedString("{$HtmlTextLoyaltyCardsStampsCount}", params));
        // A blank image address shows the empty-picture drawable instead of loading anything.
        ImageLoader.getInstance().loadImage((ImageView) holder[2], card.getImage());
    }
}
