/*
 * Carries an album's id, name, artist and art flag as read-only values fixed at construction.
 */
package nextapp.websharing.host;

/**
 * An album of the media library. hasArt tells whether the library holds album art for it.
 */
public class AudioAlbum {
    private int id;
    private String name;
    private String artist;
    private boolean art;

    public AudioAlbum(int id, String name, String artist, int songCount, boolean art) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.art = art;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * This is only a flag; the art itself is fetched separately, by id, through
     * AudioManager.getAlbumArt in AudioArtServlet.
     */
    public boolean hasArt() {
        return art;
    }
}
