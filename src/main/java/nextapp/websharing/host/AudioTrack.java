/*
 * Carries one track's id, name, artist, album, duration and content type as read-only values fixed
 * at construction.
 */
package nextapp.websharing.host;

/**
 * A track of the media library. The duration is in seconds.
 */
public class AudioTrack {
    private int id;
    private String name;
    private String artist;
    private String album;
    /**
     * Whole seconds, so a track of 4 minutes 5 seconds holds 245.
     */
    private int duration;
    private String contentType;

    /**
     * No argument is checked, so null strings and any duration are stored as given.
     */
    public AudioTrack(int id, String name, String artist, String album, int duration, String contentType) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.contentType = contentType;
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

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }
}
