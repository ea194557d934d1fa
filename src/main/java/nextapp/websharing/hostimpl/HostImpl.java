/*
 * Implements the host environment on Android. It maps storage bases to directories and decides
 * which directory a user may reach: the whole storage root for the owner, and a Guest folder under
 * it for everyone else. The audio, image, video and device managers are created lazily under the
 * instance lock. A static set of operation handles, shared by all instances, records running
 * transfers so isTransferActive can report them. The UserState's authentication flag gates
 * getUserPath and verifyAccess, and verifyAccess checks canonical paths against each user storage
 * root.
 */
package nextapp.websharing.hostimpl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.websharing.StorageManager;
import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.DeviceStatus;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.host.UserState;
import nextapp.websharing.host.VideoManager;
import nextapp.websharing.util.FileUtil;
import nextapp.websharing.util.Proc;
import nextapp.websharing.util.Uid;

public class HostImpl implements Host {
    
    /**
     * Folder underneath the shared root storage folder, that contains
     * guest files.
     */
    private static final String GUEST_HOME_NAME = "Guest";
    
    /**
     * @return The application storage folder for the specified storage object and component,
     *         or null if it could not be created.
     */
    public static File getApplicationStoragePath(StorageBase localStorage, String component) {
        // Builds the path root/.WebSharing/component. For example, root /sdcard with component
        // "cache" gives /sdcard/.WebSharing/cache. Either level is created when missing, and a
        // failed creation returns null.
        File root = new File(localStorage.path);
        File userRoot = new File(root, ".WebSharing");
        if (!userRoot.exists()) {
            boolean created = userRoot.mkdirs();
            if (!created) {
                return null;
            }
        }
        
        File result = new File(userRoot, component);
        if (!result.exists()) {
            boolean created = result.mkdirs();
            if (!created) {
                result = null;
            }
        }
        
        return result;
    }
    
    /**
     * @return The "Guest" folder underneath the root folder.
     */
    private static File getRootGuest(StorageBase localStorage) 
    throws HostException { 
        // Returns null when the storage root does not exist.
        File rootDirectory = new File(localStorage.path);
        if (rootDirectory == null || !rootDirectory.exists()) {
            return null;
        }
        
        // listFiles returns null when the root is not a listable directory, and this method then
        // returns null.
        File[] files = rootDirectory.listFiles();
        if (files == null) {
            return null;
        }
        for (File file: files) {
            // Matches the folder name in any letter case, so an existing "guest" or "GUEST"
            // directory is reused instead of a second one being created.
            if (file.isDirectory() && GUEST_HOME_NAME.equalsIgnoreCase(file.getName())) {
                return file;
            }
        }
        
        // Not found, create it
        File guest = new File(rootDirectory, GUEST_HOME_NAME);
        boolean created = guest.mkdirs();
        if (!created) {
            // A failed mkdirs throws, while a missing or unlistable storage root returns null.
            // getUserPath turns that null into a HostException as well.
            throw new HostException("Could not create guest directory.", null);
        } else {
            return guest;
        }
    }

    /**
     * Static, so registrations from every HostImpl instance share one set. Every access
     * synchronizes on the set itself.
     */
    private static final Set<OperationHandle> activeOperations = new HashSet<OperationHandle>();

    /**
     * @return if a transfer is active.
     */
    public static boolean isTransferActive() {
        synchronized (activeOperations) {
            return (activeOperations.size() > 0);
        }
    }

    private AudioManager audioManager;
    private Configuration configuration;
    private DeviceManager deviceManager;
    private ImageManager imageManager;
    /**
     * Generated once when the instance is built and returned unchanged by getUid.
     */
    private final String uid = Uid.generateUidString();
    /**
     * Per-instance login state; getUserPath and verifyAccess read it.
     */
    private UserState userState = new UserState();
    private VideoManager videoManager;
    
    private Context context;
    
