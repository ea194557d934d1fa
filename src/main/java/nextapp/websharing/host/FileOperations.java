/*
 * Carries out file manager requests (copy, move, delete, rename and new folder) on paths that Host
 * resolves from a storage base and a user path. Each public method returns one of the STATUS_
 * codes for expected failures and wraps IOException in HostException. Copy and move canonicalize
 * every path and pass it to Security.canAccess before anything changes on disk, then run
 * verifyRelocate. A move across storage bases reuses copy and then remove, while a move within one
 * base renames in place.
 */
package nextapp.websharing.host;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Comparator;

import nextapp.websharing.util.FileUtil;

@SuppressLint("DefaultLocale")
public class FileOperations {

    /**
     * The public methods return these codes, and callers compare results against these constants.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_ERROR_EXISTS = 2;
    public static final int STATUS_ERROR_DOES_NOT_EXIST = 4;
    public static final int STATUS_ERROR_SOURCE_TARGET_NESTING = 3;
    
	/**
	 * Orders folders before files, then by lowercased name, so "b" sorts before "C" and any folder
	 * sorts before "a.txt".
	 */
	public static final Comparator<File> fileSortComparator = new Comparator<File>() {
		public int compare(File a, File b) {
			if (a.isDirectory() && !b.isDirectory()) {
				return -1;
			} else if (!a.isDirectory() && b.isDirectory()) {
				return 1;
			} else {
				return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
			}
		}
	};

	/**
	 * Walks a folder tree depth first: each folder is created at the target with mkdirs before its
	 * children are copied into it, and each plain file goes through copyFile.
	 */
	private static void copy(File source, File target) throws IOException {
		if (source.isDirectory()) {
			target.mkdirs();
		    File[] sourceChildren = source.listFiles();
		    for (int i = 0; i < sourceChildren.length; i++) {
		    	File targetChild = new File(target, sourceChildren[i].getName());
		    	copy(sourceChildren[i], targetChild);
		    }
		    return;
		}
		
		copyFile(source, target);
	}
	
	private static void copyFile(File source, File target) throws IOException {
	    try (FileChannel sourceChannel = new FileInputStream(source).getChannel();
	    		FileChannel targetChannel = new FileOutputStream(target).getChannel()) {
	    	// Copies from byte 0 up to the source's size at the time of the call; the try block
	    	// closes both channels when done or on error.
	    	targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
	    }
	}
	
	/**
	 * Every source and target is checked before anything is written, so one outside the user's
	 * areas returns STATUS_ERROR and a name clash STATUS_ERROR_EXISTS, with nothing copied.
	 */
	public static int copy(Host host, StorageBase sourceBase, String sourceDirectory, String[] fileNames, StorageBase targetBase, String targetDirectory) throws HostException {
		int relocationStatus;
	    try {
	    	File sourceFolder = FileUtil.getCanonicalFile(host.getUserPath(sourceBase, sourceDirectory));
	    	File targetFolder = FileUtil.getCanonicalFile(host.getUserPath(targetBase, targetDirectory));
	    	File[] sourceFiles = new File[fileNames.length];
	    	File[] targetFiles = new File[fileNames.length];
	    	
	    	// Both names are canonicalized so a name such as "../x" resolves to its real location
	    	// before the access check sees it.
	    	for (int i = 0; i < fileNames.length; ++i) {
				sourceFiles[i] = FileUtil.getCanonicalFile(new File(sourceFolder, fileNames[i]));
				targetFiles[i] = FileUtil.getCanonicalFile(new File(targetFolder, fileNames[i]));
		    	
				if (!Security.canAccess(host, sourceFiles[i]) || !Security.canAccess(host, targetFiles[i])) {
					return STATUS_ERROR;
				}
		    	if (targetFiles[i].exists()) {
		    		return STATUS_ERROR_EXISTS;
		    	}
			}
	    	
	    	// Runs only after every name has passed the checks above, so a clash on the last name
	    	// stops the whole batch.
	    	relocationStatus = verifyRelocate(sourceFolder, sourceFiles, targetFolder);
	    	if (relocationStatus != STATUS_OK) {
	    		return relocationStatus;
	    	}
	    	
			for (int i = 0; i < sourceFiles.length; i++) {
				copy(sourceFiles[i], targetFiles[i]);
			}
			
    	} catch (IOException ex) {
    		throw new HostException("Error copying files", ex);
    	}
    	
    	return STATUS_OK;
	}
	
