package com.zalnovio.app.pages.loyaltycards;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;

/**
 * What the loyalty cards fragments ask of their controller: the stamp and success screens, and
 * sharing a stamp.
 */
public interface ILoyaltyCardsController extends IFragmentListController<ILoyaltyCardsPageData, ILoyaltyCardsPageData.ILoyaltyCardsFeedData> {

    /** Opens the stamp screen (purchaseType 0) or, in its place, the success screen (1). */
    void openValidationFragment(FragmentActivity fragmentActivity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData selectedItem, int purchaseType);

    /** Shares the card's stamp; a completed milestone shares the freebie the next slot gives. */
    void executeShare(FragmentActivity fragmentActivity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData selectedItem, boolean completedMilestone);
}
