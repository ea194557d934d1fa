/*
 * Handles "audio" requests by passing the request element to a ProcessorFactory that holds two
 * nested handlers, named "list" and "upload-store". The list handler pages through the albums,
 * artists, playlists or tracks of a media index and writes them as XML lists. The upload handler
 * moves the files of a finished upload into a new directory under the host's music storage and
 * then asks the host to scan them. Both handlers are inner classes that read this instance's
 * permission mask, so the upload handler requires the list permission plus one extra bit. Each
 * handler appends one response element to the context and fills it from the request's DOM.
 */
package nextapp.websharing.service.processor;

import java.io.File;
import java.io.IOException;

import nextapp.echo.filetransfer.model.Upload;
import nextapp.echo.filetransfer.model.UploadProcess;
import nextapp.echo.filetransfer.receiver.UploadProcessManager;
import nextapp.websharing.host.AudioAlbum;
import nextapp.websharing.host.AudioArtist;
import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.AudioPlaylist;
import nextapp.websharing.host.AudioQuery;
import nextapp.websharing.host.AudioTrack;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.QueryResult;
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

public class AudioProcessor implements Processor {
    
    /**
     * Built once in the constructor and reused by process for every request; nothing else changes
     * it afterwards.
     */
    private ProcessorFactory processorFactory;
    
    /**
     * Creates a new <code>AudioProcessor</code> instance.
     */
    public AudioProcessor() {
        super();
        processorFactory = new ProcessorFactory();
        // Both handlers are inner classes, so they can call AudioProcessor.this.getPermissions()
        // and share its mask.
        processorFactory.register(new ListProcessor());
        processorFactory.register(new UploadStoreProcessor());
    }

    /**
     * @see nextapp.websharing.service.Processor#getName()
     */
    public String getName() {
        return "audio";
    }

    /**
     * @see nextapp.websharing.service.Processor#process(nextapp.websharing.service.Context, 
     *         org.w3c.dom.Element)
     */
    public void process(Context context, Element dir) 
    throws AccessDeniedException, HostException {
        // The whole element goes to the factory; this class writes no response of its own.
        processorFactory.processContent(context, dir);
    }
    
    /**
     * @see nextapp.websharing.service.Processor#getPermissions()
     */
    public int getPermissions() {
        // Base mask shared by both nested handlers: ListProcessor returns it unchanged and
        // UploadStoreProcessor adds 0x2000, so changing it changes both.
        return 513;
    }

    /**
     * Answers a paged listing; the "type" attribute selects one of four builders, which all follow
     * the same pattern of range, media index, query and item elements.
     */
    private class ListProcessor implements Processor {

        /**
         * @see nextapp.websharing.service.Processor#getName()
         */
        public String getName() {
            return "list";
        }
        
        /**
         * @see nextapp.websharing.service.Processor#getPermissions()
         */
        public int getPermissions() {
            return AudioProcessor.this.getPermissions();
        }

        /**
         * @see nextapp.websharing.service.Processor#process(nextapp.websharing.service.Context, org.w3c.dom.Element)
         */
        public void process(Context context, Element list) 
        throws AccessDeniedException, HostException {
            String type = list.getAttribute("type");
            if ("tracks".equals(type)) {
                processTracks(context, list);
            } else if ("artists".equals(type)) {
                processArtists(context, list);
            } else if ("albums".equals(type)) {
                processAlbums(context, list);
            } else if ("playlists".equals(type)) {
                processPlaylists(context, list);
            } else {
                // Any other value, a missing attribute included, fails with a HostException
                // instead of producing an empty list.
                throw new HostException("Illegal list type: " + type, null);
            }
        }
        
        /**
         * start-index and end-index must be present and numeric: Integer.parseInt otherwise throws
         * an unchecked NumberFormatException, which process does not declare. The response echoes
         * the range and count reported by the QueryResult, not the requested ones, so the client
         * sees the range that was actually returned.
         */
        private void processAlbums(Context context, Element list) {
            Host host = context.getHost();
            AudioManager audioManager = host.getAudioManager();
            int startIndex = Integer.parseInt(list.getAttribute("start-index"));
            int endIndex = Integer.parseInt(list.getAttribute("end-index"));
            MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, list);
            
            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element albumList = document.createElement("album-list");
            
            QueryResult<AudioAlbum> qr  = audioManager.getAlbums(mediaIndex, startIndex, endIndex);
            albumList.setAttribute("count", Integer.toString(qr.getCount()));
            albumList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
            albumList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
    
