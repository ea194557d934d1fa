/*
 * Serves the "file" command group over a storage area of the host. The constructor registers seven
 * inner handlers on a private ProcessorFactory, and process delegates each incoming element to
 * that factory's processContent. Each handler adds one response element through the Context and
 * resolves its StorageBase through Synchronizer. It then runs a FileOperations routine and writes
 * the status as text, builds a sorted and paged directory listing, or moves finished uploads into
 * storage. The handlers are inner classes, so each getPermissions can read the outer value through
 * FileProcessor.this.
 */
package nextapp.websharing.service.processor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import nextapp.echo.filetransfer.model.Upload;
import nextapp.echo.filetransfer.model.UploadProcess;
import nextapp.echo.filetransfer.receiver.UploadProcessManager;
import nextapp.websharing.host.FileOperations;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.Security;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.service.ProcessorFactory;
import nextapp.websharing.service.Synchronizer;
import nextapp.websharing.util.DomUtil;
import nextapp.websharing.util.FileUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileProcessor 
implements Processor {

	/**
	 * Built once in the constructor and never replaced; it holds the handlers that process
	 * delegates to.
	 */
	private ProcessorFactory processorFactory;

	public FileProcessor() {
		super();
		processorFactory = new ProcessorFactory();
		processorFactory.register(new NewFolderProcessor());
		processorFactory.register(new UploadStoreProcessor());
		processorFactory.register(new ListProcessor());
		processorFactory.register(new RenameProcessor());
		processorFactory.register(new DeleteProcessor());
		processorFactory.register(new CopyProcessor());
		processorFactory.register(new MoveProcessor());
	}

	@Override
	public String getName() {
		return "file";
	}
	
	@Override
	public int getPermissions() {
	    return 257;
	}

	@Override
	public void process(Context context, Element dir) 
	throws AccessDeniedException, HostException {
		processorFactory.processContent(context, dir);
	}

	private class CopyProcessor
	implements Processor {

		@Override
		public String getName() {
			return "copy";
		}
		
		@Override
		public int getPermissions() {
		    // Returns the outer value with bit 0x1000 also set. Because it reads
		    // FileProcessor.this.getPermissions, a change to the outer value carries into this and
		    // the other modifying handlers, while list returns the outer value unchanged.
		    return FileProcessor.this.getPermissions() | 0x1000;
		}

		/**
		 * Copies the named items from the source directory under source-base into the target
		 * directory under target-base in one FileOperations.copy call. It then reports that single
		 * status as response text: "ok", "error:exists", "error:nesting", or "error" for any other
		 * code.
		 */
		@Override
		public void process(Context context, Element copyElement) 
		throws AccessDeniedException, HostException {

			Element response = context.addResponseElement();
			Host host = context.getHost();
			
			// The two bases come from separate attributes, so source and target may lie in
			// different storage areas.
			StorageBase sourceBase = Synchronizer.getStorageBase(host, copyElement, "source-base");
			StorageBase targetBase = Synchronizer.getStorageBase(host, copyElement, "target-base");

			// Decode operation parameters
			String sourcePath = copyElement.getAttribute("source");
			String targetPath = copyElement.getAttribute("target"); 
			// Each item child's text is one entry name relative to the source path; with no items
			// the array is empty and is still passed to copy.
			Element[] itemElements = DomUtil.getChildElementsByTagName(copyElement, "item");
			String[] files = new String[itemElements.length];
			for (int i = 0; i < itemElements.length; i++) {
				files[i] = DomUtil.getElementText(itemElements[i]);
			}
	
			int result = FileOperations.copy(host, sourceBase, sourcePath, files, targetBase, targetPath);
			switch (result) {
			case FileOperations.STATUS_OK:
				DomUtil.setElementText(response, "ok");
				break;
			case FileOperations.STATUS_ERROR_EXISTS:
				DomUtil.setElementText(response, "error:exists");
				break;
			case FileOperations.STATUS_ERROR_SOURCE_TARGET_NESTING:
				DomUtil.setElementText(response, "error:nesting");
				break;
			default:
				DomUtil.setElementText(response, "error");
				break;
			}
		}
	}

	private class DeleteProcessor
	implements Processor {

		@Override
		public String getName() {
			return "delete";
		}

		@Override
		public int getPermissions() {
		    return FileProcessor.this.getPermissions() | 0x1000;
		}

		/**
		 * Removes each named item under path one at a time, in document order. The first non-OK
		 * status writes "error" and returns at once, so items before it stay removed and later
		 * items are not tried. With zero items the loop is skipped and the response is "ok".
		 */
		@Override
		public void process(Context context, Element deleteElement) 
		throws AccessDeniedException, HostException {

			Element response = context.addResponseElement();
			Host host = context.getHost();
			
			StorageBase base = Synchronizer.getStorageBase(host, deleteElement);
			String path = deleteElement.getAttribute("path");
			Element[] itemElements = DomUtil.getChildElementsByTagName(deleteElement, "item");
	
			for (int i = 0; i < itemElements.length; i++) {
				String name = DomUtil.getElementText(itemElements[i]);
				int result = FileOperations.remove(host, base, path, name);
				switch (result) {
				case FileOperations.STATUS_OK:
					break;
				default:
					DomUtil.setElementText(response, "error");
					return;
				}
			}
			DomUtil.setElementText(response, "ok");
		}
	}

	private class ListProcessor 
	implements Processor {

		@Override
		public String getName() {
			return "list";
		}
		
		@Override
		public int getPermissions() {
		    return FileProcessor.this.getPermissions();
		}

		/**
		 * Lists one page of a directory. Integer.parseInt reads start-index and end-index, so a
		 * missing or non-numeric value throws NumberFormatException before anything is written.
		 * The hidden attribute must be exactly "true" to include hidden entries.
		 */
		@Override
		public void process(Context context, Element list) 
		throws AccessDeniedException, HostException {

			Element response = context.addResponseElement();
			Document document = response.getOwnerDocument();
			Host host = context.getHost();
			
			int startIndex = Integer.parseInt(list.getAttribute("start-index"));
			int endIndex = Integer.parseInt(list.getAttribute("end-index"));
			boolean showHidden = "true".equals(list.getAttribute("hidden"));
			
			String path = DomUtil.getElementText(list);

			// A null path falls back to the root "/", which is also echoed in the file-list path
			// attribute.
			if (path == null) {
				path = "/";
			}

			StorageBase base = Synchronizer.getStorageBase(host, list);
			File directory = host.getUserPath(base, path);

			// The checks run in a fixed order: access first, then existence, then whether the path
			// is a directory. A plain file gets the same "notfound" as a missing path.
			if (!Security.canAccess(host, directory)) {
				DomUtil.setPropertyElementValue(response, "error", "security");
			} else if (!directory.exists()) {
				DomUtil.setPropertyElementValue(response, "error", "notfound");
			} else {
				if (directory.isDirectory()) {
					Element fileList = document.createElement("file-list");
					fileList.setAttribute("path", path);
					File[] files = directory.listFiles();

					// If no files were listed, make sure file list is
					// empty. 
					if (files == null) {
						files = new File[0];
					}
					
					// Sorting fixes the order, so start-index and end-index address the same
					// entries across requests while the directory is unchanged.
					Arrays.sort(files, FileOperations.fileSortComparator);

					fileList.setAttribute("start-index", Integer.toString(startIndex));
					fileList.setAttribute("end-index", Integer.toString(endIndex));

					// count covers every visible entry in the whole directory, not just the page,
					// so the client learns the total.
					int count = 0;
					int i;
					for (i = 0; i < files.length; ++i) {
						if (showHidden || !files[i].isHidden()) {
							++count;
						}
					}

					// The window is taken over the full sorted array, hidden entries included, and
					// hidden ones are then skipped inside it. Example: five entries with index 1
					// hidden, start 0, end 3, hidden unset, gives items from indices 0 and 2, with
					// count 4. An end past the array stops at its length.
					for (i = startIndex; i < files.length && i < endIndex; ++i) {
						if (showHidden || !files[i].isHidden()) {
							Element item = document.createElement("item");
							item.appendChild(document.createTextNode(files[i].getName()));
							// Milliseconds are divided down to whole seconds, so 5500 becomes "5".
							item.setAttribute("date", Long.toString(files[i].lastModified() / 1000));
							// Directories carry directory="true" and no size; files carry their
							// length.
							if (files[i].isDirectory()) {
								item.setAttribute("directory", "true");
							} else {
								item.setAttribute("size", Long.toString(files[i].length()));
							}
							fileList.appendChild(item);
						}
					}
					fileList.setAttribute("count", Integer.toString(count));
					response.appendChild(fileList);
				} else {
					DomUtil.setPropertyElementValue(response, "error", "notfound");
				}
			}
		}
	}

	private class MoveProcessor
	implements Processor {

		@Override
		public String getName() {
			return "move";
		}
		
		@Override
		public int getPermissions() {
		    return FileProcessor.this.getPermissions() | 0x1000;
		}

		/**
		 * Uses the same decoding, bases and status mapping as copy, but calls FileOperations.move.
		 */
		@Override
		public void process(Context context, Element moveElement) 
		throws AccessDeniedException, HostException {

			Element response = context.addResponseElement();
			Host host = context.getHost();
			
			StorageBase sourceBase = Synchronizer.getStorageBase(host, moveElement, "source-base");
			StorageBase targetBase = Synchronizer.getStorageBase(host, moveElement, "target-base");

			// Decode operation parameters
			String sourcePath = moveElement.getAttribute("source");
			String targetPath = moveElement.getAttribute("target"); 
			Element[] itemElements = DomUtil.getChildElementsByTagName(moveElement, "item");
			String[] files = new String[itemElements.length];
			for (int i = 0; i < itemElements.length; i++) {
				files[i] = DomUtil.getElementText(itemElements[i]);
			}
	
			int result = FileOperations.move(host, sourceBase, sourcePath, files, targetBase, targetPath);
			switch (result) {
			case FileOperations.STATUS_OK:
				DomUtil.setElementText(response, "ok");
				break;
			case FileOperations.STATUS_ERROR_EXISTS:
				DomUtil.setElementText(response, "error:exists");
				break;
			case FileOperations.STATUS_ERROR_SOURCE_TARGET_NESTING:
				DomUtil.setElementText(response, "error:nesting");
				break;
			default:
				DomUtil.setElementText(response, "error");
				break;
			}
		}
	}

	private class NewFolderProcessor 
	implements Processor {

		@Override
		public String getName() {
			return "new-folder";
		}

		@Override
		public int getPermissions() {
		    return FileProcessor.this.getPermissions() | 0x1000;
		}

		/**
		 * Creates folderName under parent in the resolved base. Unlike the other handlers, an
		 * existing entry is reported as plain "exists" rather than "error:exists".
		 */
		@Override
		public void process(Context context, Element newFolder) 
		throws AccessDeniedException, HostException {
			
			Host host = context.getHost();
			Element response = context.addResponseElement();
			
			StorageBase base = Synchronizer.getStorageBase(host, newFolder);
			String parent = newFolder.getAttribute("parent");
			String folderName = DomUtil.getElementText(newFolder);

			int result = FileOperations.makeDirectory(host, base, parent, folderName);
			switch (result) {
			case FileOperations.STATUS_OK:
				DomUtil.setElementText(response, "ok");
				break;
			case FileOperations.STATUS_ERROR_EXISTS:
				DomUtil.setElementText(response, "exists");
				break;
			default:
				DomUtil.setElementText(response, "error");
				break;
			}
		}
	}

	private class RenameProcessor
	implements Processor {

		@Override
		public String getName() {
			return "rename";
		}

		@Override
		public int getPermissions() {
		    return FileProcessor.this.getPermissions() | 0x1000;
		}

		/**
		 * The path attribute names the entry and the element text is its new name. Results map as
		 * in copy, except that nesting has no text of its own and falls to "error".
		 */
		@Override
		public void process(Context context, Element rename) 
		throws AccessDeniedException, HostException {

			Element response = context.addResponseElement();
			Host host = context.getHost();
			
			String path = rename.getAttribute("path");
			String newName = DomUtil.getElementText(rename);
			StorageBase base = Synchronizer.getStorageBase(host, rename);
	
			int result = FileOperations.rename(host, base, path, newName);
			switch (result) {
			case FileOperations.STATUS_OK:
				DomUtil.setElementText(response, "ok");
				break;
			case FileOperations.STATUS_ERROR_EXISTS:
				DomUtil.setElementText(response, "error:exists");
				break;
			default:
				DomUtil.setElementText(response, "error");
				break;
			}
		}
	}
	
	private class UploadStoreProcessor 
	implements Processor {
		
		@Override
		public String getName() {
			return "upload-store";
		}

		@Override
		public int getPermissions() {
		    return FileProcessor.this.getPermissions() | 0x1000;
		}

		/**
		 * Moves the files of one upload process, named by the upload-id property, into the
		 * directory named by storage-path. A missing process writes "error" before anything moves.
		 * Each upload that has a file is checked, named and moved in turn. Afterwards the whole
		 * array goes to host.scanMedia and the response becomes "ok".
		 */
		@Override
		public void process(Context context, Element uploadStore) 
		throws AccessDeniedException, HostException {
			
			Element response = context.addResponseElement();
			Host host = context.getHost();

			String uploadId = DomUtil.getPropertyElementValue(uploadStore, "upload-id");
			String storagePath = DomUtil.getPropertyElementValue(uploadStore, "storage-path");
	
			// Get upload process
			UploadProcess uploadProcess = 
				UploadProcessManager.get(context.getConnection().getRequest(), uploadId, false);
			if (uploadProcess == null) {
				DomUtil.setElementText(response, "error");
				return;
			}
			
			StorageBase base = Synchronizer.getStorageBase(host, uploadStore);
			
			// Move uploaded files into the storage directory.
			Upload[] uploads = uploadProcess.getUploads();
			// Slots stay null for uploads with no file and for skipped names, and those nulls are
			// part of the array passed to scanMedia.
			File[] uploadedFiles = new File[uploads.length];
			for (int i = 0; i < uploads.length; i++) {
				File tempFile = uploads[i].getFile();
				if (tempFile != null) {
					// The directory is resolved and checked inside the loop, once per upload with
					// a file. A denial on any of them returns "error" and leaves the earlier
					// uploads already moved.
					File storageDirectory = host.getUserPath(base, storagePath);
					// A directory outside the areas the user may access stores nothing, as list
					// refuses to show it.
					if (!Security.canAccess(host, storageDirectory)) {
						DomUtil.setElementText(response, "error");
						return;
					}
					// When the target is missing or not writable, the file is stored beside its
					// temp file instead, and the response is still "ok".
					if (!storageDirectory.exists() || !storageDirectory.canWrite()) {
						storageDirectory = tempFile.getParentFile();
					}
	
					String fileName = getBaseFileName(uploads[i].getFileName());
					// After stripping, an empty name, "." or ".." would name the directory itself
					// or its parent. Such uploads are skipped and their temp file is left in
					// place.
					if (fileName != null && (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName))) {
						continue;
					}
					uploadedFiles[i] = new File(storageDirectory, fileName);
					// The candidate goes through FileUtil.resolveNameConflict, and its return
					// value becomes the destination.
					uploadedFiles[i] = FileUtil.resolveNameConflict(uploadedFiles[i]);
					// File.renameTo can fail, for example across file systems, so the fallback
					// copies the file and then deletes the temp file.
					if (!tempFile.renameTo(uploadedFiles[i])) {
						try {
							FileUtil.copyFile(tempFile, uploadedFiles[i]);
							tempFile.delete();
						} catch (IOException ex) {
							// An IOException ends the whole request as a HostException. Files
							// moved earlier stay, and neither scanMedia nor the "ok" text is
							// reached.
							throw new HostException("Failed to store uploaded file", ex);
						}
					}
				}
			}
			
			host.scanMedia(uploadedFiles);
	
			DomUtil.setElementText(response, "ok");
		}

		/**
		 * Drops any client-side directory part by keeping the text after the later of the last '/'
		 * and the last backslash. Example: "x/y\z.png" gives "z.png". A name with no separator
		 * gives index -1, so the whole name is kept. null stays null.
		 */
		private String getBaseFileName(String fileName) {
			if (fileName == null) {
				return null;
			}
			int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			return fileName.substring(separator + 1);
		}
	}
}
