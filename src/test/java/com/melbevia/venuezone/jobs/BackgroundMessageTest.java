/*
 * Pauses MainActivity so the app is in the background, then switches location services off twice.
 * At a faked SDK_INT of 22 the message goes to PopupService with type 0 and eventName "n/a". At 35
 * it becomes notification 7897. Sending that notification's content intent brings the app back to
 * the foreground and shows the same text in a dialog that is not the popup service's OK dialog.
 */
package com.melbevia.venuezone.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.services.PopupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackgroundMessageTest {

    /** In the background a message goes to PopupService before Android 6, else to a notification whose tap shows it. */
    @Test
    public void backgroundMessagesReachThePersonThroughPopupOrNotification() throws PendingIntent.CanceledException {
        Host host = new Host("BackgroundMessageTest-1");
        host.acceptedTerms();
        host.fix(39.9750, -75.1250);
        host.launch();
        // Waits for the event list so the launch has settled before pausing.
        assertTrue(host.runUntil(() -> VenuApp.getInstance().getEventListResponse() != null, 20000));
        host.run(1000);
        assertTrue(host.top() instanceof MainActivity);
        // Pausing the top activity is what clears isInForegroundMode, as the next assertion
        // checks.
        host.stack.get(host.stack.size() - 1).pause();
        assertFalse(VenuApp.getInstance().isInForegroundMode);
        String text = host.app.getString(R.string.location_services_error);

        // SDK_INT is changed by reflection; the finally block sets it to 35 for the rest of the
        // test even if the call throws, so the notification branch runs next.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            host.locationServices(false);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Intent popup = host.services.get(PopupService.class).getIntent();
        assertEquals(text, popup.getStringExtra("msg"));
        // The -1 default makes a missing type extra fail the check rather than read as 0.
        assertEquals(0, popup.getIntExtra("type", -1));
        assertEquals("n/a", popup.getStringExtra("eventName"));
        assertEquals(text, Host.dialogText());

        // Turning services on before switching them off again makes the second off a new change.
        host.locationServices(true);
        host.locationServices(false);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(7897);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        // send() fires the notification's tap PendingIntent; the declared CanceledException comes
        // from this call.
        notification.contentIntent.send();
        host.idle();
        assertTrue(VenuApp.getInstance().isInForegroundMode);
        // The dialog shown after the tap must be a different instance from popupServiceOkDialog.
        assertNotSame(VenuApp.getInstance().popupServiceOkDialog, Host.dialog());
        assertEquals(text, Host.dialogText());
    }
}