            AudioAlbum[] albums = qr.getValues();
            for (AudioAlbum album: albums) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "id", Integer.toString(album.getId()));
                DomUtil.setPropertyElementValue(item, "name", album.getName());
                DomUtil.setPropertyElementValue(item, "artist", album.getArtist());
                // The "art" property carries "1" only when the album has art; otherwise null is
                // passed in its place.
                DomUtil.setPropertyElementValue(item, "art", album.hasArt() ? "1" : null);
                albumList.appendChild(item);
            }
    
            response.appendChild(albumList);
        }

        /**
         * Same paging pattern as processAlbums, but each item carries only id and name.
         */
        private void processArtists(Context context, Element list) {
            Host host = context.getHost();
            AudioManager audioManager = host.getAudioManager();
            int startIndex = Integer.parseInt(list.getAttribute("start-index"));
            int endIndex = Integer.parseInt(list.getAttribute("end-index"));
            MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, list);
            
            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element artistList = document.createElement("artist-list");
            
            QueryResult<AudioArtist> qr  = audioManager.getArtists(mediaIndex, startIndex, endIndex);
            artistList.setAttribute("count", Integer.toString(qr.getCount()));
            artistList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
            artistList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
    
            AudioArtist[] artists = qr.getValues();
            for (AudioArtist artist: artists) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "id", Integer.toString(artist.getId()));
                DomUtil.setPropertyElementValue(item, "name", artist.getName());
                artistList.appendChild(item);
            }
    
            response.appendChild(artistList);
        }

        /**
         * Same paging pattern as processArtists, producing a "playlist-list" element.
         */
        private void processPlaylists(Context context, Element list) {
            Host host = context.getHost();
            AudioManager audioManager = host.getAudioManager();
            int startIndex = Integer.parseInt(list.getAttribute("start-index"));
            int endIndex = Integer.parseInt(list.getAttribute("end-index"));
            MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, list);
            
            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element playlistList = document.createElement("playlist-list");
            
            QueryResult<AudioPlaylist> qr  = audioManager.getPlaylists(mediaIndex, startIndex, endIndex);
            playlistList.setAttribute("count", Integer.toString(qr.getCount()));
            playlistList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
            playlistList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
    
            AudioPlaylist[] playlists = qr.getValues();
            for (AudioPlaylist playlist: playlists) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "id", Integer.toString(playlist.getId()));
                DomUtil.setPropertyElementValue(item, "name", playlist.getName());
                playlistList.appendChild(item);
            }
    
            response.appendChild(playlistList);
        }

        /**
         * Lists tracks, optionally narrowed by one album, artist or playlist id taken from
         * property elements of the request.
         */
        private void processTracks(Context context, Element list) {
            Host host = context.getHost();
            AudioManager audioManager = host.getAudioManager();
            int startIndex = Integer.parseInt(list.getAttribute("start-index"));
            int endIndex = Integer.parseInt(list.getAttribute("end-index"));
            MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, list);
            
            // If none of the three filter properties is present, the query stays null and
            // getTracks is called with null.
            AudioQuery query = null;
            // Album takes precedence over artist, and artist over playlist. For example, a request
            // carrying artist 4 and playlist 9 is filtered by artist 4 only; a non-numeric id
            // throws NumberFormatException.
            String albumId = DomUtil.getPropertyElementValue(list, "album");
            if (albumId != null) {
                query = AudioQuery.forAlbum(Integer.parseInt(albumId));
            } else {
                String artistId = DomUtil.getPropertyElementValue(list, "artist");
                if (artistId != null) {
                    query = AudioQuery.forArtist(Integer.parseInt(artistId));
                } else {
                    String playlistId = DomUtil.getPropertyElementValue(list, "playlist");
                    if (playlistId != null) {
                        query = AudioQuery.forPlaylist(Integer.parseInt(playlistId));
                    }
                }
            }
            
            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element trackList = document.createElement("track-list");
            
            QueryResult<AudioTrack> qr  = audioManager.getTracks(mediaIndex, startIndex, endIndex, query);
            trackList.setAttribute("count", Integer.toString(qr.getCount()));
            trackList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
            trackList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
    
            AudioTrack[] tracks = qr.getValues();
            for (AudioTrack track: tracks) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "id", Integer.toString(track.getId()));
                DomUtil.setPropertyElementValue(item, "artist", track.getArtist());
                DomUtil.setPropertyElementValue(item, "album", track.getAlbum());
                DomUtil.setPropertyElementValue(item, "name", track.getName());
                DomUtil.setPropertyElementValue(item, "duration", Integer.toString(track.getDuration()));
                String type = track.getContentType();
                if (type != null) {
                    // Only the "audio/" prefix is removed, so "audio/mpeg" becomes "mpeg" while
                    // "application/ogg" is sent unchanged; tracks with no content type get no
                    // "type" property.
                    if (type.startsWith("audio/"))
                        type = type.substring(6);
                    DomUtil.setPropertyElementValue(item, "type", type);
                }
                trackList.appendChild(item);
            }
    
            response.appendChild(trackList);
        }
    }

    /**
     * Stores the files of a completed upload, named by the "upload-id" property, and answers with
     * "ok" or "error" as the response text.
     */
    private class UploadStoreProcessor implements Processor {

        /**
         * @see nextapp.websharing.service.Processor#getName()
         */
        public String getName() {
            return "upload-store";
        }
        
        /**
         * @see nextapp.websharing.service.Processor#process(nextapp.websharing.service.Context, org.w3c.dom.Element)
         */
        public void process(Context context, Element uploadStore) 
        throws AccessDeniedException, HostException {
            Element response = context.addResponseElement();
            Host host = context.getHost();
    
            String uploadId = DomUtil.getPropertyElementValue(uploadStore, "upload-id");
            UploadProcess uploadProcess = UploadProcessManager.get(context.getConnection().getRequest(), uploadId, false);
            
            // An unknown upload id produces "error" without touching storage.
            if (uploadProcess == null) {
                DomUtil.setElementText(response, "error");
            } else {
                StorageBase base = Synchronizer.getStorageBase(host, uploadStore);
                Upload[] uploads = uploadProcess.getUploads();
                File[] uploadedFiles = new File[uploads.length];
                // Uploads always go below the "Music/" path of the selected storage base, as
                // resolved by the host.
                String storagePath = "Music/";
                File baseStorageDirectory = host.getSystemStoragePath(base, storagePath);
                
                // The timestamp is written in base 36, so 1000 ms would give "WSUpload_rs". Two
                // uploads in the same millisecond share one directory, and a name conflict inside
                // it goes through FileUtil.resolveNameConflict.
                File storageDirectory =
                    new File(baseStorageDirectory, "WSUpload_" + Long.toString(System.currentTimeMillis(), 36));
                if (!storageDirectory.exists())
                    storageDirectory.mkdirs();
                
                // mkdirs() can fail, so existence is checked again. If the directory still does
                // not exist, nothing is stored and the answer is "error".
                if (storageDirectory.exists()) {
    
                    for (int i = 0; i < uploads.length; ++i) {
                        File tempFile = uploads[i].getFile();
                        // If the directory has vanished or is not writable, this file and every
                        // later one go into the temporary file's own parent directory instead.
                        if (!storageDirectory.exists() || !storageDirectory.canWrite()) {
                            storageDirectory = tempFile.getParentFile();
                        }
                        // Any client-side path is dropped. An empty, "." or ".." name throws and
                        // stops the loop: files already moved stay where they are, and scanMedia
                        // is not called.
                        String fileName = getBaseName(uploads[i].getFileName());
                        if (fileName == null || fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
                            throw new HostException("Illegal file name: " + fileName, null);
                        }
                        File targetFile = new File(storageDirectory, fileName);
                        // The target is replaced by whatever FileUtil.resolveNameConflict returns
                        // before the move.
                        targetFile = FileUtil.resolveNameConflict(targetFile);
                        // renameTo fails across file systems, among other cases; the fallback
                        // copies the file and then deletes the temporary file, and a copy failure
                        // becomes a HostException.
                        boolean moved = tempFile.renameTo(targetFile);
                        if (!moved) {
                            try {
                                FileUtil.copyFile(tempFile, targetFile);
                                tempFile.delete();
                            } catch (IOException ex) {
                                throw new HostException("Failed to store uploaded file", ex);
                            }
                        }
                        uploadedFiles[i] = targetFile;
                    }
                } else {
                    DomUtil.setElementText(response, "error");
                    return;
                }
                // Only reached after every upload has been stored; all stored files are handed to
                // the host's media scan in one call.
                host.scanMedia(uploadedFiles);
                DomUtil.setElementText(response, "ok");
            }
        }

        /**
         * Keeps the text after the last '/' or '\' so that names from any client OS work.
         * "C:\docs\a.mp3" gives "a.mp3", "x/y\z.mp3" gives "z.mp3", and "dir/" gives an empty
         * name, which process rejects.
         */
        private String getBaseName(String fileName) {
            if (fileName == null) {
                return null;
            }
            int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
            return index == -1 ? fileName : fileName.substring(index + 1);
        }

        /**
         * @see nextapp.websharing.service.Processor#getPermissions()
         */
        public int getPermissions() {
            // Upload needs the audio mask plus bit 0x2000, so a caller allowed only to list cannot
            // store files.
            return AudioProcessor.this.getPermissions() | 0x2000;
        }
    }
}
