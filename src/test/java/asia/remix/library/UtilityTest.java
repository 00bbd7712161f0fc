/*
 * Robolectric checks of Utility's preference store, active-network test and MD5 text form, each
 * against the sandboxed Android framework.
 */
package asia.remix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    /**
     * Robolectric gives each test a fresh application, so its preferences start empty, which the
     * first assertion relies on.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesAreStoredAndReadBack() {
        // Nothing is stored under "s" yet, so the supplied default comes back.
        assertEquals("none", Utility.getPref(context, "s", "none"));
        Utility.setPref(context, "s", "tune");
        Utility.setPref(context, "i", 7);
        Utility.setPref(context, "b", true);
        assertEquals("tune", Utility.getPref(context, "s", "none"));
        // The default passed fixes which typed overload runs, so 0 reads back the int stored as 7
        // and false the stored boolean.
        assertEquals(7, Utility.getPref(context, "i", 0));
        assertTrue(Utility.getPref(context, "b", false));
    }

    @Test
    public void activeNetworkIsTrueOnlyWhenConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow manager hands this NetworkInfo to anything asking for the active network, so
        // only Utility's reading of its state decides the result.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utility.isActiveNetwork(context));
        // A network that is present but disconnected must still count as inactive.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utility.isActiveNetwork(context));
        // With no active network at all the method must give false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Utility.isActiveNetwork(context));
    }

    @Test
    public void md5GivesLowerCaseHex() {
        // The expected text holds 32 lowercase hex digits, so this pins both the letter case and
        // the full digest length.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utility.md5("abc"));
    }
}
