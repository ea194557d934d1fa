/*
 * Drives HomeActivity through its buttons, menu and dialogs on top of DeviceHelper, checking the
 * status text, the shown URL, the stored preferences and whether the service and its HTTP server
 * run. Each test opens the activity through open, which keeps its controller so tearDown can
 * pause, stop and destroy it before DeviceHelper stops any running service. Views are found by
 * their visible text through the static views, find and texts helpers, which the other activity
 * tests also use. Every click is followed by an idle so that posted work, including the service
 * start and stop, has run before the checks.
 */
package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The home screen, driven through its own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;
    /**
     * Port chosen by DeviceHelper.setUp and stored in preferences; the URLs the home screen shows
     * are built from it.
     */
    private int port;
    /**
     * Null until open is called, so tearDown only closes an activity that was opened.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        DeviceHelper.setUp();
        app = RuntimeEnvironment.getApplication();
        // Parsed from a string because setUp stores the port preference as text.
        port = Integer.parseInt(DeviceHelper.prefs().getString("port", null));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DeviceHelper.tearDown();
    }

    private HomeActivity open(Intent intent) {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Runs the posts made during creation, such as the service start for START_DIRECT, before
        // the test inspects the screen.
        DeviceHelper.idle();
        return controller.get();
    }

    private HomeActivity open() {
        // The package's launch intent makes the activity start as it would from the launcher.
        return open(app.getPackageManager().getLaunchIntentForPackage("nextapp.websharing"));
    }

    /** All views under root of the given type, in tree order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> result = new ArrayList<T>();
        // Walks depth first and skips a hidden view together with its whole subtree, so text on
        // invisible or gone views never matches.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            result.add(type.cast(root));
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
                result.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return result;
    }

    static <T extends TextView> T find(View root, Class<T> type, CharSequence text) {
        for (T view : views(root, type)) {
            // The whole text must match exactly; the first visible match in tree order wins, and
            // null means none.
            if (text.toString().contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(root, TextView.class)) {
            // Each text gets its own line, so callers can match a label and its value with a
            // newline between them, as in Version: followed by 1.0.
            out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    static CharSequence dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one has been dismissed, so a test can assert
        // that no dialog is open.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle();
    }

    static int httpStatus(String url) throws IOException {
        // NO_PROXY bypasses the http.proxyHost that DeviceHelper.setUp points at the diagnostics
        // server, so the request reaches the app's own server.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        try {
            // Any HTTP status is returned; only a failed connection throws, which
            // startThenConfirmedStop expects once the server has stopped.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    private Button button(int text) {
        // Null when no visible button shows the text, so click then throws NullPointerException.
        return find(root(), Button.class, app.getString(text));
    }

    private void click(int text) {
        button(text).performClick();
        DeviceHelper.idle();
    }

    private String ownerPassword() throws Exception {
        // Calls onBind on the running service directly and wraps the binder with the generated
        // stub; throws NullPointerException when no service runs.
        return SharingInterface.Stub.asInterface(DeviceHelper.service().onBind(null)).getGeneratedOwnerPassword();
    }

    // The inactive state, the predicted URL and the two access checkboxes.
    @Test
    public void opensInactiveWithPredictedUrlAndAccessChoices() {
        View root = open().getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, app.getString(R.string.status_state_inactive_text)));
        // The URL is shown with the port from preferences before any server runs.
        assertNotNull(find(root, TextView.class, "http://127.0.0.1:" + port + "/"));
        assertTrue(texts(root).contains("TestWifi"));
        assertTrue(find(root, CheckBox.class, app.getString(R.string.quick_enable_owner)).isChecked());
        assertFalse(find(root, CheckBox.class, app.getString(R.string.quick_enable_guest)).isChecked());
        assertTrue(button(R.string.menu_item_start).isEnabled());
        // Opening the screen alone starts no service.
        assertNull(DeviceHelper.service());
    }

    // Ticking the access checkboxes stores the settings.
    @Test
    public void accessCheckboxesStoreTheSetting() {
        View root = open().getWindow().getDecorView();
        // Clicking guest and then owner flips both defaults: guest on, owner off.
        find(root, CheckBox.class, app.getString(R.string.quick_enable_guest)).performClick();
        find(root, CheckBox.class, app.getString(R.string.quick_enable_owner)).performClick();
        assertTrue(DeviceHelper.prefs().getBoolean("guestEnabled", false));
        assertFalse(DeviceHelper.prefs().getBoolean("ownerEnabled", true));
    }

    // Start serves on the shown URL with a generated password; Stop (confirmed)
    // stops the server and returns to the inactive state.
    @Test
    public void startThenConfirmedStop() throws Exception {
        // With confirmStop set, Stop asks first, so the test can check that the service keeps
        // running until the positive button.
        DeviceHelper.prefs().edit().putBoolean("confirmStop", true).commit();
        open();
        click(R.string.menu_item_start);

        String url = "http://127.0.0.1:" + port + "/";
        assertNotNull(DeviceHelper.service());
        assertNotNull(find(root(), TextView.class, app.getString(R.string.status_state_active_text)));
        assertNotNull(find(root(), TextView.class, url));
        String password = ownerPassword();
        // The generated owner password has five characters.
        assertEquals(5, password.length());
        assertTrue(texts(root()).contains("Owner password: " + password));
        // While sharing, the service is in the foreground with a notification.
        assertNotNull(shadowOf(DeviceHelper.service()).getLastForegroundNotification());
        assertEquals(200, httpStatus(url));

        click(R.string.menu_item_stop);
        assertEquals(app.getString(R.string.dialog_confirm_stop_title), dialogTitle());
        // Still running while the dialog is open.
        assertNotNull(DeviceHelper.service());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DeviceHelper.idle();

        assertNull(DeviceHelper.service());
        assertNotNull(find(root(), TextView.class, app.getString(R.string.status_state_inactive_text)));
        assertTrue(button(R.string.menu_item_start).isEnabled());
        // After the stop the connection must fail with an IOException; an HTTP answer of any
        // status fails the test.
        try {
            httpStatus(url);
            throw new AssertionError("server still answers");
        } catch (IOException expected) {
            // Stopped.
        }
    }

    // No network, storage shared over USB, no access level, and a cancelled cellular start.
    @Test
    public void startRefused() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // No active network gives the first refusal.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        click(R.string.menu_item_start);
        assertEquals(app.getString(R.string.dialog_sharingnotpossible_title), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With Wi-Fi back, storage shared over USB gives the second refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        click(R.string.menu_item_start);
        assertEquals(app.getString(R.string.dialog_mediasharedcomputer_title), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With owner access off and guest off by default, no access level is enabled.
        DeviceHelper.prefs().edit().putBoolean("ownerEnabled", false).commit();
        click(R.string.menu_item_start);
        assertEquals(app.getString(R.string.dialog_noaccess_title), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On a mobile network with cellular use allowed, Start asks for confirmation, and the
        // negative button cancels it.
        DeviceHelper.prefs().edit().putBoolean("ownerEnabled", true).putBoolean("cellular", true).commit();
        click(R.string.menu_item_start);
        assertEquals(app.getString(R.string.dialog_cellular_verify_title), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        DeviceHelper.idle();

        assertTrue(button(R.string.menu_item_start).isEnabled());
        assertNull(DeviceHelper.service());
    }

    // A start on a port already in use: the failed state with the sharing_fail animation.
    @Test
    public void startFailsWhenPortInUse() throws IOException {
        try (ServerSocket busy = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            open();
            click(R.string.menu_item_start);
            assertNotNull(find(root(), TextView.class, app.getString(R.string.status_state_failed_text)));
            boolean animated = false;
            // The failed state is recognised by any visible ImageView with a running
            // AnimationDrawable.
            for (ImageView icon : views(root(), ImageView.class)) {
                animated |= icon.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) icon.getDrawable()).isRunning();
            }
            assertTrue(animated);
        }
    }

    // START_DIRECT (as another app would send it) shares 127.0.0.1:2112 with no dialogs.
    @Test
    public void directStart() throws Exception {
        Intent intent = new Intent("nextapp.websharing.action.START_DIRECT");
        // Checks that the manifest routes the action to HomeActivity, as it would for another app
        // sending it.
        assertEquals(HomeActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Opened with this action, the activity starts sharing by itself, with no Start click.
        open(intent);

        assertNull(dialogTitle());
        assertTrue(SharingInterface.Stub.asInterface(DeviceHelper.service().onBind(null)).isDirectAccess());
        assertNotNull(find(root(), TextView.class, "http://localhost:2112/"));
        assertNotNull(find(root(), TextView.class, app.getString(R.string.network_state_usb_text)));
        assertEquals(200, httpStatus("http://127.0.0.1:2112/"));
    }

    // The MENU key and the Menu button both toggle the popup with the four entries.
    @Test
    public void menuKeyAndButtonOpenThePopup() {
        HomeActivity activity = open();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        // All four entries must be visible buttons in the popup's content.
        for (int item : new int[] { R.string.menu_item_about, R.string.menu_item_email, R.string.menu_item_settings, R.string.diag }) {
            assertNotNull(find(content, Button.class, app.getString(item)));
        }

        // The Menu button toggles: the first click closes the popup opened by the key, the second
        // opens a new one.
        click(R.string.menu_item_menu_open);
        assertFalse(popup.isShowing());
        click(R.string.menu_item_menu_open);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        find(shadowOf(app).getLatestPopupWindow().getContentView(), Button.class, app.getString(R.string.menu_item_about)).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // An interruption shows Retry / More information / Ignore; Retry restores when the
    // gateway answers; Ignore turns the monitor off.
    @Test
    public void connectivityInterrupted() {
        HomeActivity activity = open();
        click(R.string.menu_item_start);
        // Called on the service directly to cut connectivity; the idle lets the screen update.
        DeviceHelper.service().setConnectivityInterrupted();
        DeviceHelper.idle();
        assertNotNull(find(root(), TextView.class, app.getString(R.string.status_state_connectivity_interrupted_text)));
        // The URL is hidden while connectivity is interrupted.
        assertNull(find(root(), TextView.class, "http://127.0.0.1:" + port + "/"));

        click(R.string.status_control_retry);
        // Retry restores the active state because DeviceHelper set the gateway to the loopback
        // address, which answers.
        assertNotNull(find(root(), TextView.class, app.getString(R.string.status_state_active_text)));

        DeviceHelper.service().setConnectivityInterrupted();
        DeviceHelper.idle();
        click(R.string.status_control_more_information);
        Intent help = shadowOf(activity).getNextStartedActivity();
        // More information opens the connectivity help topic.
        assertEquals("connectivity/index.html", help.getStringExtra("topicLocation"));

        click(R.string.status_control_ignore);
        // Ignore returns to the active state and reports in a dialog that the monitor is off.
        assertEquals(app.getString(R.string.dialog_connectivity_monitor_disabled_title), dialogTitle());
        assertNotNull(find(root(), TextView.class, app.getString(R.string.status_state_active_text)));
    }
}
