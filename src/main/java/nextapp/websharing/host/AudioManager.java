package nextapp.websharing.host;

import java.io.InputStream;

/**
 * Each call is scoped to one MediaIndex; list queries return QueryResult batches bounded by
 * startIndex and endIndex.
 */
public interface AudioManager {
	public AudioAlbum getAlbum(MediaIndex index, int id);
	public InputStream getAlbumArt(MediaIndex index, int id);
	public QueryResult<AudioAlbum> getAlbums(MediaIndex index, int startIndex, int endIndex);
	public QueryResult<AudioArtist> getArtists(MediaIndex index, int startIndex, int endIndex);
	public QueryResult<AudioPlaylist> getPlaylists(MediaIndex index, int startIndex, int endIndex);
	public String getTrackFileName(MediaIndex index, int id);
	public InputStream getTrackStream(MediaIndex index, int id);
	public QueryResult<AudioTrack> getTracks(MediaIndex index, int startIndex, int endIndex, AudioQuery audioQuery);
}
