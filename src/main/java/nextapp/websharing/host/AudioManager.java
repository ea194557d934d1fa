package nextapp.websharing.host;

import java.io.InputStream;

/**
 * Each call is scoped to one MediaIndex; list queries return QueryResult batches bounded by part
 * and limit.
 */
public interface AudioManager {
	public AudioAlbum getAlbum(MediaIndex index, int id);
	public InputStream getAlbumArt(MediaIndex index, int id);
	public QueryResult<AudioAlbum> getAlbums(MediaIndex index, int part, int limit);
	public QueryResult<AudioArtist> getArtists(MediaIndex index, int part, int limit);
	public QueryResult<AudioPlaylist> getPlaylists(MediaIndex index, int part, int limit);
	public String getTrackFileName(MediaIndex index, int id);
	public InputStream getTrackStream(MediaIndex index, int id);
	public QueryResult<AudioTrack> getTracks(MediaIndex index, int part, int limit, AudioQuery audioQuery);
}
