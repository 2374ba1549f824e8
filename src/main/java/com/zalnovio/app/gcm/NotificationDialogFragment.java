/*
 * Shows an InApp notification as an AlertDialog. newInstance stores the notification in the
 * fragment arguments, starting either from a Parcelable or from a JSON string. onCreateDialog
 * reads it back and lays out an HTML web view, an image and text view, or a plain message. It maps
 * up to two notification buttons to the positive and neutral dialog buttons and always adds a
 * close button. Button clicks broadcast the button's actions, and any dismiss or cancel removes
 * the stored notification from preferences.
 */
package com.zalnovio.app.gcm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.utils.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDialogFragment extends DialogFragment 
{
    private final static String TAG = "NotificationDialogFragment";
    private final static String KEY_NOTIFICATION = "notification";

    private Notification.InApp mNotificationData = null;

    /**
     * Returns null for null or non-InApp input, so callers must check the result before showing
     * it.
     */
    public static NotificationDialogFragment newInstance(final Parcelable inAppData)
    {
        NotificationDialogFragment fragment = null;
        if (inAppData != null && inAppData instanceof Notification.InApp){
            fragment = new NotificationDialogFragment();
            // Kept in the arguments, so a fragment recreated after rotation or restore has it too
            Bundle args = new Bundle();
            args.putParcelable(KEY_NOTIFICATION, inAppData);
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * A blank string or invalid JSON gives null.
     */
    public static NotificationDialogFragment newInstance(final String inAppData)
    {
        NotificationDialogFragment fragment = null;
        if (!Utils.Strings.isBlankString(inAppData)){
            try 
            {
                JSONObject inAppObject =  new JSONObject(inAppData);
                fragment = newInstance(new Notification.InApp(inAppObject));
            } 
            catch (JSONException e){}
        }

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) 
    {
        // Depends on the arguments set by newInstance; a fragment created any other way has no
        // arguments here.
        mNotificationData = getArguments().getParcelable(KEY_NOTIFICATION);
        String title = mNotificationData.getTitle();
        final String htmlBody = mNotificationData.getHtml();
        final String imageUrl = mNotificationData.getImageUrl();
        String textContent = mNotificationData.getText();

        boolean hasBody = !Utils.Strings.isBlankString(htmlBody);
        boolean hasImage = !Utils.Strings.isBlankString(imageUrl);
        boolean hasText = !Utils.Strings.isBlankString(textContent);

        // Handle non-Rich InApp push notification request
        if (!hasBody && !hasImage && !hasText)
        {
            // A notification that has only a title shows it as the message under the default
            // heading. For example, {"title":"Sale"} shows "Sale" as the message.
            textContent = title;
            title = null;
            hasText = !Utils.Strings.isBlankString(textContent);
        }

        if (Utils.Strings.isBlankString(title))
        {
            // Falls back first to the translated default heading and then to an English literal.
            title = LocalizationManager.getInstance().getTranslatedString("{$PushNotificationTitle}", null, null);
            if (Utils.Strings.isBlankString(title)){
                title = "New Notification";
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        try
        {
            // A custom view is used only for HTML or an image; text alone goes into the standard
            // message area.
            if (hasBody || hasImage)
            {
                // create and set view to alert dialog
                View view = getActivity().getLayoutInflater().inflate(R.layout.notification_webview, null);
                builder.setView(view);

                WebView webView = (WebView) view.findViewById(R.id.notificationWebView);
                ImageView notificationImage = (ImageView) view.findViewById(R.id.image);
                TextView content = (TextView) view.findViewById(R.id.description);
                View contentContainer = view.findViewById(R.id.container);

                // WebView & TextView are mutually exclusive.
                if (hasBody){
                    // White text, because the web view background is set to transparent below.
                    String data = "<font color='white'>" + htmlBody + "</font>";
                    final String mimeType = "text/html";
                    final String encoding = "utf-8";
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadDataWithBaseURL(null, data, mimeType, encoding, null);
                    // hide content container
                    contentContainer.setVisibility(View.GONE);
                }
                else {
                    webView.setVisibility(View.GONE);
                    if (hasText){
                        content.setText(textContent);
                    }
                    else{
                        // Neither HTML nor text is present, so the text area is hidden and only
                        // the image remains.
                        contentContainer.setVisibility(View.GONE);
                    }
                }

                if (hasImage) {
                    ImageLoader.getInstance().loadImage(notificationImage, imageUrl);
                }
                else{
                    notificationImage.setVisibility(View.GONE);
                }
            }
            else if (hasText) {
                builder.setMessage(textContent);
            }

            final LocalizationManager localizationManager = LocalizationManager.getInstance();

            // close button - only dismisses the dialog
            String closeButtonText = localizationManager.getTranslatedString("{$ButtonClose}", null, null);
            // Uses the English label when the translation lookup returns an empty string.
            if (closeButtonText.equals("")) {
                closeButtonText = "Close";
            }

            builder.setNegativeButton(closeButtonText, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    dialog.dismiss();
                }
            });

            // Tracks the next notification button to place: the first becomes the positive button,
            // the second the neutral one, and any further buttons are not shown.
            int buttonIndex = 0;

            // positive button
            int buttonCount = mNotificationData.getButtonsCount();
            if (buttonCount > buttonIndex)
            {
                final Notification.Button button = mNotificationData.getButton(buttonIndex);
                // The button title is passed to the localization manager as a lookup key.
                builder.setPositiveButton(localizationManager.getTranslatedString(button.getTitle(), null, null), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // getActions returns null for a button without actions, and null
                                // is then put into the intent extra.
                                ArrayList<Notification.Action> actions = button.getActions();
                                NotificationDialogFragment.this.broadcastNotificationsActions(actions);
                            }
                        });
                buttonIndex++;
            }

            // neutral button
            if (buttonCount > buttonIndex)
            {
                final Notification.Button button = mNotificationData.getButton(buttonIndex);
                builder.setNeutralButton(localizationManager.getTranslatedString(button.getTitle(), null, null), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ArrayList<Notification.Action> actions = button.getActions();
                                NotificationDialogFragment.this.broadcastNotificationsActions(actions);
                            }
                        });
                buttonIndex++;
            }
        }

        catch (Exception e)
        {
            // Errors while building the content are logged, and the dialog is still created from
            // whatever the builder already holds.
            Utils.Log.e(TAG, "InApp dialogFragment from rich push create error", e);
        }

        final AlertDialog dialog = builder.create();
        // Only the buttons or the back key can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // Both listeners go back to this fragment, so the stored notification is cleared however
        // the dialog closes.
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) 
    {
        super.onDismiss(dialog);
        removeAllPushObjectsFromSharedPref();
    }

    @Override
    public void onCancel(final DialogInterface dialog) 
    {
        super.onCancel(dialog);
        removeAllPushObjectsFromSharedPref();
    }

    private void removeAllPushObjectsFromSharedPref() 
    {
        PreferencesWrapper.removeValue(ConduitFragAct.EXTRA_NOTIFICATION, false);
        PreferencesWrapper.commit();
    }

    private void broadcastNotificationsActions(final ArrayList<Notification.Action> richPushActions)
    {
        Intent intent = new Intent();
        // Receivers must register for this action string and read the action list from the extra
        // of the same name.
        intent.setAction("notificationActions");
        intent.putParcelableArrayListExtra("notificationActions", richPushActions);
        getActivity().sendBroadcast(intent);
    }
}
