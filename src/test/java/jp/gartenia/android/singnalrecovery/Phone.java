/*
 * Runs the app by hand and prints what happened instead of asserting. System properties pick the
 * mode: token wins first; otherwise any of title, body or data sends a push message; otherwise
 * Optimization is launched using the wifi and click_action properties. Each mode reads back the
 * same state the unit tests check: the stored token, notification 6521, or the toast, the started
 * activity and the Wi-Fi state.
 */
package jp.gartenia.android.singnalrecovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the phone and the push service would, inside Robolectric, which stands for the
 * phone, and prints what the app did. Run with mvn test -Dtest=Phone and the inputs that README.md gives.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Each property is null when not given on the command line, and the branch chosen below
        // depends on which of them are non-null.
        String title = System.getProperty("title"), body = System.getProperty("body"), data = System.getProperty("data");
        if (System.getProperty("token") != null) {
            service.onNewToken(System.getProperty("token"));
            System.out.println("stored token: " + app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null));
        } else if (title != null || body != null || data != null) {
            Bundle message = new Bundle();
            message.putString("gcm.n.e", "1");
            // Title or body may be null here when only some of the message properties are given.
            message.putString("gcm.n.title", title);
            message.putString("gcm.n.body", body);
            if (data != null) {
                // Expects the form key=value; the limit of 2 keeps later '=' signs in the value,
                // so "reason=a=b" gives key "reason" and value "a=b".
                String[] entry = data.split("=", 2);
                message.putString(entry[0], entry[1]);
            }
            service.onMessageReceived(new RemoteMessage(message));
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6521);
            // Prints "no notification" when the service posted nothing under ID 6521; otherwise it
            // follows the notification's content intent to name the activity a tap would open.
            System.out.println(notification == null ? "no notification" : "notification 6521: title " + notification.extras.get(Notification.EXTRA_TITLE)
                    + ", text " + notification.extras.get(Notification.EXTRA_TEXT) + ", channel " + notification.getChannelId()
                    + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        } else {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Any value other than "off", including no value at all, starts the run with Wi-Fi on.
            wifi.setWifiEnabled(!"off".equals(System.getProperty("wifi")));
            Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (System.getProperty("click_action") != null) {
                home.putExtra("click_action", System.getProperty("click_action"));
            }
            Optimization activity = Robolectric.buildActivity(Optimization.class, home).create().get();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Returns null when the activity started nothing, which is the expected result unless
            // click_action was given.
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("started: " + (started == null ? "nothing" : started.getAction() + " " + started.getData()));
            System.out.println("finishing: " + activity.isFinishing());
            // Prints at least once, then again every 500 ms. The loop ends once the activity's
            // clickAction is non-null or its timer is null, and each line shows tickCount as it
            // stands at that moment.
            do {
                System.out.println("Wi-Fi " + (wifi.isWifiEnabled() ? "on" : "off") + " after " + activity.tickCount + " timer ticks");
                Thread.sleep(500);
            } while (activity.clickAction == null && activity.timer != null);
        }
    }
}
