package nextapp.websharing.host;

/**
 * An artist of the media library.
 */
public class AudioArtist {
    private int id;
    private String name;
    private int trackCount;

    public AudioArtist(int id, String name, int trackCount) {
        this.id = id;
        this.name = name;
        this.trackCount = trackCount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