	/**
	 * Climbs target's parents one by one and returns true when ancestor equals target itself or
	 * any parent, so /a is an ancestor of /a/b/c and of /a.
	 */
	private static boolean isAncestorOf(File ancestor, File target) {
		while (target != null) {
			if (target.equals(ancestor)) {
				return true;
			}
			
			target = target.getParentFile();
		}
		
		return false;
	}
	
	/**
	 * Creates a single folder, not its parents; a leading slash on path is dropped. A blank or
	 * invalid name, a folder outside the user's areas or a failed mkdir gives STATUS_ERROR.
	 */
	public static int makeDirectory(Host host, StorageBase storageBase, String path, String name) throws HostException {
		// Drops one leading slash so "/docs" and "docs" resolve to the same folder under the
		// storage base.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}

		int status = STATUS_ERROR;
		if (name == null || name.trim().length() == 0 || !validateName(name)) {
			return status;
		}
		
		File folder = new File(host.getUserPath(storageBase, path), name);
		if (!Security.canAccess(host, folder)) {
			return status;
		}
		if (folder.exists()) {
			status = STATUS_ERROR_EXISTS;
		} else if (folder.mkdir()) {
			status = STATUS_OK;
		}
		
		return status;
	}
	
	public static int move(Host host, StorageBase sourceBase, String sourceDirectory, String[] fileNames, StorageBase targetBase, String targetDirectory) throws HostException {
		// For different storage bases, everything is copied first and then each source is removed;
		// the first failed removal is returned and later sources stay in place.
		if (sourceBase != targetBase) {
			int relocateStatus = copy(host, sourceBase, sourceDirectory, fileNames, targetBase, targetDirectory);
			if (relocateStatus == STATUS_OK) {
				for (String fileName : fileNames) {
					relocateStatus = remove(host, sourceBase, sourceDirectory, fileName);
					if (relocateStatus != STATUS_OK) {
						return relocateStatus;
					}
				}
			}
			return relocateStatus;
		}
		
		int status;
	    try {
	    	File sourceFolder = FileUtil.getCanonicalFile(host.getUserPath(sourceBase, sourceDirectory));
	    	File targetFolder = FileUtil.getCanonicalFile(host.getUserPath(targetBase, targetDirectory));
	    	File[] sourceFiles = new File[fileNames.length];
	    	File[] targetFiles = new File[fileNames.length];
	    	for (int i = 0; i < fileNames.length; ++i) {
				sourceFiles[i] = FileUtil.getCanonicalFile(new File(sourceFolder, fileNames[i]));
				targetFiles[i] = FileUtil.getCanonicalFile(new File(targetFolder, fileNames[i]));
		    	
				if (!Security.canAccess(host, sourceFiles[i]) || !Security.canAccess(host, targetFiles[i])) {
					return STATUS_ERROR;
				}
		    	if (targetFiles[i].exists()) {
		    		return STATUS_ERROR_EXISTS;
		    	}
			}
	    	
	    	status = verifyRelocate(sourceFolder, sourceFiles, targetFolder);
	    	if (status != STATUS_OK) {
	    		return status;
	    	}
	    	
	    	// Every file is renamed even after one fails, so the result is STATUS_ERROR if any
	    	// rename failed while the others may already have moved.
	    	status = STATUS_OK;
			for (int i = 0; i < sourceFiles.length; ++i) {
		    	if (!sourceFiles[i].renameTo(targetFiles[i])) {
		    		status = STATUS_ERROR;
		    	}
			}
			
    	} catch (IOException ex) {
    		throw new HostException("Error moving files", ex);
    	}
		
		return status;
	}
	
