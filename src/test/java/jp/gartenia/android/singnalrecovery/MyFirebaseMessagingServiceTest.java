/*
 * Tests the push-message service under Robolectric by building RemoteMessage objects from Bundles
 * and handing them to onMessageReceived or onNewToken. Each test then reads what the service left
 * behind: the shadow NotificationManager's posted notifications, or the "push" shared preferences
 * file. JUnit makes a new instance for each test method, so the fields below are built fresh every
 * time.
 */
package jp.gartenia.android.singnalrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric.setupService creates the service and runs its onCreate, so the callbacks below
     * see a started service.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A message as the push service hands it on: a notification part and, if given, one data entry. */
    private static RemoteMessage message(String dataKey) {
        Bundle bundle = new Bundle();
        // The dataOnly bundle in the second test leaves this key out, and that test treats such a
        // message as having no notification part.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Slow network");
        bundle.putString("gcm.n.body", "Tap to recover");
        if (dataKey != null) {
            bundle.putString(dataKey, "1");
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageWithDataPostsANotificationThatOpensOptimization() {
        // Checks that the manifest routes the MESSAGING_EVENT action within this package to the
        // service under test, which is how the push library would deliver the message.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        service.onMessageReceived(message("reason"));

        // Looks up the notification by ID 6521, which the service is expected to use; if nothing
        // was posted under it this returns null and the following asserts fail with an exception.
        Notification notification = shadowOf(notifications).getNotification(6521);
        // Requires an ordinary posted notification rather than one attached through
        // startForeground.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Slow network", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to recover", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("my_channel_id_03", notification.getChannelId());
        // contentIntent is a PendingIntent; the shadow gives back the Intent it wraps, so the tap
        // target can be checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Optimization.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void messageWithoutDataOrWithoutNotificationPartShowsNothing() {
        // Covers two cases: a notification part with no data entry, and a data entry with no
        // notification part. In neither case may anything be posted, and size counts every
        // notification.
        service.onMessageReceived(message(null));
        Bundle dataOnly = new Bundle();
        dataOnly.putString("reason", "1");
        service.onMessageReceived(new RemoteMessage(dataOnly));

        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newTokenIsStoredAndALaterOneReplacesIt() {
        service.onNewToken("first");
        service.onNewToken("second");

        // The token lives under key "token" in the private "push" preferences, and the second call
        // must overwrite the first.
        assertEquals("second", app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null));
    }
}
