/*
 * Prepares a Robolectric environment that looks like a connected, charging phone and runs
 * SharingService's lifecycle in place of Android. setUp must run before each test: it resets the
 * shared static state, points external storage and its StatFs figures at a folder, sends a battery
 * broadcast, sets an active Wi-Fi connection, registers the media provider, routes HTTP through
 * the diagnostics server and clears preferences. startSharing and the ServiceHost shadow create,
 * start, bind and destroy the service through posts to the main looper, so nothing happens until
 * idle runs; tearDown stops a running service the same way.
 */
package nextapp.websharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nextapp.websharing.stubs.DiagnosticsServer;
import nextapp.websharing.stubs.MediaLibraryProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the phone's part for the app under Robolectric, for the tests and the Launcher: external
 * storage in a folder (with its real size), a charging battery, Wi-Fi at 127.0.0.1 (gateway
 * 127.0.0.1), the media library and diagnostics server stand-ins, and Android's hosting of the
 * app's own SharingService (see ServiceHost).
 */
public final class DeviceHelper {

    /**
     * Class name compared with intent components to tell SharingService intents from all others.
     */
    private static final String SHARING_SERVICE = SharingService.class.getName();

    /**
     * The running service, or null when none has been created or it has been destroyed; it is set
     * and cleared only inside runnables posted to the main looper.
     */
    private static ServiceController<SharingService> controller;
    /**
     * Connections bound to SharingService, in binding order; connected is the subset already told
     * the service connected, so each connection receives onServiceConnected at most once per
     * service lifetime.
     */
    private static final Set<ServiceConnection> connections = new LinkedHashSet<ServiceConnection>();
    private static final Set<ServiceConnection> connected = new LinkedHashSet<ServiceConnection>();
    /**
     * Start id handed to startCommand; pre-incremented, so the first start gets 1, and setUp never
     * resets it.
     */
    private static int startId;

    private DeviceHelper() { }

    /** A fresh storage folder under target/storage and a free port: the set-up of every test. */
    public static File setUp() {
        // System.nanoTime gives each call its own folder under target/storage, so files from one
        // test don't reach the next.
        File storage = new File("target/storage/" + System.nanoTime()).getAbsoluteFile();
        setUp(storage);
        // Written after setUp(storage) because that call clears all preferences; a free port keeps
        // tests from colliding on one port.
        prefs().edit().putString("port", String.valueOf(freePort())).commit();
        return storage;
    }

    public static File setUp(File storage) {
        Application app = RuntimeEnvironment.getApplication();
        // Resetting the static state drops any service or bindings left from an earlier test in
        // the same JVM.
        controller = null;
        connections.clear();
        connected.clear();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // StatFs takes counts of ShadowStatFs.BLOCK_SIZE blocks, cast to int, derived from the
        // real folder's total, free and usable space.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // Sent sticky, so a later registration for ACTION_BATTERY_CHANGED receives it at once:
        // level 80 of scale 100, plugged into AC.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowWifiInfo = shadowOf(wifiInfo);
        shadowWifiInfo.setSSID("TestWifi");
        shadowWifiInfo.setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        // Address and gateway get the same value, matching the loopback address given to the Wi-Fi
        // connection info above.
        dhcp.ipAddress = 0x0100007f;
        dhcp.gateway = 0x0100007f;
        shadowOf(wifiManager).setDhcpInfo(dhcp);

        Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
        // The default HTTP proxy points at the diagnostics server on the port its start returns;
        // HomeActivityTest.httpStatus passes Proxy.NO_PROXY to reach the app's own server instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(DiagnosticsServer.start()));

        // Wipes preferences left by earlier tests; callers that need values, like setUp() with the
        // port, write them after this returns.
        prefs().edit().clear().commit();
        StorageManager.refresh(app);
        return storage;
    }

