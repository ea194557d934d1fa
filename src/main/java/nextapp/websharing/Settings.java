/*
 * Reads the app's default shared preferences and combines them with the current network and locale
 * into a Configuration for the server. createConfiguration takes a fresh NetworkState on every
 * call, so the address and internal-network flag reflect the connection at that moment. It then
 * applies the port, WebDAV, monitoring, passwords and guest permissions from preferences.
 * createConfigurationDirect instead builds a fixed loopback configuration without reading
 * preferences. The remaining accessors each read one preference key with its default.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import nextapp.websharing.host.Configuration;

public class Settings {

    private Context context;
    private SharedPreferences preferences;
    
    public Settings(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public Configuration createConfiguration() {
        NetworkState networkState = new NetworkState(context);
        Locale locale = context.getResources().getConfiguration().locale;
        
        Configuration configuration;
        try {
            // The third argument is 8 on a mobile connection and 5 otherwise; callers get null
            // when building the Configuration throws IOException.
            configuration = new Configuration(locale, StorageManager.get(context).getUserFileStorage(), networkState.getState() == NetworkState.MOBILE ? 8 : 5);
        } catch (IOException ex) {
            Log.e("WebSharing", "Failed to create Configuration.", ex);
            return null;
        }

        // Only Wi-Fi counts as the internal network; mobile and no connection both set false.
        configuration.setInternalNetwork(networkState.getState() == NetworkState.WIFI);
        configuration.setLite(false);
        
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, the empty catch leaves the version unset and building
            // continues.
            StringBuffer out = new StringBuffer("WebSharing ");
            out.append(info.versionName);
            configuration.setVersion(out.toString());
        } catch (PackageManager.NameNotFoundException e) {
        }
       
        configuration.setIpAddress(networkState.getIpAddress());
        configuration.setPort(getConfiguredPort());
        configuration.setWebDavEnabled(isWebDavEnabled());
        configuration.setConnectivityMonitorEnabled(isConnectivityMonitorEnabled());
        
        String configuredPassword; 
        // A disabled role gets no password at all. An enabled role whose stored password is
        // missing or only whitespace, such as "  ", gets a generated one; otherwise the stored
        // text is used as is, untrimmed.
        if (isAccessEnabled(true)) {
            configuredPassword = preferences.getString("ownerPassword", null);    
            if (configuredPassword == null || configuredPassword.trim().length() == 0) {
                configuration.generateOwnerPassword();
            } else {
                configuration.setOwnerPassword(configuredPassword);
            }
        }
        if (isAccessEnabled(false)) {
            configuredPassword = preferences.getString("guestPassword", null);    
            if (configuredPassword == null || configuredPassword.trim().length() == 0) {
                configuration.generateGuestPassword();
            } else {
                configuration.setGuestPassword(configuredPassword);
            }
        }
        
        // Guest access permissions
        configuration.setGuestMusicAccessEnabled(preferences.getBoolean("guestMusicAccess", true));
        // By default guests may view music, photos and video but may not change files or music.
        configuration.setGuestPhotoAccessEnabled(preferences.getBoolean("guestPhotoAccess", true));
        configuration.setGuestVideoAccessEnabled(preferences.getBoolean("guestVideoAccess", true));
        configuration.setGuestFileUpdateEnabled(preferences.getBoolean("guestFileUpdate", false));
        configuration.setGuestMusicUpdateEnabled(preferences.getBoolean("guestMusicUpdate", false));
        
        return configuration;
    }
    
    public Configuration createConfigurationDirect() {
        Locale locale = context.getResources().getConfiguration().locale;
        
        Configuration configuration;
        try {
            configuration = new Configuration(locale, StorageManager.get(context).getUserFileStorage(), 0);
        } catch (IOException ex) {
            Log.e("WebSharing", "Failed to create Configuration.", ex);
            return null;
        }
        
        configuration.setHashVerificationEnbaled(false);
        configuration.setDirectAccess(true);
        configuration.setIpAddress("127.0.0.1");
        configuration.setPort(2112);
        return configuration;
    }
    
    public int getConfiguredPort() {
        String defaultPortString = context.getResources().getString(R.string.default_port);
        int port;
        try {
            // The port is kept as a string preference and clamped into 1024..65535, so "80"
            // becomes 1024 and "70000" becomes 65535.
            port = Integer.parseInt(preferences.getString("port", defaultPortString), 10);
            port = Math.max(1024, port);
            port = Math.min(65535, port);
        } catch (NumberFormatException e) {
            // Non-numeric input such as "abc" falls back to the default_port resource; if that
            // resource is not numeric either, the exception escapes this method.
            port = Integer.parseInt(defaultPortString);
        }
        return port;
    }
    
    public String getEmailAddress() {
        return preferences.getString("emailAddress", null);
    }

    public boolean isWebDavEnabled() {
        return preferences.getBoolean("webdavEnabled", true);
    }
    
    public boolean isPowerDisplayActive() {
        return preferences.getBoolean("powerDisplayActive", true);
    }

    public boolean isAccessEnabled(boolean owner) {
        // Owner access defaults to enabled and guest access to disabled, which decides whether
        // createConfiguration sets each password.
        return owner ? preferences.getBoolean("ownerEnabled", true) : preferences.getBoolean("guestEnabled", false);
    }

    public boolean isCellularAccessEnabled() {
        return preferences.getBoolean("cellular", false);
    }
    
    public boolean isConnectivityMonitorEnabled() {
        return preferences.getBoolean("connectivityMonitor", true);
    }
    
    public boolean isServiceForegroundEnabled() {
        return preferences.getBoolean("serviceForeground", true);
    }
    
    public boolean isConfirmStopEnabled() {
        return preferences.getBoolean("confirmStop", false);
    }
    
    /**
     * Writes to the same default preferences the field reads, and commit stores the change before
     * returning.
     */
    public void setAccessEnabled(boolean isOwner, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(isOwner ? "ownerEnabled" : "guestEnabled", enabled);
        editor.commit();
    }
}
