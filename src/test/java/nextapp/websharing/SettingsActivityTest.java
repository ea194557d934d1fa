/*
 * Opens SettingsActivity on a fresh DeviceHelper device and checks that every key in KEYS has a
 * preference on the screen. It then reads the stored defaults back, both raw from
 * SharedPreferences and through Settings. The port is removed first so that only the screen can
 * supply it. The last step calls the cellular preference's change listener and reads the title of
 * the dialog it opened.
 */
package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen holds every preference Settings reads, its defaults agree with the
 * code's, and turning cellular access on shows the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each key must resolve through findPreference; a null fails the assertion with the key as its
     * message.
     */
    private static final String[] KEYS = { "port", "ownerPassword", "guestPassword", "ownerEnabled", "guestEnabled",
            "guestMusicAccess", "guestPhotoAccess", "guestVideoAccess", "guestFileUpdate", "guestMusicUpdate",
            "webdavEnabled", "cellular", "connectivityMonitor", "serviceForeground", "powerDisplayActive",
            "confirmStop", "emailAddress" };

    @Before
    public void setUp() {
        DeviceHelper.setUp();
    }

    @After
    public void tearDown() {
        DeviceHelper.tearDown();
    }

    @Test
    public void opensWithEveryPreferenceAndCodeDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = DeviceHelper.prefs();
        // Without this removal, a port stored earlier would hide whether the screen writes its own
        // default.
        prefs.edit().remove("port").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : KEYS) {
            assertNotNull(key, activity.findPreference(key));
        }

        // The screen stores its XML defaults; the code must read the same values back.
        Settings settings = new Settings(app);
        // The stored string equals the default_port resource, so the screen saved its XML default.
        assertEquals(app.getString(R.string.default_port), prefs.getString("port", null));
        int port = settings.getConfiguredPort();
        // The configured port must be a non-privileged TCP port, 1024 through 65535.
        assertTrue(port >= 1024 && port <= 65535);
        // With the defaults, isAccessEnabled returns true for a true argument and false for a
        // false one.
        assertTrue(settings.isAccessEnabled(true));
        assertFalse(settings.isAccessEnabled(false));
        assertTrue(settings.isWebDavEnabled() && settings.isConnectivityMonitorEnabled()
                && settings.isServiceForegroundEnabled() && settings.isPowerDisplayActive());
        assertFalse(settings.isCellularAccessEnabled() || settings.isConfirmStopEnabled());
        // The fallback false would be returned only for a missing key, so reading true proves a
        // stored true.
        assertTrue(prefs.getBoolean("guestMusicAccess", false) && prefs.getBoolean("guestPhotoAccess", false)
                && prefs.getBoolean("guestVideoAccess", false));
        // Here the fallback is true, so reading false proves the screen stored false for both
        // update rights.
        assertFalse(prefs.getBoolean("guestFileUpdate", true) || prefs.getBoolean("guestMusicUpdate", true));
        assertNull(settings.getEmailAddress());
        assertNull(prefs.getString("ownerPassword", null));

        Preference cellular = activity.findPreference("cellular");
        // The listener must accept the change by returning true, and it shows a dialog whose title
        // HomeActivityTest.dialogTitle reads.
        assertTrue(cellular.getOnPreferenceChangeListener().onPreferenceChange(cellular, Boolean.TRUE));
        assertEquals(app.getString(R.string.pref_network_cellular_dialog_title), HomeActivityTest.dialogTitle());
    }
}
