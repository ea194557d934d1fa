/*
 * Builds a process-wide snapshot of the device's user-visible storage locations and media indices
 * from the current mount table. The constructor first tries a few fixed secondary-card layouts
 * (/mnt/emmc, /mnt/sdcard/ext_sd, external_sd inside the external storage directory). If none
 * matches, it falls back to the external storage directory alone. It then appends each mounted
 * filesystem that passes the user read-write, path, filesystem-type and nonzero-capacity checks,
 * and from that list derives which entries sit under another entry's path and which media indices
 * exist. get() builds the snapshot lazily once, refresh() replaces it, and both are synchronized
 * on the class.
 */
package nextapp.websharing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nextapp.af.util.AndroidEnvironment;
import nextapp.af.util.FilesystemStat;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.StorageBase;
import nextapp.af.util.FileUtil;

@SuppressLint({ "DefaultLocale" })
public class StorageManager {
    // Calls Context.getExternalFilesDir(null) through reflection and returns null when the method
    // is absent or the call fails, so callers must handle null. A ClassCastException is logged,
    // and the other failures are dropped silently.
    public static File getAppExternalStorageDirectory(Context context) {
        File file = null;
        try {
            Method m = Context.class.getMethod("getExternalFilesDir", String.class);
            // The (Object) cast makes the varargs call pass one null argument rather than a null
            // argument array.
            file = (File) m.invoke(context, (Object) null);
        } catch (SecurityException sx) {
            // Nope
        } catch (NoSuchMethodException nsm) {
            // Nope
        } catch (IllegalArgumentException e) {
            // Nope
        } catch (IllegalAccessException e) {
            // Nope
        } catch (InvocationTargetException e) {
            // Nope
        } catch (ClassCastException e) {
            Log.w("WebSharing", "Unexpected error.", e);
        }
        return file;
    }

    // Media index ids and names: the global one is used only when the per-storage internal and
    // media-card indices were not built.
    private static final String MEDIA_GLOBAL_ID = "media-global";
    private static final String MEDIA_GLOBAL_NAME = "Media";
    private static final String MEDIA_INTERNAL_ID = "media-internal";
    private static final String MEDIA_INTERNAL_NAME = "Internal";
    private static final String MEDIA_MEDIA_CARD_ID = "media-mediacard";
    private static final String MEDIA_MEDIA_CARD_NAME = "Media Card";

    // Ids and names shared by every fixed layout, so the first two entries carry these ids
    // whichever branch matched; "Media Card" also labels mount points whose names are in
    // DEFAULT_SD_CARD_NAMES.
    private static final String STORAGE_INTERNAL_ID = "internal";

    private static final String STORAGE_INTERNAL_NAME = "Internal";

    private static final String STORAGE_MEDIA_CARD_ID = "mediacard";

    private static final String STORAGE_MEDIA_CARD_NAME = "Media Card";

    // Replaced wholesale by refresh(), so instances handed out earlier by get() keep their older
    // snapshot.
    private static StorageManager storage;

    public static synchronized StorageManager get(Context context) {
        if (storage == null) {
            storage = new StorageManager(context);
        }
        return storage;
    }

    public static boolean isReadable(StorageBase storageBase) {
        // Checks only that this process can read the path; a missing path gives false because
        // File.canRead returns false for nonexistent files.
        return new File(storageBase.path).canRead();
    }

    public static synchronized void refresh(Context context) {
        // Rebuilds eagerly, re-reading the mount table through the constructor rather than waiting
        // for the next get().
        storage = new StorageManager(context);
    }

    // Tri-state result: null means Environment.isExternalStorageRemovable could not be invoked,
    // which the /mnt/emmc branch treats the same as true.
    private static final Boolean EXTERNAL_STORAGE_REMOVABLE;
    // Lower-case mount directory names; a mount whose last path segment matches one of them,
    // ignoring case, is labelled as the media card.
    private static final Collection<String> DEFAULT_SD_CARD_NAMES;

    /**
     * This set contains filesystem types which are native android filesystems, but which are
     * flagged RW for user-accessible.  This is obviously a broken set, but we compensate here
     * to prevent these devices from being reported as user storage.
     */
    private static final Collection<String> NON_USER_FS_TYPES;

