/*
 * Streams a zip archive straight into an HTTP response. The constructor sets download headers and
 * opens the archive on the response stream, writeFile and writeFiles add files and folder trees,
 * and close finishes the archive; sendFiles runs that sequence for a flat list. writtenPaths keeps
 * entry names unique.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.util.FileUtil;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipProvider {

    private static final String EMPTY_TEXT = "The folders you selected were empty.";

	private boolean filesWritten = false;
    
    private Host host;
	private boolean verifyAccess;
    
    private Set<String> writtenPaths;
    
    private ZipArchiveOutputStream out;

    public static void sendFiles(HttpServletResponse response, Host host, String downloadName, File[] files, boolean verifyAccess) 
    		throws IOException {
		ZipProvider zp = new ZipProvider(host, response, downloadName, verifyAccess);
		zp.writeFiles(files);
		zp.close();
    }
    
    public ZipProvider(Host host, HttpServletResponse response, String downloadName, boolean verifyAccess) throws IOException {
    	this.host = host;
		this.verifyAccess = verifyAccess;
    	
    	writtenPaths = new HashSet<String>();
    	
		response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
		response.setContentType("application/zip");

		out = new ZipArchiveOutputStream(response.getOutputStream());

		// Level 0 turns off compression, so file bytes go into the archive without being shrunk.
		out.setLevel(0);
    }
    
    public void close() throws IOException {
		// An archive with no file entries gets a short text note instead, so the download is not
		// empty.
		if (!filesWritten) {
			writeEmptyNote();
		}
		out.close();
    }

    private void writeEmptyNote() throws IOException {
    	ZipArchiveEntry zipEntry = new ZipArchiveEntry("no-files-written.txt");
		out.putArchiveEntry(zipEntry);
		out.write(EMPTY_TEXT.getBytes("UTF-8"));
		out.closeArchiveEntry();
    }
    
	public void writeFile(String parentPath, File file) throws IOException {
		// Files failing the host check, when it is enabled, or missing on disk are skipped without
		// error.
		if (verifyAccess && !host.verifyAccess(file)) {
			return;
		}

		if (!file.exists())
			return;
		
		String path;
		if (parentPath == null || parentPath.trim().length() == 0) {
			path = file.getName();
		} else {
			path = parentPath + (parentPath.endsWith("/") ? "" : "/") + file.getName();
		}
		if (file.isDirectory()) {
			path = path + "/";
		}
		
		// Entry names are reduced to plain ASCII.
		path = FileUtil.toAsciiPath(path);
		
		// Names are compared after ASCII reduction, so names differing only in non-ASCII
		// characters also collide; a second "a.jpg" at one level is renamed via
		// createFileNameVariant until unused.
		while (writtenPaths.contains(path)) {
			path = FileUtil.createFileNameVariant(new File(path)).getPath();
		}
		writtenPaths.add(path);
		
		// Folders add no entry of their own; their path is only reserved and becomes the parent of
		// each child's entry.
		if (file.isDirectory()) {
			File[] directoryContents = file.listFiles();
			// A folder that cannot be listed adds nothing.
			for (int i = 0; directoryContents != null && i < directoryContents.length; i++) {
				writeFile(path, directoryContents[i]);
			}
			return;
		}

		// Only real files set this flag, so a selection of empty folders still ends with the note.
		filesWritten = true;
		byte[] buffer = new byte[4096];
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(path);
		out.putArchiveEntry(zipEntry);
		InputStream in = new FileInputStream(file);
		try {
			while (true) {
				int n;

				n = in.read(buffer);
				if (-1 == n)
					break;
				out.write(buffer, 0, n);
			}
			out.closeArchiveEntry();
		} finally {
			in.close();
		}
	}

	public void writeFiles(File[] files) throws IOException {
		for (int i = 0; i < files.length; i++) {
			writeFile("", files[i]);
		}
	}
}
