/*
 * Covers the in-app notification dialog. A notification stored in preferences is shown when
 * ConduitFragAct starts and is removed when the dialog is closed; the dialog's layout depends on
 * the content (plain message, image with text, or HTML in a WebView). The dialog survives activity
 * recreation, and a button with a page action navigates to that page and tab. The backend is
 * started once for the class, and every check idles the main looper so the dialog's posted work
 * has run before it is inspected.
 */
package com.zalnovio.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.TestBackend;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.stubs.BackendStub;


import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** In-app notifications as ConduitFragAct shows them once the app has loaded. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDialogFragmentTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.startStandIn();
    }

    @AfterClass
    public static void stopBackend() {
        BackendStub.stop();
    }

    private static ConduitFragAct startApp(Intent intent) throws Exception {
        // The first test passes null, meaning a plain start with no extras.
        return TestBackend.startApp(intent);
    }

    private static AlertDialog show(ConduitFragAct activity, String json) {
        // A null tag is used, and the looper is idled so the dialog exists; earlier dialogs may
        // still be open, which is why the newest one is returned.
        NotificationDialogFragment.newInstance(json).show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheStoredNotificationAsItsContentDecidesAndClearsItWhenClosed() throws Exception {
        // Stored before the activity starts so the activity finds it after loading; with a title
        // only, the dialog uses the generic title "Notification" and shows the stored title as its
        // message.
        PreferencesWrapper.saveString("notification_inapp", "{\"title\":\"Spring sale\"}", true);
        ConduitFragAct activity = startApp(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notification", shadowOf(dialog).getTitle());
        assertEquals("Spring sale", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click handling, which removes the stored preference.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PreferencesWrapper.getStringValue("notification_inapp"));
        // A second start finds no fragment tagged "notification_inapp", so a cleared notification
        // is not shown again.
        assertTrue(startApp(null).getSupportFragmentManager().findFragmentByTag("notification_inapp") == null);

        // Text plus imageUrl selects the custom layout: the WebView is hidden, the image is
        // visible and the text goes into R.id.description.
        dialog = show(activity, "{\"title\":\"Sale\",\"text\":\"Today\",\"imageUrl\":\"http://localhost:18087/none.png\"}");
        assertEquals("Sale", shadowOf(dialog).getTitle());
        assertEquals(View.GONE, dialog.findViewById(R.id.notificationWebView).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.image).getVisibility());
        assertEquals("Today", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // When html is present, it is loaded into the WebView inside a white font tag, and the
        // text container and image are hidden even though text is also given.
        dialog = show(activity, "{\"title\":\"Sale\",\"text\":\"Today\",\"html\":\"<b>Today</b>\"}");
        WebView web = (WebView) dialog.findViewById(R.id.notificationWebView);
        assertEquals("<font color='white'><b>Today</b></font>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, dialog.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void theDialogKeepsItsNotificationWhenTheScreenIsRecreated() throws Exception {
        // A bare FragmentActivity, so only the fragment's own state can carry the notification
        // across recreation.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        NotificationDialogFragment.newInstance("{\"title\":\"Sale\",\"text\":\"Today\"}").show(screen.get().getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();

        // Recreation destroys and rebuilds the activity; the restored dialog still shows the title
        // from the JSON given to newInstance.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sale", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void aJumpToPageButtonOpensThePageOnItsTab() throws Exception {
        // A single button whose action is type 2 with pageId and tabId; that first button becomes
        // the dialog's positive button.
        Notification.InApp notification = new Notification.InApp(new JSONObject("{\"title\":\"Sale\",\"buttons\":[{\"title\":\"Online deals\","
                + "\"actions\":[{\"type\":2,\"meta\":{\"pageId\":\"p-coupons\",\"tabId\":\"f-online\"}}]}]}"));
        // The notification travels as a Parcelable extra; NotificationTest checks that an InApp
        // notification comes through a Parcel intact.
        ConduitFragAct activity = startApp(new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class)
                .putExtra(ConduitFragAct.EXTRA_NOTIFICATION, notification));
        // Moving to page index 1 (p-video) first makes the jump to p-coupons visible.
        activity.onNavigationItemSelected(1);
        IAppData app = Injector.getInstance().inject(IAppData.class);
        assertEquals("p-video", app.getCurrentPageControllerInFoucs().getIPageData().getId());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IPageData<?> page = app.getCurrentPageControllerInFoucs().getIPageData();
        assertEquals("p-coupons", page.getId());
        // Tab f-online ends up as content index 1 of the coupons page.
        assertEquals(1, page.getCurrentContentIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_content) != null);
    }
}
