/*
 * Works out two device traits once, in a static initializer, and caches them in static fields: the
 * CPU family, parsed from the os.arch system property, and whether external storage is removable.
 * The two static getters only return those cached values, so every caller sees the same result for
 * the life of the process.
 */
package nextapp.websharing;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class used to determine a number of device-specific settings.
 */
@SuppressLint("DefaultLocale")
public class Device {
    
    public enum CpuArchitecture {
        ARM, X86
    }
    
    private static boolean EXTERNAL_STORAGE_REMOVABLE;
    private static CpuArchitecture cpuArchitecture;
    
    static {
        // Parsing is case-insensitive after trimming. For example, "i686" starts with i and ends
        // with 86, so it maps to X86, while a value matching no branch, such as "mips", logs a
        // warning and falls back to ARM.
        String osArch = System.getProperty("os.arch");
        if (osArch == null) {
            Log.w("WebSharing", "System property \"os.arch\" not provided.  Assuming ARM.");
            cpuArchitecture = CpuArchitecture.ARM;
        } else {
            osArch = osArch.toLowerCase().trim();
            if (osArch.startsWith("arm")) {
                cpuArchitecture = CpuArchitecture.ARM;
            } else if ((osArch.startsWith("i") && osArch.endsWith("86")) || osArch.equals("x86_64") || osArch.equals("amd64")) {
                cpuArchitecture = CpuArchitecture.X86;
            } else {
                Log.w("WebSharing", "System property \"os.arch\" not successfully parsed: \"" + osArch + "\", assuming ARM.");
                cpuArchitecture = CpuArchitecture.ARM;
            }
        }
        
        // 'Environment.isExternalStorageRemovable()' is looked up via reflection; where it is not
        // available, external storage is assumed to be removable.
        boolean externalStorageRemovable = true;
        Class<Environment> environmentClass = Environment.class;
        try {
            Method method = environmentClass.getMethod("isExternalStorageRemovable");
            // A null return from invoke would throw NullPointerException on unboxing, which the
            // catch below logs, leaving the default of true.
            externalStorageRemovable = ((Boolean) method.invoke(null)).booleanValue();
        } catch (SecurityException ex) {
            Log.w("WebSharing", "Unexpected exception.", ex);
        } catch (NoSuchMethodException ex) {
            // Accept error
        } catch (IllegalArgumentException ex) {
            Log.w("WebSharing", "Unexpected exception.", ex);
        } catch (IllegalAccessException ex) {
            Log.w("WebSharing", "Unexpected exception.", ex);
        } catch (InvocationTargetException ex) {
            Log.w("WebSharing", "Unexpected exception.", ex);
        } catch (ClassCastException ex) {
            Log.w("WebSharing", "Unexpected exception.", ex);
        } catch (NullPointerException ex) {
            Log.w("WebSharing", "Unexpected exception.", ex);
        }
        // Written once here; any failure above still stores the removable default.
        EXTERNAL_STORAGE_REMOVABLE = externalStorageRemovable;

    }
    
    public static boolean isExternalStorageRemovable() {
        return EXTERNAL_STORAGE_REMOVABLE;
    }
    
    public static CpuArchitecture getCpuArchitecture() {
        return cpuArchitecture;
    }
}
