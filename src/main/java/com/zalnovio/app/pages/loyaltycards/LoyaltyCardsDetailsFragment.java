/*
 * Shows the active feed's current loyalty card, laid out to the current layout direction. It fills
 * in the title and header image, then lays the slots out in rows of punches_per_row. Each slot
 * whose index is below the stamped count is drawn stamped, and the rest are coloured by slot type.
 * The stamp button stays visible only while the card has a next slot to process.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;
import com.zalnovio.app.utils.ImageLoader;

import java.util.List;

/**
 * The active feed's current card: its slots in rows, stamped ones marked, and a button that asks
 * for the next stamp.
 */
public class LoyaltyCardsDetailsFragment extends ConduitFragment {

    /**
     * Fills for a stamped slot, an unstamped non-punch (freebie) slot and an unstamped punch slot.
     */
    private static final int COLOR_STAMPED = Color.parseColor("#FF2E7D32");
    private static final int COLOR_FREEBIE = Color.parseColor("#FFFFB300");
    private static final int COLOR_PUNCH = Color.parseColor("#FFE0E0E0");

    private final ILoyaltyCardsController mController;

    public LoyaltyCardsDetailsFragment(ILoyaltyCardsController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        View root = inflater.inflate(isRtl ? R.layout.loyalty_cards_details_container_rtl : R.layout.loyalty_cards_details_container_ltr, container, false);
        // The card is read once when the view is built, so a later change of the feed's current
        // item is not reflected until the view is rebuilt.
        final ILoyaltyCardsFeedItemData card = mController.getActiveFeed().getCurrentFeedItem();

        ((TextView) root.findViewById(R.id.titleTextView)).setText(card.getTitle());
        ImageLoader.getInstance().loadImage((ImageView) root.findViewById(R.id.headerImage), card.getImage());

        ViewGroup punches = (ViewGroup) root.findViewById(R.id.punchesContainer);
        int perRow = getResources().getInteger(R.integer.punches_per_row);
        List<ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot> slots = card.getSlotsArray();
        int stamped = card.getStampedCount();
        ViewGroup row = null;
        // Index 0 always starts a new row, so row is set before it is first used. With
        // punches_per_row 4 and ten slots, the rows hold 4, 4 and 2 slots.
        for (int i = 0; i < slots.size(); ++i) {
            if (i % perRow == 0) {
                row = (ViewGroup) inflater.inflate(R.layout.loyalty_punches_container, punches, false);
                punches.addView(row);
            }
            TextView punch = (TextView) inflater.inflate(R.layout.loyalty_punch_view, row, false);
            boolean isPunch = ILoyaltyCardsPageData.SLOT_PUNCH.equalsIgnoreCase(slots.get(i).getSlotType());
            // The first getStampedCount slots show a check mark and the others their 1-based
            // number, so with 3 stamped the fourth slot reads "4".
            punch.setText(i < stamped ? "\u2713" : String.valueOf(i + 1));
            punch.setBackgroundColor(i < stamped ? COLOR_STAMPED : (isPunch ? COLOR_PUNCH : COLOR_FREEBIE));
            punch.setTextColor(i < stamped ? Color.WHITE : Color.BLACK);
            // Inserting at index 0 in right-to-left layouts places each later slot before the
            // earlier ones, so the numbers run right to left.
            row.addView(punch, isRtl ? 0 : -1);
        }

        TextView button = (TextView) root.findViewById(R.id.button_ok);
        button.setText(LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsGetStamp}", mController.getActiveFeed().getCustomTranslation(), null));
        // The button is hidden once getNextSlotToProcess returns null.
        button.setVisibility(card.getNextSlotToProcess() == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the stamp screen (purchaseType 0) for the card read above.
                mController.openValidationFragment(getActivity(), card, 0);
            }
        });
        return root;
    }
}
