/*
 * Holds the sharing server's settings: credentials, network address and port, locale, the storage
 * list and feature switches that Security and SHAVerify read. Every switch starts off except hash
 * verification, which starts on. A password comes either from a caller through its setter or from
 * PasswordGenerator through its generate method. A paired flag records which of the two set it:
 * generating sets the flag and setting clears it. The storage array and the generated password
 * length are fixed at construction, and everything else can change afterwards.
 */
package nextapp.websharing.host;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import nextapp.websharing.util.PasswordGenerator;

public class Configuration implements Serializable {
	private String guestPassword;
	private String ipAddress;
	private Locale locale;
	private String ownerPassword;
	private int port;
	private boolean directAccess = false;
	private boolean guestFileUpdateEnabled = false;
	private boolean guestMusicAccessEnabled = false;
	private boolean guestMusicUpdateEnabled = false;
	private boolean guestPasswordGenerated = false;
	private boolean guestPhotoAccessEnabled = false;
	private boolean guestVideoAccessEnabled = false;
	private boolean hashVerificationEnabled = true;
	private boolean internalNetwork = false;
	private boolean lite = false;
	private boolean ownerPasswordGenerated = false;
	private boolean webDavEnabled = false;
	/**
	 * Both generate methods pass this length to PasswordGenerator, so guest and owner passwords
	 * generated here share one length.
	 */
	private final int generatedPasswordLength;
	/**
	 * Stays null until setVersion is called, and getVersion maps null to an empty string.
	 */
	private String version = null;
	private final StorageBase[] availableStorage;
	private boolean connectivityMonitorEnabled = false;
	
	public Configuration(Locale locale, StorageBase[] availableStorage, int generatedPasswordLength) throws IOException {
		this.locale = locale;
		this.availableStorage = availableStorage;
		this.generatedPasswordLength = generatedPasswordLength;
	}
	
	/**
	 * Replaces any existing guest password and marks it generated, so isGuestPasswordGenerated
	 * returns true until setGuestPassword is next called.
	 */
	public void generateGuestPassword() {
		guestPasswordGenerated = true;
		guestPassword = PasswordGenerator.generate(generatedPasswordLength);
	}
	
	public void generateOwnerPassword() {
		ownerPasswordGenerated = true;
		ownerPassword = PasswordGenerator.generate(generatedPasswordLength);
	}
	
	/**
	 * Returns the array given to the constructor itself, so any change to its elements is seen by
	 * every later caller.
	 */
	public StorageBase[] getAvailableStorage() {
		return availableStorage;
	}

    public String getGuestPassword() {
		return guestPassword;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public String getOwnerPassword() {
		return ownerPassword;
	}
	
	public int getPort() {
		return port;
	}

	public String getVersion() {
		// Callers never see null here: before setVersion, or after setVersion(null), this returns
		// "".
		return version == null ? "" : version;
	}

    public boolean isConnectivityMonitorEnabled() {
		return connectivityMonitorEnabled;
	}

	public boolean isDirectAccess() {
		return directAccess;
	}

	public boolean isGuestFileUpdateEnabled() {
    	return guestFileUpdateEnabled;
    }
	
	public boolean isGuestMusicAccessEnabled() {
    	return guestMusicAccessEnabled;
    }

	public boolean isGuestMusicUpdateEnabled() {
		return guestMusicUpdateEnabled;
	}

	public boolean isGuestPasswordGenerated() {
		return guestPasswordGenerated;
	}

	public boolean isGuestPhotoAccessEnabled() {
    	return guestPhotoAccessEnabled;
    }

	public boolean isGuestVideoAccessEnabled() {
    	return guestVideoAccessEnabled;
    }

	public boolean isHashVerificationEnabled() {
    	return hashVerificationEnabled;
    }

	public boolean isInternalNetwork() {
		return internalNetwork;
	}

	public boolean isLite() {
		return lite;
	}

	public boolean isOwnerPasswordGenerated() {
		return ownerPasswordGenerated;
	}
	
	public boolean isWebDavEnabled() {
		return webDavEnabled;
	}

	public void setConnectivityMonitorEnabled(boolean connectivityMonitorEnabled) {
		this.connectivityMonitorEnabled = connectivityMonitorEnabled;
	}

	public void setDirectAccess(boolean directAccess) {
		this.directAccess = directAccess;
	}
	
	public void setGuestFileUpdateEnabled(boolean guestFileUpdateEnabled) {
    	this.guestFileUpdateEnabled = guestFileUpdateEnabled;
    }

	public void setGuestMusicAccessEnabled(boolean guestMusicAccessEnabled) {
    	this.guestMusicAccessEnabled = guestMusicAccessEnabled;
    }

	public void setGuestMusicUpdateEnabled(boolean guestMusicUpdateEnabled) {
		this.guestMusicUpdateEnabled = guestMusicUpdateEnabled;
	}

	/**
	 * Clears the generated flag even when the value passed in equals the current generated
	 * password, since the flag records how the value was set, not what it is.
	 */
	public void setGuestPassword(String guestPassword) {
		guestPasswordGenerated = false;
		this.guestPassword = guestPassword;
	}

	public void setGuestPhotoAccessEnabled(boolean guestPhotoAccessEnabled) {
    	this.guestPhotoAccessEnabled = guestPhotoAccessEnabled;
    }

	public void setGuestVideoAccessEnabled(boolean guestVideoAccessEnabled) {
		this.guestVideoAccessEnabled = guestVideoAccessEnabled;
    }
	
	public void setHashVerificationEnbaled(boolean hashVerificationEnabled) {
    	this.hashVerificationEnabled = hashVerificationEnabled;
    }
	
	public void setInternalNetwork(boolean internalNetwork) {
		this.internalNetwork = internalNetwork;
	}
	
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setLite(boolean lite) {
		this.lite = lite;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Same rule as setGuestPassword: any explicit value, null included, marks the owner password
	 * as not generated.
	 */
	public void setOwnerPassword(String ownerPassword) {
		ownerPasswordGenerated = false;
		this.ownerPassword = ownerPassword;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setWebDavEnabled(boolean webDavEnabled) {
		this.webDavEnabled = webDavEnabled;
	}
}
