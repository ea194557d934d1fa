/*
 * Builds an immutable track selection through three factories, each of which fills exactly one of
 * three nullable Integer fields.
 */
package nextapp.websharing.host;

/**
 * Selects the tracks of one album, one artist or one playlist. Only the getter of the query's own
 * kind returns a value; the other two return null.
 */
public class AudioQuery {

    public static AudioQuery forAlbum(int albumId) {
        return new AudioQuery(albumId, null, null);
    }

    public static AudioQuery forArtist(int artistId) {
        return new AudioQuery(null, artistId, null);
    }

    public static AudioQuery forPlaylist(int playlistId) {
        return new AudioQuery(null, null, playlistId);
    }

    /**
     * Boxed Integers let null mark the two kinds the query is not for.
     */
    private Integer album;
    private Integer artist;
    private Integer playlist;

    /**
     * The constructor is private, so only the factories can create a query and exactly one field
     * is ever set.
     */
    private AudioQuery(Integer album, Integer artist, Integer playlist) {
        this.album = album;
        this.artist = artist;
        this.playlist = playlist;
    }

    public Integer getAlbum() {
        return album;
    }

    public Integer getArtist() {
        return artist;
    }

    public Integer getPlaylist() {
        return playlist;
    }
}
