/*
 * Builds an immutable video selection through two factories; because the constructor is private,
 * mode is only ever 2 or 0.
 */
package nextapp.websharing.host;

/**
 * Selects videos: mode 2 is all videos, 0 is the camera roll (files under DCIM).
 */
public class VideoQuery {

    public static VideoQuery forAll() {
        return new VideoQuery(2);
    }

    public static VideoQuery forCameraRoll() {
        return new VideoQuery(0);
    }

    private int mode;

    private VideoQuery(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
