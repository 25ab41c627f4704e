/*
 * Tests the Optimization activity, started with the manifest's launcher intent. With Wi-Fi on, it
 * shows the te441 toast, switches Wi-Fi off, finishes, and later switches it back on. With Wi-Fi
 * off, it shows te442 and leaves Wi-Fi off. With a click_action extra, it opens a store page and
 * leaves Wi-Fi untouched. The re-enable happens later, so the tests wait in real wall-clock time.
 */
package jp.gartenia.android.singnalrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptimizationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /** What the home screen starts: the manifest's launcher intent. */
    private final Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

    private Optimization start(Intent intent) {
        // Only create() is driven, so everything asserted right after start must happen in the
        // activity's onCreate.
        return Robolectric.buildActivity(Optimization.class, intent).create().get();
    }

    @Test
    public void optimizeSwitchesWifiOffAndBackOnAboutTwoSecondsLater() throws Exception {
        assertEquals(Optimization.class.getName(), home.getComponent().getClassName());
        wifi.setWifiEnabled(true);
        // The timestamp is taken before the activity is created, so the measured delay includes
        // onCreate itself.
        long started = System.currentTimeMillis();
        Optimization activity = start(home);

        assertEquals(app.getString(R.string.te441), ShadowToast.getTextOfLatestToast());
        assertFalse(wifi.isWifiEnabled());
        assertTrue(activity.isFinishing());
        // Polls every 50 ms for up to 5000 ms; if Wi-Fi never comes back, the loop ends at the
        // timeout and the next assert fails.
        while (!wifi.isWifiEnabled() && System.currentTimeMillis() - started < 5000) {
            Thread.sleep(50);
        }
        assertTrue(wifi.isWifiEnabled());
        // A loose lower bound: the re-enable may not come before 1.5 s, which still admits the
        // roughly two-second delay named by the test.
        assertTrue(System.currentTimeMillis() - started >= 1500);
    }

    @Test
    public void optimizeWithNothingOnSaysSoAndLeavesWifiOff() throws Exception {
        wifi.setWifiEnabled(false);
        start(home);

        assertEquals(app.getString(R.string.te442), ShadowToast.getTextOfLatestToast());
        // Waits past the two-second mark to show that no later re-enable happens when Wi-Fi
        // started off.
        Thread.sleep(2500);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void clickActionOpensTheStorePageInstead() {
        wifi.setWifiEnabled(true);
        // Copies the launcher intent and adds the extra; the value becomes the id parameter of the
        // market URI checked below.
        Optimization activity = start(new Intent(home).putExtra("click_action", "com.example.app"));

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.app"), store.getData());
        assertTrue(wifi.isWifiEnabled());
        assertTrue(activity.isFinishing());
    }
}