    static {
        // Stays null if the reflective lookup or call fails, since each exception is caught
        // without assigning.
        Boolean isRemovable = null;
        Method m;
        try {
            m = Environment.class.getMethod("isExternalStorageRemovable");
            isRemovable = (Boolean) m.invoke(null);
        } catch (IllegalArgumentException ix) {
            // Nope
        } catch (SecurityException sx) {
            // Nope
        } catch (NoSuchMethodException nsm) {
            // Nope
        } catch (IllegalAccessException e) {
            // Nope
        } catch (InvocationTargetException e) {
            // Nope
        }

        EXTERNAL_STORAGE_REMOVABLE = isRemovable;

        Set<String> sdcardNames = new HashSet<String>();
        sdcardNames.add("extsdcard");
        sdcardNames.add("sdcard1");
        DEFAULT_SD_CARD_NAMES = Collections.unmodifiableCollection(sdcardNames);
        
        Set<String> nonUserFsTypes = new HashSet<String>();
        nonUserFsTypes.add("tmpfs");
        nonUserFsTypes.add("j4fs");
        NON_USER_FS_TYPES = Collections.unmodifiableCollection(nonUserFsTypes);
    }

    // Always the first user entry; it exists because every path through the constructor adds at
    // least one entry before the mount scan.
    private final StorageBase defaultUserStorage;

    // Holds the same entries in the same order as userFileStorage, but in a separate array.
    private final StorageBase[] fileStorage;

    // Either two indices, internal and media card, when the phoneStorage content URI answered a
    // query, or one global index over the default storage.
    private final MediaIndex[] mediaIndices;

    private final StorageBase[] userFileStorage;

    // Maps an entry to another entry whose normalized path is a prefix of its path; when several
    // entries contain it, the one later in the array wins.
    private final Map<StorageBase, StorageBase> userStorageParentMap;

