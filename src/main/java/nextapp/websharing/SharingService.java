/*
 * Runs a local HTTP server as an Android service that is configured by the Configuration carried
 * in its start intent and torn down in onDestroy. onStart clears upload caches, takes a WIFI lock
 * when on WIFI, starts the server, registers battery and (for direct access) USB-disconnect
 * receivers, posts a notification and starts a monitor thread that watches the WIFI gateway. A
 * private State value drives the notification text and many of the answers given through the bound
 * SharingInterface. Listeners registered through that binder are told when connectivity is lost or
 * restored. onStart, onDestroy and the methods that change state after startup are synchronized on
 * the service instance.
 */
package nextapp.websharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import nextapp.echo.filetransfer.receiver.UploadProcessorFactory;
import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.hostimpl.BatteryState;
import nextapp.websharing.hostimpl.HostImpl;
import nextapp.websharing.service.EchoUploadProcessorImpl;
import nextapp.websharing.util.Ping;

/**
 * This is the main WebSharing service.  It maintains a local HTTP server
 * vending directories as defined in the configuration provided by the invoking
 * Activity.
 */
public class SharingService extends Service {
    /**
     * The strongest available WIFI lock mode.  WIFI_MODE_FULL_HIGH_PERF is looked up
     * by reflection, falling back to WIFI_MODE_FULL where it does not exist.
     */
    private static final int WIFI_MODE_FULL_MAX;
    
