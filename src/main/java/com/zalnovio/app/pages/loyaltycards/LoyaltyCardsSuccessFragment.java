/*
 * Confirmation screen shown after a stamp. It puts the card's current stamped count, slot total
 * and title into one parameter map for the title text. It then looks at the next unstamped slot:
 * when that slot exists and is not a plain punch, a freebie line with the freebie's name is shown,
 * otherwise the line is hidden. The same milestone flag goes to the controller's share action, so
 * the shared message can tell whether a freebie was reached.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shown after a stamp: which slot was stamped and, when the next slot is a freebie, that the
 * freebie was reached; shares either.
 */
public class LoyaltyCardsSuccessFragment extends ConduitFragment {

    private final ILoyaltyCardsController mController;
    private final ILoyaltyCardsFeedItemData mItem;

    public LoyaltyCardsSuccessFragment(ILoyaltyCardsController controller, ILoyaltyCardsFeedItemData item) {
        mController = controller;
        mItem = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.loyalty_cards_success_fragment, container, false);
        JSONObject translation = mController.getActiveFeed().getCustomTranslation();
        LocalizationManager lm = LocalizationManager.getInstance();

        HashMap<String, String> params = new HashMap<String, String>();
        // This is read after stamp has saved the new count, so after the third stamp on a ten-slot
        // card it gives number=3 and total=10.
        params.put("number", String.valueOf(mItem.getStampedCount()));
        params.put("total", String.valueOf(mItem.getSlotsArray().size()));
        params.put("cardName", mItem.getTitle());
        ((TextView) root.findViewById(R.id.title)).setText(lm.getTranslatedString("{$HtmlTextLoyaltyCardsStampAdded}", translation, params));

        // A freebie is reached when the slot now waiting for a stamp is a mid-freebie or freebie.
        ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot next = mItem.getNextSlotToProcess();
        // A full card has no next slot, so it gives no milestone. The type compare ignores case,
        // and any type other than punch counts, including mid-freebie and freebie.
        final boolean milestone = next != null && !ILoyaltyCardsPageData.SLOT_PUNCH.equalsIgnoreCase(next.getSlotType());
        TextView freebie = (TextView) root.findViewById(R.id.freebie_name);
        if (milestone) {
            String name = next.getFreebieName();
            // A blank freebie name falls back to the translated default name. The map still holds
            // number, total and cardName, so the freebie text can use those as well.
            params.put("freebieName", Utils.Strings.isBlankString(name)
                    ? lm.getTranslatedString("{$HtmlTextLoyaltyCardsDefaultFreebieName}", translation, null) : name);
            freebie.setText(lm.getTranslatedString("{$HtmlTextLoyaltyCardsFreebieReached}", translation, params));
        }
        // GONE, rather than INVISIBLE, also frees the line's space in the layout when there is no
        // milestone.
        freebie.setVisibility(milestone ? View.VISIBLE : View.GONE);

        TextView share = (TextView) root.findViewById(R.id.share_button_text);
        share.setText(lm.getTranslatedString("{$HtmlTextLoyaltyCardsShareButton}", translation, null));
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // milestone is a captured final, so sharing uses the state from when this view was
                // built.
                mController.executeShare(getActivity(), mItem, milestone);
            }
        });
        return root;
    }
}