	public static int remove(Host host, StorageBase storageBase, String path, String name) throws HostException {
		int status;
	    try {
			File targetFile = FileUtil.getCanonicalFile(new File(host.getUserPath(storageBase, path), name));
		    
			status = STATUS_ERROR;
		    if (!targetFile.exists()) {
		    	status = STATUS_ERROR_DOES_NOT_EXIST;
		    } else if (targetFile.canWrite()) {
		    	// Canonical path of the item being removed, used as the prefix that every deleted
		    	// child must share.
		    	String rootPath = FileUtil.getCanonicalFile(targetFile).getPath();
		    	if (removeRecurse(host, rootPath, targetFile)) {
		    		// Reached only when the whole tree was deleted, so the media index is updated
		    		// only for removals that finished.
		    		host.scanMediaDelete(new File[] { targetFile });
		    		status = STATUS_OK;
		    	}
		    }
	    } catch (IOException ex) {
	    	throw new HostException("Error attempting to delete file.", ex);
	    }
	    
	    return status;
	}
	
	/**
	 * Deletes children before their folder, since a folder must be empty to delete. Returns false,
	 * stopping at once, when a path falls outside rootPath, fails the access check, is not
	 * writable or fails to delete; items already deleted stay deleted.
	 */
	private static boolean removeRecurse(Host host, String rootPath, File file) throws HostException, IOException {
		boolean ok = false;
		
		file = FileUtil.getCanonicalFile(file);
		if (file.getPath().startsWith(rootPath) && Security.canAccess(host, file)) {
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				for (File child : children) {
					if (!removeRecurse(host, rootPath, child)) {
						return ok;
					}
				}
			}
			
			if (file.canWrite()) {
				ok = file.delete();
			}
		}
		
		return ok;
	}
	
	public static int rename(Host host, StorageBase storageBase, String path, String value) throws HostException {
		int status = STATUS_ERROR;
		
		File oldFile = host.getUserPath(storageBase, path);
		
		if (Security.canAccess(host, oldFile) && oldFile.exists() && validateName(value)) {
			File newFile = new File(oldFile.getParentFile(), value);
			// Rejects any new name whose parent differs from the old parent, so a rename cannot
			// move the item into another folder.
			if (newFile.getParentFile().equals(oldFile.getParentFile())) {
				if (newFile.exists()) {
					status = STATUS_ERROR_EXISTS;
				} else {
					status = oldFile.renameTo(newFile) ? STATUS_OK : STATUS_ERROR;
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Trims first, so " . " counts as ".". Rejects empty names, "." and "..", names beginning with
	 * three dots and any name holding one of the listed characters, so "a:b" fails while "..x"
	 * passes.
	 */
	private static boolean validateName(String s) {
		if (s == null) {
			return false;
		}
		
		s = s.trim();
		if (s.length() == 0 || ".".equals(s) || "..".equals(s) || s.startsWith("...")) {
			return false;
		}

		for (int i = 0, len = s.length(); i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '*':
			case '|':
			case ';':
			case ':':
			case '"':
			case '\\':
			case '/':
			case '?':
			case '<':
			case '>':
				return false;
			}
		}
		return true;
	}
	
	private static int verifyRelocate(File sourceFolder, File[] sourceFiles, File targetFolder) {
    	// A source folder that is also the target folder counts as a name clash, since each file
    	// would land on itself.
    	if (sourceFolder.equals(targetFolder)) {
    		return STATUS_ERROR_EXISTS;
    	}
    	
		for (File f : sourceFiles) {
			if (!f.isDirectory()) {
				continue;
			}
			
			// Copying or moving a folder into itself or into its own subfolder, such as /a into
			// /a/b, would recurse without end.
			if (isAncestorOf(f, targetFolder)) {
				return STATUS_ERROR_SOURCE_TARGET_NESTING;
			}
		}
		
		return STATUS_OK;
	}
}
