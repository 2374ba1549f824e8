/*
 * Screen where staff enter a card's stamp code. It shows the card title and translated prompts,
 * and on OK hands the typed text to the card's stamp method. On success it rebinds the list
 * fragment in app_content, if that fragment is the card list, and asks the controller to open the
 * validation screen. Otherwise it shows a translated wrong-code message. The stamp count is kept
 * on the device per card, so rebinding rows picks it up.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;

import org.json.JSONObject;

/**
 * Takes the stamp code from the staff: the card's own code stamps its next slot and opens the
 * success screen; any other code is refused.
 */
public class LoyaltyCardsStampFragment extends ConduitFragment {

    private final ILoyaltyCardsController mController;
    private final ILoyaltyCardsFeedItemData mItem;

    public LoyaltyCardsStampFragment(ILoyaltyCardsController controller, ILoyaltyCardsFeedItemData item) {
        mController = controller;
        mItem = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.loyalty_cards_stamp_fragment, container, false);
        // The feed's custom translation and the localization manager are captured once, as finals,
        // so the click listener can use them too.
        final JSONObject translation = mController.getActiveFeed().getCustomTranslation();
        final LocalizationManager lm = LocalizationManager.getInstance();
        ((TextView) root.findViewById(R.id.title)).setText(mItem.getTitle());
        ((TextView) root.findViewById(R.id.sub_title)).setText(lm.getTranslatedString("{$HtmlTextLoyaltyCardsEnterCode}", translation, null));
        final EditText password = (EditText) root.findViewById(R.id.password);
        final TextView error = (TextView) root.findViewById(R.id.error);
        TextView button = (TextView) root.findViewById(R.id.button_ok);
        button.setText(lm.getTranslatedString("{$HtmlTextLoyaltyCardsStampButton}", translation, null));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is handed to stamp, which trims it itself and returns false without
                // stamping for blank text, a wrong code or a full card.
                if (mItem.stamp(password.getText().toString())) {
                    // the list beside this screen (two-pane) binds its rows again: the card's new count
                    Fragment list = getFragmentManager().findFragmentById(R.id.app_content);
                    // The instanceof check also rejects null, which is what comes back when no
                    // fragment sits in app_content.
                    if (list instanceof LoyaltyCardsListFragment) {
                        ((ListView) list.getView().findViewById(R.id.list_view)).invalidateViews();
                    }
                    mController.openValidationFragment(getActivity(), mItem, 1);
                } else {
                    error.setText(lm.getTranslatedString("{$HtmlTextLoyaltyCardsWrongCode}", translation, null));
                    // Nothing in this fragment hides the error again, so after one wrong code it
                    // stays shown while this view lives.
                    error.setVisibility(View.VISIBLE);
                }
            }
        });
        return root;
    }
}
