/*
 * Collects a diagnostic report about the app, its settings, the device, the network, storage and
 * the media database, and writes each section to a DiagnosticsOutput as headers, properties and
 * test results. start() runs the report sections and then three connectivity tests in a fixed
 * order. Each section and each test catches its own RuntimeException, so a step that fails reports
 * the exception and the following steps still run. The tests record failures in fields that
 * callers read through the isFailure getters once start() has returned. The port parsed from the
 * server URL in the constructor decides whether the cellular test runs at all.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.af.util.MD5;
import nextapp.websharing.host.ImageQuery;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.host.VideoQuery;
import nextapp.websharing.hostimpl.AudioManagerImpl;
import nextapp.websharing.hostimpl.ImageManagerImpl;
import nextapp.websharing.hostimpl.VideoManagerImpl;
import nextapp.websharing.util.Ping;
import nextapp.websharing.util.StringUtil;

public class DiagnosticsProcess {
	
	private static final Pattern PORT_PATTERN =
		Pattern.compile(":(\\d{4,5})");

	/**
	 * The internet test fetches every entry, even after an earlier one has failed, and counts each
	 * failed fetch in failureInternet.
	 */
	private static final String[] TEST_URLS = {
		"http://diagnostics.example/test/test.txt",
		 "http://www.android.com"
	};
	
	/**
	 * The server port is appended to this query, and the cellular test passes only when the
	 * response text starts with "ok".
	 */
	private static final String CELLULAR_TEST_URL = 
		"http://diagnostics.example/WebSharingCellTest/?port=";
	
	private boolean failureCellular = false;
	private boolean failureGateway = false;
	/**
	 * A counter rather than a flag, ranging from 0 to TEST_URLS.length; nothing resets it, so
	 * calling start() twice keeps adding to it.
	 */
	private int failureInternet = 0;
	private boolean failureServer = false;
	
	private Context context;
	private DiagnosticsOutput out;
	/**
	 * Stays 0 when wsUrl is null or holds no matching port, and testCellularAccess is skipped in
	 * that case.
	 */
	private int port = 0;
	
	/**
	 * Null means the server is not running, and the report shows "Not Active".
	 */
	private String wsUrl;
	
	public DiagnosticsProcess(Context context, DiagnosticsOutput out, String wsUrl) {
		this.context = context;
		this.out = out;
		
		this.wsUrl = wsUrl;
		if (wsUrl != null) {
			Matcher matcher = PORT_PATTERN.matcher(wsUrl);
			if (matcher.find()) {
				// Cannot overflow, because the group holds at most five digits.
				port = Integer.parseInt(matcher.group(1));
			}
		}
	}
	
	/**
	 * Fetches the URL with GET and returns the body as text, with "\n" appended after every line,
	 * so line endings are normalized and a final newline is always present. A malformed URL or any
	 * IOException is sent to out and yields null instead of being thrown. Reading the response of
	 * an HTTP error status also throws IOException in HttpURLConnection, so a 404 counts as a
	 * failed fetch.
	 */
	private String getUrl(String urlString) {
		HttpURLConnection conn = null;
		
		try {
		    URL url = new URL(urlString);
		    conn = (HttpURLConnection) url.openConnection();
		    conn.setRequestMethod("GET");
		    conn.setDoOutput(false);
	    	// A stalled server fails after 5 seconds without data, and an unreachable host fails
	    	// after 10 seconds of connecting.
	    	conn.setReadTimeout(5000);
		    conn.setConnectTimeout(10000);
		    
		    conn.connect();
	
	        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        StringBuilder sb = new StringBuilder();
	        String line;
	        
	        while ((line = reader.readLine()) != null) {
	        	sb.append(line);
	        	sb.append("\n");
	        }
	        
		    return sb.toString();
		    
		} catch (MalformedURLException ex) {
			out.printException("MalformedURLException", ex);
		} catch (IOException ex) {
			out.printException("IOException", ex);
		} finally {
			// Disconnecting also closes the response stream that the reader wraps.
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	public boolean isFailureCellular() {
		return failureCellular;
	}
	
	public boolean isFailureGateway() {
		return failureGateway;
	}
	
	public boolean isFailureInternet() {
		// Failure needs more than one failed URL; with the two test URLs, one host being down is
		// not reported as lost internet access.
		return failureInternet > 1;
	}
	
	public boolean isFailureServer() {
		return failureServer;
	}
	
	private void printApplicationInfo() {
		try {
			out.printHeader("WebSharing Standard Edition");
			
			if (wsUrl == null) {
				out.printProperty("State", "Not Active");
			} else {
				out.printProperty("State", "Active @ " + wsUrl);
			}
			
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			
			// Shows both the display version name and the numeric version code, for example "1.2
			// (12)".
			out.printProperty("Version", info.versionName + " (" + info.versionCode + ")");
			out.printProperty("Package", info.packageName);
			
			out.printProperty("Install Location", info.applicationInfo.sourceDir);
			out.printProperty("MD5", MD5.generate(new File(info.applicationInfo.sourceDir)));
		} catch (PackageManager.NameNotFoundException ex) {
			out.printException("Exception", ex);
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	private void printDeviceInfo() {
		try {
			out.printHeader("Device Information");
			out.printProperty("Build Id", Build.DISPLAY);
			out.printProperty("Device", Build.DEVICE);
			out.printProperty("Board", Build.BOARD);
			out.printProperty("Brand", Build.BRAND);
			out.printProperty("Fingerprint", Build.FINGERPRINT);
			out.printProperty("Model", Build.MODEL);
			out.printProperty("Product", Build.PRODUCT);
			out.printProperty("Host", Build.HOST);
			out.printProperty("Id", Build.ID);
			out.printProperty("Tags", Build.TAGS);
			// Build.TIME is milliseconds since the epoch, and toGMTString formats it in GMT
			// regardless of the device time zone.
			out.printProperty("Time", new Date(Build.TIME).toGMTString());
			out.printProperty("Type", Build.TYPE);
			out.printProperty("User", Build.USER);
			
			out.printProperty("Version", Build.VERSION.INCREMENTAL);
			out.printProperty("Release", Build.VERSION.RELEASE);
			out.printProperty("SDK", Build.VERSION.SDK);
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	/**
	 * Prints, for every media index from StorageManager, the counts reported by the audio, image
	 * and video managers; only getCount() of each result is used. A RuntimeException in any index
	 * ends the whole loop, so the later indices are not printed.
	 */
	private void printMediaInfo() {
		try {
			out.printHeader("Media Database");
			AudioManagerImpl audioManager = new AudioManagerImpl(context);
			ImageManagerImpl imageManager = new ImageManagerImpl(context);
			VideoManagerImpl videoManager = new VideoManagerImpl(context);
			MediaIndex[] mediaIndices = StorageManager.get(context).getMediaIndices();
			for (MediaIndex mediaIndex: mediaIndices) {
				out.printSubheader(mediaIndex.displayName);
				out.printProperty("Index ID", mediaIndex.id);
				out.printProperty("Volume Name", mediaIndex.volumeName == null ? "[Default]" : mediaIndex.volumeName);
				out.printProperty("Default Storage", String.valueOf(mediaIndex.storageBase));
				out.printProperty("Audio Tracks", audioManager.getTracks(mediaIndex, 0, 0, null).getCount());
				out.printProperty("Audio Albums", audioManager.getAlbums(mediaIndex, 0, 0).getCount());
				out.printProperty("Audio Artists", audioManager.getArtists(mediaIndex, 0, 0).getCount());
				out.printProperty("AudioPlaylists", audioManager.getPlaylists(mediaIndex, 0, 0).getCount());
				out.printProperty("Images Camera Roll", imageManager.getImages(mediaIndex, 0, 0, ImageQuery.forCameraRoll()).getCount());
				out.printProperty("Images Total", imageManager.getImages(mediaIndex, 0, 0, ImageQuery.forAll()).getCount());
				out.printProperty("Images Folder Count",  imageManager.getImageFolders(mediaIndex, 0, 0).getCount());
				out.printProperty("Videos Camera Roll", videoManager.getVideos(mediaIndex, 0, 0, VideoQuery.forCameraRoll()).getCount());
				out.printProperty("Videos Total", videoManager.getVideos(mediaIndex, 0, 0, VideoQuery.forAll()).getCount());
			}
		} catch (RuntimeException ex) {
			// Also sends the stack trace to standard error, beside the report entry.
			ex.printStackTrace();
			out.printException("RuntimeException", ex);
		}
	}
	
	/**
	 * First describes the active connection and, only when that connection is Wi-Fi, its link and
	 * DHCP details. Then it lists every address of every interface. Each address gets its own
	 * subheader, so an interface with both an IPv4 and an IPv6 address appears twice. When there
	 * is no active network, or its type is neither mobile nor Wi-Fi, no Connection line is
	 * printed.
	 */
	private void printNetworkInterfaces() {
		try {
			out.printHeader("Network Interfaces");
			
			boolean wifi = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					out.printProperty("Connection", "Mobile Network");
					break;
				case ConnectivityManager.TYPE_WIFI:
					wifi = true;
					out.printProperty("Connection", "Wi-Fi Network");
					break;
				default:
					break;
				}
			}

			if (wifi) {
				out.printSubheader("Wi-Fi Network Information");
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				out.printProperty("SSID", wifiInfo.getSSID());
				out.printProperty("SSID Hidden", wifiInfo.getHiddenSSID() ? "Yes" : "No");
				out.printProperty("BSSID", wifiInfo.getBSSID());
				out.printProperty("Device MAC", wifiInfo.getMacAddress());
				out.printProperty("Link Speed", wifiInfo.getLinkSpeed() + "Mbps");
				out.printProperty("IP Address", Formatter.formatIpAddress(wifiInfo.getIpAddress()));
				
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				out.printProperty("Gateway", Formatter.formatIpAddress(dhcpInfo.gateway));
				out.printProperty("DNS 1", Formatter.formatIpAddress(dhcpInfo.dns1));
				out.printProperty("DNS 2", Formatter.formatIpAddress(dhcpInfo.dns2));
				out.printProperty("Netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
				out.printProperty("DHCP Server", Formatter.formatIpAddress(dhcpInfo.serverAddress));
				// DhcpInfo gives the lease duration in seconds.
				out.printProperty("Lease Duration", StringUtil.formatHMS(dhcpInfo.leaseDuration));
			}
			
			Enumeration<NetworkInterface> interfaces;
			try {
				interfaces = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException ex) {
				out.printException("Cannot retrieve network interfaces.", ex);
				// Only the interface list is skipped; the Wi-Fi details above have already been
				// printed.
				return;
			}
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					String interfaceName = ni.getDisplayName(); 
					if (address.isLoopbackAddress()) {
						interfaceName = interfaceName + " (Loopback)";
					}
					out.printSubheader("Network Interface: " + interfaceName);
					out.printProperty("IP Address", address.getHostAddress());
					// getHostName can do a reverse DNS lookup, so this line can block the calling
					// thread.
					out.printProperty("Host Name", address.getHostName());
				}
			}
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	/**
	 * Reports the state as NetworkState classifies it; a state value outside NONE, WIFI and MOBILE
	 * is printed as its raw number.
	 */
	private void printNetworkState() {
		try {
			out.printHeader("Network State");
			NetworkState networkState = new NetworkState(context);
			out.printProperty("IP Address", networkState.getIpAddress());
			int state = networkState.getState();
			switch (state) {
			case NetworkState.NONE:
				out.printInfo("Disconnected from network.");
				break;
			case NetworkState.WIFI:
				out.printInfo("Connected to WIFI network.");
				out.printProperty("SSID", networkState.getSSID());
				break;
			case NetworkState.MOBILE:
				out.printInfo("Connected to MOBILE network.");
				break;
			default:
				out.printInfo("Undefined state: " + state);
				break;
			}
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	private void printSettings() {
		try {
			// Settings is built before the header, so if it throws, the Settings section is
			// missing entirely and only the exception is shown.
			Settings settings = new Settings(context);
			out.printHeader("Settings");
			out.printProperty("WebDAV Enabled", settings.isWebDavEnabled() ? "Yes" : "No");
			// The boolean selects owner access (true) or guest access (false), as the labels show.
			out.printProperty("Owner Access", settings.isAccessEnabled(true) ? "Yes" : "No");
			out.printProperty("Guest Access", settings.isAccessEnabled(false) ? "Yes" : "No");
			out.printProperty("Foreground Service", settings.isServiceForegroundEnabled() ? "Yes" : "No");
			out.printProperty("Cellular Access", settings.isCellularAccessEnabled() ? "Yes" : "No");
			out.printProperty("Connectivity Monitor", settings.isConnectivityMonitorEnabled() ? "Yes" : "No");
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	/**
	 * Prints the size, permissions and root item count of every user storage location. The loop
	 * stops at the first RuntimeException, so the later locations are not printed.
	 */
	private void printStorageInfo() {
		try {
			StorageBase[] storageBases = StorageManager.get(context).getUserFileStorage();
			out.printHeader("Storage Information");
			
			for (StorageBase storageBase: storageBases) {
				StatFs statFs = new StatFs(storageBase.path);
				File storageFile = new File(storageBase.path);
				
				int blockSize = statFs.getBlockSize();
				
				out.printSubheader(storageBase.displayName);
				out.printProperty("Path", storageBase.path);
				out.printProperty("ID", storageBase.id);
				// Both factors are cast to long before multiplying; for example 2,000,000 blocks
				// of 4096 bytes is 8,192,000,000 bytes, which would overflow int arithmetic
				// (maximum 2,147,483,647).
				out.printProperty("Capacity", ((long) statFs.getBlockCount() * (long) blockSize) + " bytes");
				out.printProperty("Available", ((long) statFs.getAvailableBlocks() * (long) blockSize) + " bytes");
				out.printProperty("Block Size", blockSize + " bytes");
				out.printProperty("Path Exists", String.valueOf(storageFile.exists()));
				out.printProperty("Read Allowed", String.valueOf(storageFile.canRead()));
				out.printProperty("Write Allowed", String.valueOf(storageFile.canWrite()));
				
				// The root folder is listed only when the path exists and is readable. listFiles
				// returns null when the path is not a directory or cannot be read, and that is
				// reported as "Does not exist".
				if (storageFile.exists() && storageFile.canRead()) {
					File[] files = storageFile.listFiles();
					
					if (files == null) {
						out.printProperty("(Root Folder) Total Items", "Does not exist");
					} else {
						out.printProperty("(Root Folder) Total Items", files.length);
					}
				}
				
				// A location reporting zero blocks is treated as an unmounted file system.
				if (statFs.getBlockCount() == 0) {
					out.printTestResult(false, "File system is not mounted.");
				}
			}
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	private void printTelephonyInfo() {
		try {
			// getSystemService can return null on devices without telephony, and then the carrier
			// section is omitted.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				out.printHeader("Carrier Information");
				// Data state and network type are passed on as the numeric TelephonyManager
				// constants, without mapping them to names.
				out.printProperty("Data State", tm.getDataState());
				out.printProperty("Software Version", tm.getDeviceSoftwareVersion());
				out.printProperty("Operator", tm.getNetworkOperatorName() + " / " + tm.getNetworkOperator());
				out.printProperty("Type", tm.getNetworkType());
				out.printProperty("Country", tm.getNetworkCountryIso());
			}
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	/**
	 * Runs synchronously. The gateway ping and the URL fetches, each of which can wait up to its
	 * connect and read timeouts, block the caller until they finish. Tests run in this order:
	 * Wi-Fi gateway, internet, cellular. The failure getters reflect only the tests that have
	 * already run.
	 */
	public void start() {
		try {
			printApplicationInfo();
			printSettings();
			printDeviceInfo();
			printTelephonyInfo();
			printNetworkState();
			printNetworkInterfaces();
			printStorageInfo();
			printMediaInfo();
			
			testWifiNetworkAccess();
			testInternetAccess();
			testCellularAccess();
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	private void testCellularAccess() {
		try {
			NetworkState networkState = new NetworkState(context);
			// Only run when connected to a mobile network
			if (port != 0 && networkState.getState() == NetworkState.MOBILE) {
				out.printHeader("Cellular Access Test");
				out.printTestHeader("Testing remote access to port: " + port);
				
				// Passes false so that testUrl prints nothing of its own; the pass or fail result
				// is reported just below instead.
				String response = testUrl(CELLULAR_TEST_URL + port, false);
				// A null response, meaning the fetch itself failed, also sets failureCellular, and
				// the message then ends with "null".
				if (response != null && response.startsWith("ok")) {
					out.printTestResult(true, "Remote Access Test Completed");
				} else {
					failureCellular = true;
					out.printTestResult(false, "Remote Access Test Failed.  Your cellular provider may be blocking inbound internet connections to your phone.  Check with your provider for details.  Server response message: " + response);
				}
			}
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	private void testInternetAccess() {
		try {
			out.printHeader("Internet Access Test");
			
			for (String url : TEST_URLS) {
				if (testUrl(url, true) == null) {
					failureInternet++;
				}
			}
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
	
	/**
	 * The elapsed time is wall-clock time covering connection, request and full read. The reported
	 * size counts characters of the rebuilt text, including the added newlines. With
	 * printResponseInfo false the result is only returned, and the caller reports it.
	 */
	private String testUrl(String testUrl, boolean printResponseInfo) {
		if (printResponseInfo) {
			out.printTestHeader("Testing URL: " + testUrl);
		}
		
		long time = System.currentTimeMillis();
		String response = getUrl(testUrl);
		time =  System.currentTimeMillis() - time;
		
		if (printResponseInfo) {
			if (response == null) {
				out.printTestResult(false, "Cannot retrieve URL: " + testUrl);
			} else {
				out.printTestResult(true, "Retrieved URL: " + testUrl + " size:" + response.length() + " time:" + time + "ms");
			}
		}
		
		return response;
	}
	
	/**
	 * Pings the DHCP gateway only when the active network is Wi-Fi; otherwise it records a skip. A
	 * zero gateway (no gateway given by DHCP) and a ping IOException are both reported, but
	 * neither one sets failureGateway. Only a completed ping that finds the gateway unreachable
	 * sets failureGateway.
	 */
	private void testWifiNetworkAccess() {
		try {
			out.printHeader("Network Access Test");
			
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);

				out.printTestHeader("Pinging gateway: " + gateway);
				if (dhcpInfo.gateway == 0) {
					out.printTestResult(false, "Gateway is 0.0.0.0");
				} else {
					try {
						if (Ping.isReachable(gateway)) {
							out.printTestResult(true, "Gateway is reachable.");
						} else {
							failureGateway = true;
							out.printTestResult(false, "Gateway is not reachable.  Recommendation: restart Wi-Fi on your device (phone).  If the problem is not corrected, reboot both your Wi-Fi router and your device.");
						}
					} catch (IOException ex) {
						out.printException("Ping Error", ex);
					}
				}
			} else {
				out.printTestSkip("Wi-Fi not enabled.");
			}
		} catch (RuntimeException ex) {
			out.printException("RuntimeException", ex);
		}
	}
}
