/*
 * Carries a playlist's id and name as read-only values; the id is the value AudioQuery.forPlaylist
 * takes.
 */
package nextapp.websharing.host;

/**
 * A playlist of the media library.
 */
public class AudioPlaylist {
    private int id;
    private String name;

    public AudioPlaylist(int id, String name) {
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
