/*
 * Captures the device's active connection once, at construction: its kind (none, Wi-Fi or mobile),
 * an IP address and, on Wi-Fi, the SSID. The constructor does all the work through processWifi or
 * processMobile, so the getters return fixed values afterward. Only getGateway queries the Wi-Fi
 * service again on each call. Create a new instance to observe a network change.
 */
package nextapp.websharing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkState {

    /**
     * Values returned by getState; NONE stays set when there is no active network or its type is
     * neither mobile nor Wi-Fi.
     */
    public static final int NONE = 0;
    public static final int WIFI = 1;
    public static final int MOBILE = 2;
    
    /**
     * Kept so getGateway can reach the Wi-Fi service after construction.
     */
    private Context context;
    
    private String ipAddress;
    private String ssid;
    private int state = NONE;
    
    public NetworkState(Context context) {
        this.context = context;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getActiveNetworkInfo gives null with no active connection, leaving state NONE and
        // ipAddress and ssid null.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            // Any other network type falls through the switch and is treated the same as no
            // connection.
            switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                processMobile(context);
                break;
            case ConnectivityManager.TYPE_WIFI:
                processWifi(context);
                break;
            }
        }
    }
 
    /**
     * Returns the first non-loopback address found on any network interface,
     * or null if none is available.
     */
    private InetAddress getInetAddress() {
        try {
            // Walks interfaces in enumeration order and returns the first non-loopback address
            // found, which may be IPv4 or IPv6.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress())
                        return address;
                }
            }
        } catch (SocketException e) {
            return null;
        }        
        
        return null;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Returns the 'gateway' for hosts on this subnet, or null if the gateway is
     * not readily determined.
     */
    public String getGateway() {
        String result = null;
        if (state == WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            // A gateway of 0 means DHCP supplied none, so null is returned; otherwise the
            // little-endian int is formatted as a dotted quad.
            if (dhcp != null && dhcp.gateway != 0)
                result = Formatter.formatIpAddress(dhcp.gateway);
        }
        return result;
    }
    
    public String getSSID() {
        return ssid;
    }
    
    public int getState() {
        return state;
    }
    
    private void processMobile(Context context) {
        state = MOBILE;
        InetAddress address = getInetAddress();
        // ipAddress stays null when no non-loopback address exists.
        if (address != null)
            ipAddress = address.getHostAddress();
    }
    
    private void processWifi(Context context) {
        state = WIFI;
        
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        
        ssid = info.getSSID();
        ipAddress = Formatter.formatIpAddress(info.getIpAddress());
    }
}