    static {
        // Start from WIFI_MODE_FULL and replace it only if this platform's WifiManager has the
        // high-performance constant; an absent field quietly keeps the default, while other
        // runtime failures are logged.
        int wifiModeFull = WifiManager.WIFI_MODE_FULL;
        try {
            Field field = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF");
            wifiModeFull = (Integer) field.get(null);
        } catch (NoSuchFieldException e) {
            // Do nothing.
        } catch (IllegalArgumentException e) {
            // Do nothing.
        } catch (IllegalAccessException e) {
            // Do nothing.
        } catch (RuntimeException e) {
            Log.d("WebSharing", "Reflection error.", e);
        }
        WIFI_MODE_FULL_MAX = wifiModeFull;
        
        // Installed once when the class loads, before any service instance exists: this processor
        // throws if asked for a disk cache location and reports -1 as its upload size limit.
        UploadProcessorFactory.setUploadProcessor(new EchoUploadProcessorImpl() {

            @Override
            public File getDiskCacheLocation() {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getFileUploadSizeLimit() {
                return -1;
            }
        });
    }
    
    /**
     * Deletes each entry listed directly inside one storage's upload cache folder, returning early
     * when the folder is null or missing. Any exception is logged and swallowed, so one failing
     * storage does not stop onStart from going on to the next one.
     */
    private static void clearUploadCache(StorageBase storage) {
        try {
            File globalCacheFolder = HostImpl.getApplicationStoragePath(storage, Host.UPLOAD_CACHE_FOLDER);
            if (globalCacheFolder == null || !globalCacheFolder.exists()) {
                return;
            }
            File[] globalCacheFiles = globalCacheFolder.listFiles();
            for (File file : globalCacheFiles) {
                Log.d("WebSharing", "Deleting upload cache file: " + file.getAbsolutePath());
                file.delete();
            }
        } catch (Exception ex) {
            Log.e("WebSharing", "Failure emptying upload cache.", ex);
        }
    }
    
    /**
     * INACTIVE until onStart runs. ACTIVE_START_FAILED when the server did not start. The
     * interrupted states are entered from the monitor or a retest, and RETEST marks a gateway ping
     * in progress.
     */
    private enum State {
        
        INACTIVE,
        ACTIVE,
        ACTIVE_START_FAILED,
        ACTIVE_CONNECTIVITY_INTERRUPTED,
        ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST
    };

    private Notification notification;
    private Configuration configuration;
    
    private ConnectivityMonitor connectivityMonitorThread;
    private NotificationManager notificationManager;
    private PendingIntent launchIntent;
    
    private HttpServer httpServer;
    
    private State state = State.INACTIVE;
    /**
     * Set in onStart before the server start is attempted and cleared in onDestroy, so it is
     * non-null whenever state is not INACTIVE.
     */
    private String activeUrl = null;
    
    /**
     * Copies the scale, level and plugged flag from each battery broadcast into the static
     * BatteryState fields; a nonzero plugged value counts as plugged in.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            BatteryState.scale = extras.getInt("scale");
            BatteryState.plugged = extras.getInt("plugged") != 0;
            BatteryState.level = extras.getInt("level");
        }
    };
    
    /**
     * This implements the publicly accessible service interface.
     */
    private final SharingInterface.Stub binder = new SharingInterface.Stub() {

        @Override
        public void disableConnectivityMonitor() throws RemoteException {
            SharingService.this.disableConnectivityMonitor();
        }
        
        @Override
        public String getGeneratedGuestPassword() throws RemoteException {
            // Passwords are only revealed when the configuration generated them; a user-chosen
            // password yields null here.
            if (configuration != null && configuration.isGuestPasswordGenerated()) {
                return configuration.getGuestPassword();
            }
            return null;
        }

        @Override
        public String getGeneratedOwnerPassword() throws RemoteException {
            if (configuration != null && configuration.isOwnerPasswordGenerated()) {
                return configuration.getOwnerPassword();
            }
            return null;
        }
        
        @Override
        public String getUrl() throws RemoteException {
            return activeUrl;
        }
        
        // Also true after a failed start, because activeUrl is assigned before the server start is
        // attempted.
        @Override
        public boolean isActive() throws RemoteException {
            return activeUrl != null;
        }
        
        @Override
        public boolean isConnectivityInterrupted() throws RemoteException {
            // Both the interrupted state and a retest in progress count as interrupted.
            return state == State.ACTIVE_CONNECTIVITY_INTERRUPTED ||
                    state == State.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST;
        }
        
        @Override
        public boolean isDirectAccess() throws RemoteException {
            if (configuration == null) {
                return false;
            }
            return configuration.isDirectAccess();
        }
        
        @Override
        public boolean isGuestEnabled() throws RemoteException {
            // A role counts as enabled exactly when its password is non-null.
            return (configuration != null) && (configuration.getGuestPassword() != null);
        }
        
        @Override
        public boolean isInternalNetwork() throws RemoteException {
            if (configuration == null) {
                return false;
            }
            return configuration.isInternalNetwork();
        }

        @Override
        public boolean isOwnerEnabled() throws RemoteException {
            return (configuration != null) && (configuration.getOwnerPassword() != null);
        }
        
        @Override
        public boolean isStartFailed() throws RemoteException {
            return state == State.ACTIVE_START_FAILED;
        }        

        @Override
        public boolean isTransferActive() throws RemoteException {
            return HostImpl.isTransferActive();
        }
        
        @Override
        public void registerListener(SharingListener listener) throws RemoteException {
            sharingListeners.register(listener);
        }        

        @Override
        public void retestConnectivity() throws RemoteException {
            SharingService.this.retestConnectivity();
        }
        
        @Override
        public void unregisterListener(SharingListener listener) throws RemoteException {
            sharingListeners.unregister(listener);
        }
    };
    
    /**
     * Set by disableConnectivityMonitor and never reset here, so once set,
     * startConnectivityMonitor does nothing for the rest of this instance's life.
     */
    private boolean connectivityMonitorDisabled = false;
    
    /**
     * Holds remote listeners across processes; killed in onDestroy so no further callbacks are
     * delivered.
     */
    final RemoteCallbackList<SharingListener> sharingListeners = new RemoteCallbackList<SharingListener>();
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    private CharSequence createNotificationText() {
        String formatString;
        // Picks a format string for the current state, fills activeUrl into its placeholder with
        // String.format and parses the result as HTML; INACTIVE yields null.
        switch (state) {

        case ACTIVE: {
            formatString = getResources().getString(R.string.notification_sharing_active);
            break;
        }
        
        case ACTIVE_START_FAILED: {
            formatString = getResources().getString(R.string.notification_sharing_failed);
            break;
        }

        case ACTIVE_CONNECTIVITY_INTERRUPTED: 
        case ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST: {
            formatString = getResources().getString(R.string.notification_sharing_network_interrupt);
            break;
        }
        
        default: {
            return null;
        }
        }
        
        String resultsText = String.format(formatString, activeUrl);
        return Html.fromHtml(resultsText);
    }    

    /**
     * Create a WIFI lock for the service duration, if connected via WIFI.
     */
    private void createWifiLock() {
        NetworkState networkState = new NetworkState(SharingService.this);
        // The lock is only taken on WIFI, so wifiLock stays null on other networks and
        // releaseWifiLock then has nothing to do.
        if (networkState.getState() != NetworkState.WIFI) {
            return;
        }
        
        WifiManager wifimanager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Uses the strongest mode found in the static initializer, tagged with this class name.
        wifiLock = wifimanager.createWifiLock(WIFI_MODE_FULL_MAX, SharingService.class.getName());
        wifiLock.acquire();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        httpServer = new HttpServer(this);
    }

    @Override
    public synchronized void onDestroy() {
        // The monitor thread and the WIFI lock are dealt with before the state check because they
        // may exist independently of it.
        stopConnectivityMonitor();
        releaseWifiLock();
        // Same id used for notify and startForeground, so this removes whichever notification
        // onStart posted.
        notificationManager.cancel(R.string.notification_sharing_active);
        sharingListeners.kill();
        
        // Receivers are only registered by onStart, which always leaves a non-INACTIVE state, so
        // unregistering is guarded the same way; the direct-access check mirrors the registration
        // condition.
        if (state != State.INACTIVE) {
            httpServer.stop();
            unregisterReceiver(batteryReceiver);
            if (configuration.isDirectAccess()) {
                unregisterReceiver(usbDisconnectReceiver);
            }
            activeUrl = null;
            state = State.INACTIVE;
            notification = null;
        }
        super.onDestroy();
        Log.d("WebSharing", "Sharing stopped.");
    }

    @Override
    public synchronized void onStart(Intent intent, int startId) {
        // Later start intents are ignored while sharing, so the first intent's configuration stays
        // in effect until onDestroy.
        if (state != State.INACTIVE) {
            return;
        }
        
        // Clear upload cache.
        StorageBase[] storages = StorageManager.get(this).getUserFileStorage();
        for (StorageBase storage : storages) {
            clearUploadCache(storage);
        }
        
        boolean startFailed = false;
        Settings preferences = new Settings(this);
        
        createWifiLock();
        
        // The start intent must carry a Configuration under the "configuration" extra; without it
        // the following lines fail.
        configuration = (Configuration) intent.getExtras().get("configuration");
        
        // Direct access is served as localhost instead of the configured IP address.
        activeUrl = WebSharing.getUrl(
                configuration.isDirectAccess() ? "localhost" : configuration.getIpAddress(), 
                configuration.getPort());
        if (!httpServer.start(configuration)) {
            startFailed = true;
        }
        
        // Even a failed start registers the receivers and posts a notification, so onDestroy's
        // cleanup for non-INACTIVE states still matches.
        state = startFailed ? State.ACTIVE_START_FAILED : State.ACTIVE;
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        if (configuration.isDirectAccess()) {
            registerReceiver(usbDisconnectReceiver, new IntentFilter(Intent.ACTION_UMS_DISCONNECTED));
        }
        
        CharSequence notificationText = createNotificationText();
        launchIntent = PendingIntent.getActivity(this, 0, 
                new Intent(this, HomeActivity.class), 0);
        notification = new Notification(R.drawable.icon, notificationText, 0);
        // Only a successful start gets an ongoing notification; the failure notice stays
        // dismissible.
        if (!startFailed) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        notification.setLatestEventInfo(
                this, getText(R.string.app_name), notificationText, launchIntent);
        // Both branches use the same notification id, which updateNotification and onDestroy rely
        // on.
        if (preferences.isServiceForegroundEnabled()) {
            ForegroundServiceUtil.startForeground(this, R.string.notification_sharing_active, notification);
        } else {
            notificationManager.notify(R.string.notification_sharing_active, notification);
        }
        startConnectivityMonitor();
        Log.d("WebSharing", "Sharing started, port: " + configuration.getPort() + ", id:" + this.hashCode() + ", foreground: " + preferences.isServiceForegroundEnabled());
    }
    
    /**
     * Returns null unless on WIFI, which callers treat as no monitoring or as interrupted.
     */
    private String getWifiGateway() {
        NetworkState networkState = new NetworkState(SharingService.this);
        if (networkState.getState() != NetworkState.WIFI) {
            return null;
        }
        return networkState.getGateway();
    }
    
    /**
     * Registered only for direct access; a USB mass-storage disconnect stops the whole service.
     */
    private BroadcastReceiver usbDisconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    /**
     * Returns either interrupted state to ACTIVE without notifying listeners, then stops the
     * monitor and refreshes the notification text.
     */
    private synchronized void disableConnectivityMonitor() {
        connectivityMonitorDisabled = true;
        switch (state) {
        case ACTIVE_CONNECTIVITY_INTERRUPTED: {
            state = State.ACTIVE;
            break;
        }
        case ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST: {
            state = State.ACTIVE;
            break;
        }
        }
        stopConnectivityMonitor();
        updateNotification();
    }
    
    
    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    private WifiManager.WifiLock wifiLock;
    
    /**
     * Runs only from ACTIVE_CONNECTIVITY_INTERRUPTED. Moving to RETEST first lets
     * setConnectivityInterrupted, which accepts RETEST, send the state back to interrupted and
     * broadcast again. The ping runs on the caller's thread while holding the service lock.
     */
    private synchronized void retestConnectivity() {
        if (state != State.ACTIVE_CONNECTIVITY_INTERRUPTED) {
            return;
        }
        state = State.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST;
        String gateway = getWifiGateway();
        if (gateway == null) {
            setConnectivityInterrupted();
            return;
        }

        try {
            if (Ping.isReachable(gateway)) {
                setConnectivityRestored();
                // A successful ping restores ACTIVE and starts a fresh monitor, replacing any
                // existing thread.
                startConnectivityMonitor();
            } else {
                setConnectivityInterrupted();
            }
        } catch (IOException e) {
            Log.d("WebSharing", "Connectivity retest failed.", e);
            setConnectivityInterrupted();
        }
    }

    /**
     * Accepts ACTIVE or RETEST only, so repeated reports while already interrupted neither refresh
     * the notification nor re-broadcast.
     */
    synchronized void setConnectivityInterrupted() {
        if (state == State.ACTIVE || state == State.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST) {
            state = State.ACTIVE_CONNECTIVITY_INTERRUPTED;
            updateNotification();

            // beginBroadcast must be paired with finishBroadcast; a listener whose call fails is
            // skipped so the others still hear the event.
            int count = sharingListeners.beginBroadcast();
            for (int i = 0; i < count; ++i) {
                try {
                    sharingListeners.getBroadcastItem(i).connectivityInterrupted();
                } catch (RemoteException e) {
                    // Do nothing.
                }
            }
            sharingListeners.finishBroadcast();
        }
    }
    
    private synchronized void setConnectivityRestored() {
        // Either interrupted state returns to ACTIVE and listeners are told, mirroring
        // setConnectivityInterrupted.
        if (state == State.ACTIVE_CONNECTIVITY_INTERRUPTED || state == State.ACTIVE_CONNECTIVITY_INTERRUPTED_RETEST) {
            state = State.ACTIVE;
            updateNotification();

            int count = sharingListeners.beginBroadcast();
            for (int i = 0; i < count; ++i) {
                try {
                    sharingListeners.getBroadcastItem(i).connectivityRestored();
                } catch (RemoteException e) {
                    // Do nothing.
                }
            }
            sharingListeners.finishBroadcast();
        }
    }

    private synchronized void startConnectivityMonitor() {
        // Any running monitor is stopped first, so at most one thread exists; no new one starts
        // when the configuration or disableConnectivityMonitor turned monitoring off, or when not
        // on WIFI.
        stopConnectivityMonitor();
        if (!configuration.isConnectivityMonitorEnabled() || this.connectivityMonitorDisabled) {
            return;
        }
        String gateway = getWifiGateway();
        if (gateway == null) {
            return;
        }
        
        // The thread's interrupt report is forwarded to setConnectivityInterrupted, which takes
        // the service lock.
        connectivityMonitorThread = new ConnectivityMonitor(gateway, new ConnectivityMonitor.Listener() {
            @Override
            public void connectivityInterrupted() {
                setConnectivityInterrupted();
            }
        });
        connectivityMonitorThread.start();
    }
    
    private synchronized void stopConnectivityMonitor() {
        if (connectivityMonitorThread == null) {
            return;
        }
        // Signals the thread through complete() and drops the reference, so a later start creates
        // a new one.
        connectivityMonitorThread.complete();
        connectivityMonitorThread = null;
    }
    
    private void updateNotification() {
        // notification is null before onStart and after onDestroy, so state changes then do not
        // post anything.
        if (notification != null) {
            notification.setLatestEventInfo(
                    this, getText(R.string.app_name), createNotificationText(), launchIntent);
            notificationManager.notify(R.string.notification_sharing_active, notification);
        }
    }
}
