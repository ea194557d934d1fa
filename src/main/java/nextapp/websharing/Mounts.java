package nextapp.websharing;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import nextapp.af.util.Util;
import nextapp.af.util.FileUtil;

/**
 * Provides querying for filesystem mounts (the /proc/mounts file).
 */
public class Mounts {

    // Singleton
    private static Mounts mounts; 
    
    /**
     * File paths that on a device are strongly associated with the operating
     * system.
     */
    private static final Set<String> systemProtectedPaths;
    static {
        // Insertion order is kept so getSystemProtectedDevices returns the root mount before
        // /system. The set is unmodifiable because Device instances read it directly.
        Set<String> s = new LinkedHashSet<String>();
        s.add("/");
        s.add("/system");
        systemProtectedPaths = Collections.unmodifiableSet(s);
    }

    private static final File PROC_MOUNTS = new File("/proc/mounts"); 
    
    private final List<Device> devices;
    private final Map<String,Device> pathToDevice;
    
    /**
     * @return A singleton, shared instance.
     */
    public synchronized static Mounts get() {
        // Built lazily on first use. It is synchronized with refresh, so only one instance is
        // created or swapped at a time. Callers holding an earlier instance keep that earlier
        // snapshot.
        if (mounts == null)
            mounts = new Mounts();
        return mounts;
    }
    
    /**
     * Refresh the singleton instance.
     */
    public synchronized static void refresh() {
        mounts = new Mounts();
    }
    
