/*
 * Chooses which loyalty-card screens a page opens and builds the share message for a card. On a
 * phone whose first feed has no items yet, it shows a LoadingFragment, which fetches the items and
 * then calls dataFinishedLoading here. After that, a feed with exactly one card opens its details
 * directly and any other count opens the list. Tablets start at the list. Stamp and success
 * screens open as detail fragments, and sharing picks its texts from the type of the card's next
 * slot.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCardsController extends BaseCmsPageController<ILoyaltyCardsPageData, ILoyaltyCardsPageData.ILoyaltyCardsFeedData> implements ILoyaltyCardsController, ILoadingWait{
			
	public LoyaltyCardsController(IPageData data) {
		super(data);
	}

	@Override
	public Fragment getPageFragment() {
		// The item count decides only on phones with page data and a first content; every other
		// case falls through to the list fragment.
		if (!DeviceSettings.isTablet() && mPageData != null && mPageData.getContent(0) != null) {
			// This controller is passed as both controller and listener, so the LoadingFragment
			// calls back dataFinishedLoading on it once the initial items arrive.
			if (mPageData.getContent(0).getFeedItemsCount() == 0) {
				return new LoadingFragment(this, this);
			} else {
				return getDisplayFragment(mPageData.getContent(0));
			}
		}
			//if it's tablet or there is no page content
		return new LoyaltyCardsListFragment(this);
	}	

	/**
	 * Every fragment of this page may be shown in dual-pane layout.
	 */
	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}
	
	@Override
	public Fragment getPageDetailFragment() {
		return new LoyaltyCardsDetailsFragment(this);
	}
	
	@Override
	public void openValidationFragment(FragmentActivity fragmentActivity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData selectedItem, int purchaseType) {
		Fragment fragment = null;
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		// A purchaseType of 1 opens the success fragment and 0 opens the stamp fragment; the
		// chosen fragment then opens as a detail fragment.
		switch (purchaseType) {
		case 1:
			fragment = new LoyaltyCardsSuccessFragment(this, selectedItem);
			// When the stamp success fragment will be shown, the stamp insert fragment
			// should be removed from the stack
			fm.popBackStack();
			break;
		case 0:
			fragment = new LoyaltyCardsStampFragment(this, selectedItem);
			break;
		default:
			break;
		}
		openDetailsFragment(fragmentActivity, fragment, true);
	}
	
	@Override
	public void executeShare(FragmentActivity fragmentActivity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData selectedItem, boolean completedMilestone) {

		String appName = fragmentActivity.getString(R.string.app_name);
		String cardName = selectedItem.getTitle();
	
		// The type of this slot decides below which set of share texts is used; it may be null.
		ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot slot = selectedItem.getNextSlotToProcess();
		
		// Default freebie name is the one of the last slot of the current card
		ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData currentCard = getActiveFeed().getCurrentFeedItem();
		// The last slot comes from the active feed's current card, not from selectedItem, and the
		// card must have at least one slot.
		ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot lastSlot = currentCard.getSlotsArray().get(currentCard.getSlotsArray().size()-1);
		String freebieName = lastSlot.getFreebieName();
		// A blank name falls back to the localized default freebie name.
		if(Utils.Strings.isBlankString(freebieName)){
			freebieName = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsDefaultFreebieName}", getActiveFeed().getCustomTranslation(), null);
		}
		
		// Only a completed milestone on a mid-freebie slot replaces the name with that slot's own
		// freebie name, run through translation; any exception keeps the earlier name.
		if (completedMilestone && slot != null && slot.getSlotType().equalsIgnoreCase(ILoyaltyCardsPageData.SLOT_MID_FREEBIE)) {
			// share after finish mid freebie
			try {
				freebieName = LocalizationManager.getInstance().getTranslatedString(slot.getFreebieName(), getActiveFeed().getCustomTranslation(), null);
			} catch (Exception e) {
			}
		}
		
		String appLink = Injector.getInstance().inject(IAppData.class).getApplicationLink();
	
		// These four values are passed as parameters to every share text translated below.
		HashMap<String, String> params = new HashMap<String, String>();
		String emailTitle = null;
		String title = null;
		String twitterTitle = null;
		String emailText = null;
		
		params.put("cardName", cardName);
		params.put("appName",appName);
		params.put("freebieName",freebieName);
		params.put("appLink",appLink);
		
		JSONObject shareJson = new JSONObject();
		
		// No completed milestone, no next slot, or a punch slot all use the generic texts. For
		// example, completedMilestone true with a freebie slot picks the Win keys. A slot type
		// other than punch, mid freebie or freebie leaves all four texts null.
		if (!completedMilestone || slot == null || slot.getSlotType().equalsIgnoreCase(ILoyaltyCardsPageData.SLOT_PUNCH)) {
			emailTitle = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareEmailTitle}", getActiveFeed().getCustomTranslation(), params);
			title = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareTitle}", getActiveFeed().getCustomTranslation(), params);
			twitterTitle = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareTwitterTitle}", getActiveFeed().getCustomTranslation(), params);
			emailText = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareEmailText}", getActiveFeed().getCustomTranslation(), params);
		} else {
			if (slot.getSlotType().equalsIgnoreCase(ILoyaltyCardsPageData.SLOT_MID_FREEBIE)) {
				emailTitle = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareMidFreebieEmailTitle}", getActiveFeed().getCustomTranslation(), params);
				title = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareMidFreebieTitle}", getActiveFeed().getCustomTranslation(), params);
				twitterTitle = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareMidFreebieTwitterTitle}", getActiveFeed().getCustomTranslation(), params);
				emailText = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareMidFreebieEmailText}", getActiveFeed().getCustomTranslation(), params);
			} else if (slot.getSlotType().equalsIgnoreCase(ILoyaltyCardsPageData.SLOT_FREEBIE)) {
				emailTitle = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareWinEmailTitle}", getActiveFeed().getCustomTranslation(), params);
				title = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareWinTitle}", getActiveFeed().getCustomTranslation(), params);
				twitterTitle = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareWinTwitterTitle}", getActiveFeed().getCustomTranslation(), params);
				emailText = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareWinEmailText}", getActiveFeed().getCustomTranslation(), params);
			}
		}
		
		// The email title also fills the title field, and the short title fills both fbDesc and
		// shortDesc; a JSONException is ignored, so the share intent still opens.
		try {
			shareJson.put("url", appLink);
			shareJson.put("title", emailTitle);
			shareJson.put("fbDesc", title);
			shareJson.put("emailSubject", emailTitle);
			shareJson.put("shortDesc", title);
			shareJson.put("twitterTitle", twitterTitle);
			shareJson.put("emailBody", emailText);
		} catch (JSONException e) {}
		SocialInfo socialInfo = SocialInfo.build(shareJson);
		
		Utils.UI.openShareIntent(socialInfo, null, fragmentActivity, getActiveFeed().getCustomTranslation());
	}
	
	/**
	 * LoadingFragment calls this after the initial items arrive; the cast expects a loyalty-cards
	 * feed.
	 */
	@Override
	public void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData feed) {
		Fragment fragment = getDisplayFragment((ILoyaltyCardsPageData.ILoyaltyCardsFeedData)feed);
		if (fragment != null) {
			doFragmentTransition(activity, fragment);
		}
	}
	
	/**
	 * Exactly one card goes straight to the details fragment, marked for multi-pane display when
	 * isMultiPaneDisplay says so and the fragment implements IMultiPaneSupport. A null feed, or
	 * any other count including zero, gives the list fragment.
	 */
	private Fragment getDisplayFragment(ILoyaltyCardsPageData.ILoyaltyCardsFeedData feedData) {
		Fragment fragment;
		if (feedData != null && 1 == feedData.getFeedItemsCount()) {
			 fragment = getPageDetailFragment();
			 if (fragment != null && isMultiPaneDisplay(fragment)) {
				 if (fragment instanceof IMultiPaneSupport) {
					 ((IMultiPaneSupport)fragment).setMultiPaneDisplay(true);
				 }
			 }
		} else {
			fragment = new LoyaltyCardsListFragment(this);
		}
		return fragment;
	}
}
