/*
 * Carries an artist's id and name as read-only values; the id is the value AudioQuery.forArtist
 * takes.
 */
package nextapp.websharing.host;

/**
 * An artist of the media library.
 */
public class AudioArtist {
    private int id;
    private String name;

    public AudioArtist(int id, String name, int trackCount) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