    private Mounts() {
        Map<String,Device> pathToDevice = new HashMap<String,Device>();
        List<Device> devices = new ArrayList<Device>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(PROC_MOUNTS));
            String line;
            Device mount;
            while ((line = r.readLine()) != null) {
                mount = createDeviceFromLine(line);
                if (mount != null)
                    devices.add(mount);
            }
            // When several lines share a mount point, the later line overwrites the earlier one.
            // getDevice therefore returns the last listed mount at that path.
            for (Device device : devices) {
                pathToDevice.put(device.getPath(), device);
            }
        } catch (IOException ioe) {
            pathToDevice = Collections.emptyMap();
            Log.w("WebSharing", "Error querying /proc/mounts.", ioe);
        } finally {
            if (r != null)
                try { r.close(); } catch (IOException e) {
                    Log.w("WebSharing", "Error querying /proc/stat.", e);
                }
        }
        // Both collections are wrapped read-only because this instance is shared through get().
        this.pathToDevice = Collections.unmodifiableMap(pathToDevice);
        this.devices = Collections.unmodifiableList(devices);
    }
    
    /**
     * Parses one whitespace-separated line. For example, "/dev/block/sda1 /system ext4 ro,relatime
     * 0 0" gives device "/dev/block/sda1", path "/system", type "ext4" and options "ro,relatime";
     * the trailing fields are ignored. Lines with fewer than three fields return null and are
     * skipped.
     */
    private Device createDeviceFromLine(String line) {
        StringTokenizer st = new StringTokenizer(line);
        Device device = new Device();
        
        if (!st.hasMoreTokens())
            return null;
        device.device = st.nextToken();
        if (!st.hasMoreTokens())
            return null;
        device.path = st.nextToken();
        if (!st.hasMoreTokens())
            return null;
        
        device.fsType = st.nextToken();
        // The options field is optional. Without it attributeMap stays null and every attribute
        // lookup reports absent.
        if (st.hasMoreTokens())
            device.setAttributes(st.nextToken());

        return device;
    }
    
    /**
     * Finds a mount that contains the specified path in it's subtree.  Callers
     * may want to call isMountedReadOnly to check if the containing mount is 
     * mounted read-only, etc.
     * 
     * @param path The specified path
     * @param includeSelf If true, a mount located exactly at the specified
     * path is returned first when present.
     */
    public Device findContainingDevice(String path, boolean includeSelf) {
        
        Device device;
        if (includeSelf) {
            // An exact match on the normalized path wins over any enclosing mount.
            device = pathToDevice.get(FileUtil.normalizeAbsolutePath(path, false));
            if (device != null)
                return device;
        }
        
        // Scanning from the end prefers mounts listed later. A mount nested inside another and
        // listed after it, such as /system under /, is found before its parent.
        for (int i = devices.size() - 1; i >= 0; i--) {
            device = devices.get(i);
            if (path.startsWith(FileUtil.normalizeAbsolutePath(device.path, true)))
                return device;
        }
        
        return null;
    }
    
    /**
     * For a given mount path, return the associated Device, or null if there
     * is no Device specified for the requested mount path.
     */
    public Device getDevice(String path) {
        // Exact key lookup with no normalization, so "/system/" does not find "/system".
        return pathToDevice.get(path);
    }
    
    /** 
     * @return All mounts with a system-protected path.  Currently this is
     * the root ("/") and system ("/system") partitions.
     */
    public Collection<Device> getSystemProtectedDevices() {
        // A fresh set is built on each call. Order follows systemProtectedPaths, and the same
        // Device is added at most once.
        Collection<Device> devices = new LinkedHashSet<Device>();
        for (String path : systemProtectedPaths) {
            Device device = getDevice(path);
            if (device != null)
                devices.add(device);
        }
        return devices;
    }
    
    /**
     * @return All mounts
     */
    public Collection<Device> getDevices() {
        // Read-only, in /proc/mounts order.
        return devices;
    }
    
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Device device : devices) {
            out.append(device.toString());
            out.append('\n');
        }
        return out.toString();
    }
    
    /**
     * Represents a single /proc/mounts entry.
     */
    public static class Device implements Comparable {
        private String allAttributes;
        private Map<String,String> attributeMap;
        private String device;
        private String fsType;
        private String path;
        
        @Override
        public int compareTo(Object o) {
            int result;
            
            if (!(o instanceof Device))
                return hashCode() - o.hashCode();
            
            Device that = (Device) o;
            // Orders by path, then file system type, then hash code difference as a tiebreaker.
            if (path != null && ((result = path.compareTo(that.path)) != 0))
                return result;
            if (fsType != null && ((result = fsType.compareTo(that.fsType)) != 0))
                return result;
            return hashCode() - that.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Device))
                return false;
            
            Device that = (Device) o;
            // Mount options are not compared, so two entries that differ only in options are
            // equal.
            if (!Util.equal(this.device, that.device))
                return false;
            if (!Util.equal(this.fsType, that.fsType))
                return false;
            if (!Util.equal(this.path, that.path))
                return false;
            return true;
        }
        
        /**
         * @return All mount options as a delimited by "," string.
         */
        public String getAllAttributes() {
            return allAttributes;
        }
        
        /**
         * @param key The mount attribute requested.
         * @return The value of the mount attribute, or null if the attribute
         * was valueless or absent.
         */
        public String getAttribute(String key) {
            // Returns null both for a valueless option such as "ro" and for an absent one. Use
            // hasAttribute to tell them apart.
            return attributeMap == null ? null : attributeMap.get(key);
        }
        
        /**
         * @param key The mount attribute requested.
         * @return true if this device has the requested mount attribute.
         */
        public boolean hasAttribute(String key) {
            return attributeMap == null ? false : attributeMap.containsKey(key);
        }
        
        /**
         * 
         * @return The device associated with the mount.
         */
        public String getDevice() {
            return device;
        }
        
        /**
         * @return The filesystem type.
         */
        public String getFsType() {
            return fsType;
        }
        
        /** 
         * @return The mount point.
         */
        public String getPath() {
            return path;
        }
        
        @Override
        public int hashCode() {
            // Uses only the path, which equal devices always share, so this stays consistent with
            // equals.
            return path == null ? 0 : path.hashCode();
        }
        
        /**
         * A convenience accesor for hasAttribute("ro").
         * @return true if this device was mounted read-only.
         */
        public boolean isMountedReadOnly() {
            return this.hasAttribute("ro");
        }

        /**
         * @return true if this device has a path on the set of
         * system protected paths.
         */
        public boolean isSystemProtected() {
            // Exact string match against "/" and "/system".
            return systemProtectedPaths.contains(this.path);
        }
        
        /** 
         * @return true if this Device's path is writable by the current process.
         */
        public boolean isUserRW() {
            // Checked against the file system at each call, not taken from the mount options.
            return new File(this.path).canWrite();
        }
        
        private void setAttributes(String attributes) {
            this.allAttributes = attributes;
            Map<String,String> map = new HashMap<String,String>();
            // For example, "rw,uid=1000,mode=0755" maps rw to null, uid to "1000" and mode to
            // "0755". Only the first "=" splits, so "a=b=c" maps a to "b=c". A repeated key keeps
            // its last value, and empty items between commas are skipped.
            StringTokenizer st = new StringTokenizer(allAttributes, ",");
            String attribute;
            String key;
            String value;
            int equalIndex;
            while (st.hasMoreTokens()) {
                attribute = st.nextToken();
                equalIndex = attribute.indexOf("=");
                if (equalIndex == -1) {
                    map.put(attribute.trim(), null);
                    continue;
                }
                key = attribute.substring(0, equalIndex).trim();
                value = attribute.substring(equalIndex + 1).trim();
                map.put(key, value);
            }
            
            this.attributeMap = Collections.unmodifiableMap(map);
        }
        
        @Override
        public String toString() {
            // String.valueOf is needed because the StringBuilder constructor rejects null. append
            // writes "null" for the other fields.
            return new StringBuilder(String.valueOf(device))
                .append("; ")
                .append(path)
                .append("; ")
                .append(fsType)
                .append("; ")
                .append(allAttributes)
                .toString();
        }
    }
}
