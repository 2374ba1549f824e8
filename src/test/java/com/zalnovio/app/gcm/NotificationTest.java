/*
 * Round-trips notifications through a Parcel and checks that Notification.CREATOR rebuilds the
 * right subclass with every field. Each test writes with writeToParcel, rewinds the parcel and
 * reads it back through CREATOR. The in-app case compares the JSON output with its input, and the
 * notification-center case checks its icon URL.
 */
package com.zalnovio.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationTest {

    @Test
    public void inAppJsonThroughParcelKeepsEveryFieldAndAction() throws Exception {
        // in the order toJson writes them
        JSONObject json = new JSONObject("{\"title\":\"Sale\",\"imageUrl\":\"http://localhost/i.png\",\"text\":\"Today\","
                + "\"buttons\":[{\"title\":\"Go\",\"iconUrl\":\"http://localhost/b.png\",\"actions\":["
                + "{\"type\":2,\"meta\":{\"pageId\":\"p\",\"tabId\":\"t\",\"itemId\":\"i\"}},{\"type\":1}]},{\"title\":\"Later\"}],"
                + "\"html\":\"<b>Today</b>\",\"display\":2}");
        Parcel parcel = Parcel.obtain();
        new Notification.InApp(json).writeToParcel(parcel, 0);
        // Rewinding is needed because reading starts from the current data position, which writing
        // left at the end.
        parcel.setDataPosition(0);
        Notification copy = Notification.CREATOR.createFromParcel(parcel);

        assertTrue(copy instanceof Notification.InApp);
        // Equal strings mean the nested buttons, actions and meta survived too, including the
        // second button, which has only a title.
        assertEquals(json.toString(), copy.toJson(null).toString());
        // The type 1 action comes back as the OpenApp subclass, not as a generic Action.
        assertTrue(copy.getButton(0).getActions().get(1) instanceof Notification.Action.OpenApp);
    }

    @Test
    public void notificationCenterThroughParcelKeepsItsIconUrl() throws Exception {
        JSONObject json = new JSONObject("{\"title\":\"Sale\",\"longText\":\"All week\",\"iconUrl\":\"http://localhost/i.png\"}");
        Parcel parcel = Parcel.obtain();
        new Notification.NotificationCenter(json).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        // The cast would throw if CREATOR produced any class other than NotificationCenter.
        assertEquals("http://localhost/i.png", ((Notification.NotificationCenter) Notification.CREATOR.createFromParcel(parcel)).getIconUrl());
    }
}