    /**
     * Constructor.
     */
    public HostImpl(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * Clears only the authenticated flag; the rest of the user state is left as it is.
     */
    public void deauthenticate() throws HostException {
        this.userState.setAuthenticated(false);
    }
    
    /**
     * Synchronized lazy creation, so concurrent first callers share one manager instance.
     */
    public synchronized AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = new AudioManagerImpl(context);
        }
        return audioManager;
    }
    
    /**
     * Media indices come from the StorageManager, whereas getAvailableStorage reads the
     * configuration.
     */
    public MediaIndex[] getAvailableMedia() {
        return StorageManager.get(context).getMediaIndices();
    }
    
    public StorageBase[] getAvailableStorage() {
        return configuration.getAvailableStorage();
    }
    /**
     * @see nextapp.websharing.host.Host#getConfiguration()
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * The DeviceManager captures the storage list once, when it is first built. A storage base
     * added later has no State entry and reports 0 for available space and capacity.
     */
    public synchronized DeviceStatus getDeviceStatus() {
        if (deviceManager == null) {
            deviceManager = new DeviceManager(context);
        }
        return deviceManager.getDeviceStatus();
    }
    
    public File getDirectory(StorageBase storageBase) {
        return new File(storageBase.path);
    }
    
    public synchronized ImageManager getImageManager() {
        if (imageManager == null) {
            imageManager = new ImageManagerImpl(context);
        }
        return imageManager;
    }
    
    /**
     * Unlike StorageBase.find, this returns null when no id matches instead of falling back to the
     * first entry.
     */
    public StorageBase getStorageBase(String id) {
        for (StorageBase storageBase: configuration.getAvailableStorage()) {
            if (storageBase.id.equals(id)) return storageBase;
        }
        return null;
    }
    
    public File getSystemStoragePath(StorageBase localStorage, String path) {
        File root = getDirectory(localStorage);
        return new File(root, path);
    }
    
    public String getUid() {
        return uid;
    }
    
    /**
     * Get the upload storage for specified local storage object.
     * @see #getApplicationStoragePath 
     */
    public File getUploadCachePath(StorageBase localStorage) {
        // Uses the component named by UPLOAD_CACHE_FOLDER, so the result is null if that folder
        // cannot be created.
        return getApplicationStoragePath(localStorage, UPLOAD_CACHE_FOLDER);
    }
    
    /**
     * @see nextapp.websharing.host.Host#getUserPath(StorageBase, String)
     */
    public File getUserPath(StorageBase storageBase, String path) throws HostException {        
        // Checked first, so an unauthenticated caller gets an exception before any directory is
        // looked up or created.
        if (!userState.isAuthenticated()) {
            throw new HostException("User not authenticated.", null);
        }
        File result;
        
        if (userState.isOwner()) {
            // The owner gets the storage root.
            result = getDirectory(storageBase);
        } else {
            // Grant guests access to any folder under the "Guest"
            // directory underneath the storage root.
            result = getRootGuest(storageBase);
        }
        
        if (result == null) {
            throw new HostException("Cannot find user home directory: " + storageBase, null);
        }
        
        // The path is joined as given. Containment within the user's home is checked separately by
        // verifyAccess, on canonical paths.
        if (path != null) {
            result = new File(result, path);
        }
        return result;
    }

    public UserState getUserState() {
        return userState;
    }

    public synchronized VideoManager getVideoManager() {
        if (videoManager == null) {
            videoManager = new VideoManagerImpl(context);
        }
        return videoManager;
    }

    /**
     * Logs every message at debug level under the WebSharing tag, with the stack trace when a
     * throwable is given.
     */
    public void log(String message, Throwable t) {
        if (t == null) {
            Log.d("WebSharing", message);
        } else {
            Log.d("WebSharing", message, t);
        }
    }
    
    /** 
     * Power management workaround: momentarily acquires a wake lock to preserve
     * network connectivity.
     * 
     * @see nextapp.websharing.host.Host#notifyConnectionTrouble()
     */
    @SuppressLint("Wakelock")
    public synchronized void notifyConnectionTrouble() {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The dim-screen level with ACQUIRE_CAUSES_WAKEUP makes the acquire turn the screen
            // on. The finally block releases the lock straight away, even if acquire throws.
            int levelAndFlags = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            PowerManager.WakeLock screenLock = pm.newWakeLock(levelAndFlags, HostImpl.class.getName());
            Log.w("WebSharing", "notifyConnectionTrouble: (power management issue workaround) momentarily acquiring wake lock to preserve network connectivity.");
            try {
                screenLock.acquire();
            } finally {
                screenLock.release();
            }
        } catch (Exception ex) {
            // Any failure of the workaround is only logged.
            Log.w("WebSharing", "notifyConnectionTrouble: error attempting to correct.", ex);
        }
    }

    /**
     * Each call adds a new handle. isTransferActive stays true until that handle is passed to
     * unregisterOperation.
     */
    public OperationHandle registerOperation(int type) {
        OperationHandle handle = new OperationHandle(type);
        synchronized(activeOperations) {
            activeOperations.add(handle);
        }
        return handle;
    }
    
    public void scanMedia(File[] files) {
        for (File file : files) {
            if (file == null) {
                continue;
            }
            
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath()));
            context.sendBroadcast(intent);
        }
    }

    public void scanMedia(final StorageBase storageBase) {
        // Asks the media scanner to scan the whole storage root rather than naming single files.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + storageBase.path));
        context.sendBroadcast(intent);
    }
    
    /**
     * Hands deletion to the image manager, creating that manager first if needed.
     */
    public void scanMediaDelete(File[] files) {
        getImageManager().delete(files);
    }

    public void unregisterOperation(OperationHandle operationHandle) {
        synchronized (activeOperations) {
            activeOperations.remove(operationHandle);
        }
    }
    
    /**
     * @see nextapp.websharing.host.Host#verifyAccess(java.io.File)
     */
    public boolean verifyAccess(File file) throws IOException {
        // Returns false for unauthenticated users before touching the filesystem.
        if (!userState.isAuthenticated()) return false;
        
        // Canonicalizing first means a path such as root/Guest/../x is compared as root/x.
        String canonicalPath = FileUtil.getCanonicalFile(file).getPath();
        
        try {
            // Access is granted if the file lies within the user's home on any user-file storage.
            // For a guest, resolving the home can create the Guest folder, and any HostException
            // counts as no access.
            for (StorageBase storageBase: StorageManager.get(context).getUserFileStorage()) {
                if (isWithinDirectory(canonicalPath, getUserPath(storageBase, "/").getPath())) return true;
            }
            return false;
        } catch (HostException he) {
            return false;
        }
    }

    /**
     * Requires an exact match or a prefix ending in a separator. So /sdcard/Guest/a is inside
     * /sdcard/Guest, but /sdcard/Guest2 is not.
     */
    private static boolean isWithinDirectory(String path, String directory) {
        if (path.equals(directory)) return true;
        String prefix = directory.endsWith(File.separator) ? directory : directory + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Non-static, because it calls the enclosing host's getAvailableStorage. It holds one State
     * per storage id.
     */
    private class DeviceManager {
        
        private final Map<String,State> stateMap = new HashMap<String,State>();
        private WifiManager wifiManager;
        
        DeviceManager(Context context) {
            for (StorageBase storageBase: getAvailableStorage()) {
                State state = new State(storageBase);
                stateMap.put(storageBase.id, state);
            }
            
            this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        
        public DeviceStatus getDeviceStatus() {
            return new DeviceStatus() {
                
                public int getBatteryState() {
                    // Converts level and scale to a percentage, for example level 45 of scale 50
                    // gives 90. A scale of 0 yields 0 rather than dividing by zero.
                    return BatteryState.scale == 0 ? 0 : (BatteryState.level * 100 / BatteryState.scale);
                }
                
                public int getProcessorUsage() {
                    // The return value of getCpuUsage is ignored; the figure comes from the static
                    // cpuUsage field.
                    Proc.getCpuUsage();
                    return Proc.cpuUsage;
                }

                public long getStorageMemoryAvailable(StorageBase storageBase) {
                    State state = stateMap.get(storageBase.id);
                    return state == null ? 0 : state.getAvailable();
                }

                public long getStorageMemoryCapacity(StorageBase storageBase) {
                    State state = stateMap.get(storageBase.id);
                    return state == null ? 0 : state.capacity;
                }

                public int getWirelessSignal() {
                    // Eleven levels give 0 to 10, which times 10 gives 0 to 100; for example level
                    // 7 reports 70. The min keeps the result at most 100.
                    return Math.min(WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 11) * 10, 100);
                }
                
                public boolean isCharging() {
                    return BatteryState.plugged;
                }
            };
        }
        
    }
    
    /**
     * Capacity is computed once at construction, while available space is re-read on each call.
     */
    private static class State {
        private final int blockSize;
        private final long capacity;
        private final StorageBase storageBase;
        private final StatFs statFs;
        
        private State(StorageBase storageBase) {
            this.storageBase = storageBase;
            
            StatFs statFs = null;
            // A path StatFs rejects leaves statFs null, so both capacity and available space
            // report 0.
            try {
                statFs = new StatFs(storageBase.path);
            } catch (RuntimeException re) {
                // Storage path unavailable; treated as empty.
            }
            
            this.statFs = statFs;
            if (this.statFs == null) {
                blockSize = 4096;
                capacity = 0;
            } else {
                blockSize = this.statFs.getBlockSize();
                // The cast to long happens before multiplying. For example, 4,000,000 blocks of
                // 4096 bytes is 16,384,000,000 bytes, which would overflow an int.
                capacity = (long) this.statFs.getBlockCount() * blockSize;
            }
        }
        
        private long getAvailable() {
            if (statFs == null) {
                return 0;
            } else {
                // restat refreshes the cached figures so each call reports current free space.
                statFs.restat(storageBase.path);
                return (long) statFs.getAvailableBlocks() * blockSize;
            }
        }
    }

}