    @SuppressLint("SdCardPath")
	private StorageManager(Context context) {
        // The mount table is refreshed first so the snapshot reflects the current mounts; the
        // TreeSet iterates devices in Mounts.Device's natural order.
        Mounts.refresh();
        Mounts mounts = Mounts.get();
        Set<Mounts.Device> devices = new TreeSet<Mounts.Device>(mounts.getDevices());

        List<StorageBase> userStorage = new ArrayList<StorageBase>();
        // Once one fixed layout has matched, each later layout block is skipped by its own check
        // of this flag.
        boolean addedOne = false;

        MediaIndex[] mediaIndices = null;

        // Devices with a separate /mnt/emmc mount expose two storage units.
        if (!addedOne) {
            File mnt = new File("/mnt/emmc");
            if (mnt.exists() && mnt.canRead() && mnt.canWrite()) {
                StorageBase internalStorageBase, externalStorageBase;
                // Only an explicit false makes the external storage directory the internal unit
                // and /mnt/emmc the card; true or unknown (null) gives the reverse assignment.
                if (EXTERNAL_STORAGE_REMOVABLE != null && !EXTERNAL_STORAGE_REMOVABLE) {
                    internalStorageBase = new StorageBase(STORAGE_INTERNAL_ID, STORAGE_INTERNAL_NAME, 
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                    externalStorageBase = new StorageBase(STORAGE_MEDIA_CARD_ID, STORAGE_MEDIA_CARD_NAME, 
                            mnt.getAbsolutePath());
                } else {
                    internalStorageBase = new StorageBase(STORAGE_INTERNAL_ID, STORAGE_INTERNAL_NAME, 
                            mnt.getAbsolutePath());
                    externalStorageBase = new StorageBase(STORAGE_MEDIA_CARD_ID, STORAGE_MEDIA_CARD_NAME, 
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                }


                addedOne = true;
                userStorage.add(internalStorageBase);
                userStorage.add(externalStorageBase);

                boolean phoneStorageAvailable = false;
                try {
                    // A non-null cursor from the phoneStorage images URI is taken to mean that
                    // volume exists. A RuntimeException from the query is logged and treated as
                    // unavailable, leaving mediaIndices null.
                    Uri uri = MediaStore.Images.Media.getContentUri("phoneStorage");
                    String[] proj = new String[] { "_id" };
                    Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null) {
                        cursor.close();
                        phoneStorageAvailable = true;
                    }
                } catch (RuntimeException rx) {
                    Log.d("WebSharing", "Failed to detect storage.", rx);
                }
                if (phoneStorageAvailable) {
                    mediaIndices = new MediaIndex[2];
                    mediaIndices[0] = new MediaIndex(MEDIA_INTERNAL_ID, MEDIA_INTERNAL_NAME, "phoneStorage", internalStorageBase);
                    mediaIndices[1] = new MediaIndex(MEDIA_MEDIA_CARD_ID, MEDIA_MEDIA_CARD_NAME, null, externalStorageBase);
                }
            }
        }

        // Secondary card mounted at /mnt/sdcard/ext_sd.
        if (!addedOne) {
            File extSdCard = new File("/mnt/sdcard/ext_sd");
            if (extSdCard.exists() && extSdCard.canRead() && extSdCard.canWrite()) {
                // Besides being a readable and writable directory, the path must also be reported
                // by Mounts as a device.
                if (Mounts.get().getDevice(extSdCard.getAbsolutePath()) != null) {
                    StorageBase internalStorageBase = new StorageBase(STORAGE_INTERNAL_ID, STORAGE_INTERNAL_NAME,
                         Environment.getExternalStorageDirectory().getAbsolutePath());
                    StorageBase externalStorageBase = new StorageBase(STORAGE_MEDIA_CARD_ID, STORAGE_MEDIA_CARD_NAME,
                         extSdCard.getAbsolutePath());
                    addedOne = true;
                    userStorage.add(internalStorageBase);
                    userStorage.add(externalStorageBase);
                }
            }
        }

        // Secondary card exposed as "external_sd" inside the external storage directory.
        if (!addedOne) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            File externalSd = new File(externalStorageDirectory, "external_sd");
            // Unlike the previous layouts, this one does not check read or write access, only
            // existence and a reported device.
            if (externalSd.exists() && Mounts.get().getDevice(externalSd.getAbsolutePath()) != null) {
                StorageBase internalStorageBase, externalStorageBase;
                internalStorageBase = new StorageBase(STORAGE_INTERNAL_ID, STORAGE_INTERNAL_NAME, 
                        Environment.getExternalStorageDirectory().getAbsolutePath());
                externalStorageBase = new StorageBase(STORAGE_MEDIA_CARD_ID, STORAGE_MEDIA_CARD_NAME, 
                        externalSd.getAbsolutePath());

                addedOne = true;
                userStorage.add(internalStorageBase);
                userStorage.add(externalStorageBase);
            }
        }

        // Default: a single storage unit at the external storage directory.
        if (!addedOne) {
            // The path is the same in both cases; removability only chooses whether the single
            // entry gets the media-card or the internal id and name.
            if (Device.isExternalStorageRemovable()) {
                StorageBase storageBase = new StorageBase(STORAGE_MEDIA_CARD_ID, STORAGE_MEDIA_CARD_NAME,
                        Environment.getExternalStorageDirectory().getAbsolutePath());
                userStorage.add(storageBase);
            } else {
                StorageBase storageBase = new StorageBase(STORAGE_INTERNAL_ID, STORAGE_INTERNAL_NAME,
                        Environment.getExternalStorageDirectory().getAbsolutePath());
                userStorage.add(storageBase);
            }
        }

        for (Mounts.Device device : devices) {
            // String.valueOf turns a null filesystem type into "null", so toLowerCase cannot throw
            // here.
            String fsType = String.valueOf(device.getFsType()).toLowerCase();
            String devicePath = device.getPath();

            // Dumb check - Filesystem is marked as user-rw and not a system mount point...
            if (!device.isUserRW()) {
                continue;
            }
            // Paths under /data/, /tdata and /tmp/ are excluded even when they are marked user
            // read-write.
            if (devicePath.startsWith("/data/")) {
                continue;
            }
            if (devicePath.equals("/tdata") || devicePath.startsWith("/tdata/")) {
                continue;
            }
            if (devicePath.startsWith("/tmp/")) {
                continue;
            }
            // On API 17 and above, /storage/emulated/legacy and any /storage/emulated path
            // containing /Android/obb are skipped.
            if (AndroidEnvironment.SDK >= 17) {
                // special Jellybean behaviour
                if (devicePath.startsWith("/storage/emulated/legacy") || (devicePath.startsWith("/storage/emulated") && 
                		devicePath.indexOf("/Android/obb") != -1)) {
                    continue;
                }
            }
            if (NON_USER_FS_TYPES.contains(fsType)) {
                continue;
            }

            try {
                // A device is dropped when its filesystem cannot be statted (IOException) or when
                // it reports zero capacity.
                FilesystemStat stat = new FilesystemStat(devicePath);
                if (stat.capacity == 0L) {
                    // Generally indicates a virtual filesystem, or a SD card that is not ready
                    continue;
                }
            } catch (IOException ex) {
                continue;
            }

            // Skip paths that have already been added as storage.
            boolean added = false;
            // Duplicates are found by exact string equality of paths, so "/mnt/sdcard" and
            // "/mnt/sdcard/" would count as different.
            for (StorageBase storageBase : userStorage) {
                if (storageBase.path.equals(devicePath)) {
                    added = true;
                    break;
                }
            }
            if (added) {
                continue;
            }

            // The id and the label both come from the last path segment. For example,
            // /storage/extSdCard gives id "extSdCard", and because the lowered name "extsdcard" is
            // in DEFAULT_SD_CARD_NAMES, its label becomes "Media Card".
            String name = new File(devicePath).getName();
            String label = name;
            String nameLower = name.toLowerCase();
            if (DEFAULT_SD_CARD_NAMES.contains(nameLower)) {
                label = STORAGE_MEDIA_CARD_NAME;
            }

            StorageBase storageBase = new StorageBase(name, label, devicePath);
            userStorage.add(storageBase);
        }

        userFileStorage = new StorageBase[userStorage.size()];
        userStorage.toArray(userFileStorage);

        Map<StorageBase, StorageBase> userStorageParentMap = new HashMap<StorageBase, StorageBase>();
        // Compares every pair of entries. An entry whose raw path starts with another entry's
        // normalized path is recorded as that entry's child.
        for (StorageBase storageBase : userFileStorage) {
            String base = FileUtil.normalizeAbsolutePath(storageBase.path, true);
            for (StorageBase s : userFileStorage) {
                if (storageBase == s) {
                    continue;
                }
                if (s.path.startsWith(base)) {
                    // put overwrites earlier matches. For example, if A contains B and B contains
                    // C, then C maps to whichever of A or B comes later in userFileStorage.
                    userStorageParentMap.put(s, storageBase);
                }
            }
        }
        this.userStorageParentMap = Collections.unmodifiableMap(userStorageParentMap);

        fileStorage = new StorageBase[userStorage.size()];
        userStorage.toArray(fileStorage);

        // Index 0 is always present, because one fixed layout or the fallback branch always adds
        // at least one entry.
        defaultUserStorage = fileStorage[0];

        // When no per-storage indices were built, a single global index covers the default
        // storage.
        if (mediaIndices == null) {
            mediaIndices = new MediaIndex[1];
            mediaIndices[0] = new MediaIndex(MEDIA_GLOBAL_ID, MEDIA_GLOBAL_NAME, null, defaultUserStorage);
        }

        this.mediaIndices = mediaIndices;
    }

    public StorageBase getDefaultUserStorage() {
        return defaultUserStorage;
    }

    // Returns the internal array itself, so element changes by a caller affect this shared
    // snapshot.
    public StorageBase[] getFileStorage() {
        return fileStorage;
    }

    public MediaIndex[] getMediaIndices() {
        return mediaIndices;
    }

    public StorageBase[] getUserFileStorage() {
        return userFileStorage;
    }

    public StorageBase getUserStorageParent(StorageBase userStorageBase) {
        // Returns null for a top-level entry, meaning one whose path lies under no other entry's
        // path.
        return userStorageParentMap.get(userStorageBase);
    }
}
