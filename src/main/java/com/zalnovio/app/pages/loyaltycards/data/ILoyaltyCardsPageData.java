package com.zalnovio.app.pages.loyaltycards.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface ILoyaltyCardsPageData extends IPageData<ILoyaltyCardsPageData.ILoyaltyCardsFeedData> {

    /** Slot types. */
    String SLOT_PUNCH = "punch";
    String SLOT_MID_FREEBIE = "mid-freebie";
    String SLOT_FREEBIE = "freebie";

    /**
     * Void: a feed of cards carries no header.
     */
    public interface ILoyaltyCardsFeedData extends IPageData.IPageFeedData<Void, ILoyaltyCardsFeedItemData> {
    }

    /**
     * One card: its slots in order, of which the first getStampedCount() are stamped.
     */
    public interface ILoyaltyCardsFeedItemData {
        String getTitle();

        String getImage();

        /**
         * Its size is the card's total; the screens show it beside the stamped count.
         */
        List<ILoyaltyCardsFeedItemSlot> getSlotsArray();

        int getStampedCount();

        /** The first slot not yet stamped, or null when every slot is. */
        ILoyaltyCardsFeedItemSlot getNextSlotToProcess();

        /**
         * Stamps the next slot, and keeps it on the device, when code is the card's stamp code.
         *
         * @return false, with nothing stamped, for any other code or a full card
         */
        boolean stamp(String code);
    }

    public interface ILoyaltyCardsFeedItemSlot {
        /** SLOT_PUNCH, SLOT_MID_FREEBIE or SLOT_FREEBIE. */
        String getSlotType();

        /**
         * The success screen shows a translated default name when this is blank.
         */
        String getFreebieName();
    }
}