    public static void tearDown() {
        // Runs pending posts first so a start still queued creates the service before the stop is
        // sent; the second idle runs the posted destroy.
        idle();
        if (controller != null) {
            RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), SharingService.class));
            idle();
        }
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static String startSharing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SharingService.class);
        // The configuration is built from the current preferences, so preference edits must be
        // made before this call; the returned URL uses the port from the same settings.
        intent.putExtra("configuration", new Settings(app).createConfiguration());
        app.startService(intent);
        // ServiceHost delivers the start through a post, so the service exists only after this
        // idle.
        idle();
        return "http://127.0.0.1:" + new Settings(app).getConfiguredPort();
    }

    public static SharingService service() {
        // Null until a posted start has run, and again after a posted stop.
        return controller == null ? null : controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() {
        // Port 0 asks the system for a free port, which is released again when try-with-resources
        // closes the socket.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static boolean isSharingService(Intent intent) {
        // Intents without an explicit component never match, so implicit intents go to
        // Robolectric's own handling.
        return intent.getComponent() != null && SHARING_SERVICE.equals(intent.getComponent().getClassName());
    }

    /** One binding per connection: it is told once, while bound, that the running service connected. */
    private static void connect(ServiceConnection connection, Intent intent) {
        // All three conditions matter: a running service, a connection still bound (unbindService
        // may remove it before the post runs), and connected.add returning true only the first
        // time.
        if (controller != null && connections.contains(connection) && connected.add(connection)) {
            // The binder passed on is the result of calling onBind on the service directly with
            // the binding or start intent.
            connection.onServiceConnected(intent.getComponent(), controller.get().onBind(intent));
        }
    }

    private static void post(Runnable r) {
        // Posting defers the work until the next idle of the main looper, so calls return before
        // the service is created, started or destroyed.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Android's part for SharingService, which Robolectric only records: startService creates the
     * service and delivers the start, bindService (flags 0) connects once it runs, stopService
     * destroys it and disconnects the bound connections. Registered in robolectric.properties.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceHost extends ShadowContextImpl {

        @Override
        @Implementation
        protected ComponentName startService(Intent intent) {
            // The default call keeps Robolectric's own handling of the intent.
            ComponentName result = super.startService(intent);
            if (isSharingService(intent)) {
                // Copied so later changes to the caller's intent don't reach the start delivered
                // on the looper.
                final Intent start = new Intent(intent);
                post(() -> {
                    boolean created = controller == null;
                    // Only the first start creates the service; later starts reuse it and deliver
                    // another onStartCommand with the next id.
                    if (created) {
                        controller = Robolectric.buildService(SharingService.class, start).create();
                    }
                    controller.withIntent(start).startCommand(0, ++startId);
                    // Iterates over a copy so callbacks may bind or unbind during the loop;
                    // connections bound before the service existed are connected here.
                    for (ServiceConnection connection : new ArrayList<ServiceConnection>(connections)) {
                        connect(connection, start);
                    }
                });
            }
            return result;
        }

        @Override
        @Implementation
        protected boolean stopService(Intent intent) {
            if (!isSharingService(intent)) {
                return super.stopService(intent);
            }
            super.stopService(intent);
            final ComponentName component = intent.getComponent();
            post(() -> {
                // A stop while nothing runs is still answered true; the posted work simply
                // returns.
                if (controller == null) {
                    return;
                }
                controller.destroy();
                controller = null;
                // connected is copied and cleared before the callbacks, so each connection is told
                // once; the connections set is kept, so the next start reconnects them.
                List<ServiceConnection> disconnected = new ArrayList<ServiceConnection>(connected);
                connected.clear();
                for (ServiceConnection connection : disconnected) {
                    connection.onServiceDisconnected(component);
                }
            });
            return true;
        }

        @Override
        @Implementation
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            if (!isSharingService(intent)) {
                return super.bindService(intent, connection, flags);
            }
            // Kept in connections after the service stops, so a later start reconnects it, as a
            // binding with flags 0 does.
            connections.add(connection);
            post(() -> connect(connection, intent));
            return true;
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            // Removal from connections tells SharingService bindings apart; any other connection
            // goes to Robolectric's default unbind.
            connected.remove(connection);
            if (!connections.remove(connection)) {
                super.unbindService(connection);
            }
        }
    }
}
