/*
 * Defines what the sharing code asks of the device: storage bases and their folders, media
 * managers, configuration, user state, media scanning and logging. FileOperations and Security
 * resolve every request path through getUserPath, and Security treats getUserPath(base, null) as
 * the root a user may reach in each base. A running transfer is registered with registerOperation
 * and released with unregisterOperation, which takes the returned OperationHandle.
 */
package nextapp.websharing.host;

import java.io.File;
import java.io.IOException;

public interface Host {
	/**
	 * Token handed back by registerOperation. Its type is one of the OPERATION_ constants, and the
	 * same handle goes to unregisterOperation.
	 */
	public class OperationHandle {
		protected int type;
		
		public OperationHandle(int type) {
			this.type = type;
		}
	}
	
	public static final boolean LITE = false;
	
	public static final int CONNECTION_TROUBLE_TIMEOUT = 2000;
	
	public static final String UPLOAD_CACHE_FOLDER = "UploadCache";
	public static final int OPERATION_UPLOAD = 1;
	public static final int OPERATION_DOWNLOAD = 2;
	
	public void deauthenticate() throws HostException;
	public AudioManager getAudioManager();
	public MediaIndex[] getAvailableMedia();
	public StorageBase[] getAvailableStorage();
	public Configuration getConfiguration();
	public DeviceStatus getDeviceStatus();
	public File getDirectory(StorageBase base);
	public ImageManager getImageManager();
	public StorageBase getStorageBase(String id);
	public File getSystemStoragePath(StorageBase base, String path);
	public String getUid();
	public File getUploadCachePath(StorageBase base);
	/**
	 * Resolves user source parameter strings into actual files.  Throws a HostException if
	 * the request fails a security check.
	 */
	public File getUserPath(StorageBase base, String userQuery) throws HostException;
	public UserState getUserState();
	public VideoManager getVideoManager();
	public void log(String message, Throwable t);
	
	public OperationHandle registerOperation(int type);

	/**
	 * Notify the host that there is significant connection trouble.
	 */
	public void notifyConnectionTrouble();
	
	public void scanMedia(StorageBase base);
	public void scanMedia(File[] files);
	/**
	 * FileOperations.remove calls this with the item it deleted, only after the deletion
	 * succeeded.
	 */
	public void scanMediaDelete(File[] files);
	public void unregisterOperation(OperationHandle handle);
	
	public boolean verifyAccess(File f) throws IOException;
}
