/*
 * Decides whether a file lies inside a folder the user may reach, and whether a request's
 * permission bits are allowed for the current user. FileOperations calls canAccess on paths before
 * acting on them. verifyPermissions combines authentication, hash verification and the guest
 * switches in Configuration.
 */
package nextapp.websharing.host;

import java.io.File;
import java.io.IOException;

import nextapp.websharing.service.Connection;
import nextapp.websharing.util.FileUtil;

public class Security {

	/**
	 * Canonicalizes directory, then walks up its parents looking for rootDirectory, so
	 * /root/a/../b becomes /root/b, whose parent /root matches. Returns false for a null root or
	 * on IOException.
	 */
	private static boolean testFileAccess(File rootDirectory, File directory) {
		if (rootDirectory == null) {
			return false;
		}
		
		try {
			directory = FileUtil.getCanonicalFile(directory);
			do {
				if (directory.equals(rootDirectory)) {
					return true;
				}
				directory = directory.getParentFile();
			} while (directory != null);
		} catch (IOException e) {
			return false;
		}
		
		return false;
	}
	
	public static boolean canAccess(Host host, File file) {
		try {
			StorageBase[] availableStorage = host.getAvailableStorage();
			// A HostException from any base ends the loop, and the file is refused.
			for (StorageBase base : availableStorage) {
				File userPath = host.getUserPath(base, null);
				if (testFileAccess(userPath, file)) {
					return true;
				}
			}
		} catch (HostException ex) {
	    }
		
		return false;
	}
	
	public static boolean verifyPermissions(Host host, Connection conn, Permissions permissions) {
		int value = permissions.getPermissions();
		// With bit 0x1 clear no checks run and the result is true. With it set, the request fails
		// when the user is not authenticated, or when hash verification is on and a given
		// connection is not hash verified. For a non-owner it also fails when a set bit's paired
		// guest switch is off, so value 0x201 with guest music access off fails.
		if ((value & 0x1) != 0) {
			Configuration configuration = host.getConfiguration();
			if (!host.getUserState().isAuthenticated() || 
					(conn != null && ! conn.isHashVerified() && configuration.isHashVerificationEnabled()) || 
					(!host.getUserState().isOwner() && (
							(!configuration.isGuestFileUpdateEnabled() && ((value & 0x1000) != 0)) ||
							(!configuration.isGuestMusicAccessEnabled() && ((value & 0x200) != 0)) ||
							(!configuration.isGuestMusicUpdateEnabled() && ((value & 0x2000) != 0)) ||
							(!configuration.isGuestPhotoAccessEnabled() && ((value & 0x400) != 0)) ||
							(!configuration.isGuestVideoAccessEnabled() && ((value & 0x800) != 0))
					))) {
				return false;
			}
		}
		return true;
	}
}
