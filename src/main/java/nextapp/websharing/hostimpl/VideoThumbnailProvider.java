/*
 * Serves video thumbnails as PNG streams and caches them on disk under the storage path of each
 * media index. A static initializer looks up MediaStore.Video.Thumbnails.getThumbnail and
 * MICRO_KIND by reflection. If either is missing, every request gets the default white PNG.
 * Requests for the same ContentId are serialised on a per-key lock, so a thumbnail is generated
 * once before it is read.
 */
package nextapp.websharing.hostimpl;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import nextapp.websharing.util.ImageUtil;

public class VideoThumbnailProvider {

    /**
     * True only when both the reflective method and the MICRO_KIND field were found.
     */
    public static boolean DEVICE_THUMBNAIL_SUPPORT;
    private static Method GET_THUMBNAIL_METHOD;
    private static int MICRO_KIND;

    static {
        // Any lookup failure leaves supported false, and the fields are then set to null and -1.
        boolean supported = false;
        Method getThumbnailMethod = null;
        int microKind = -1;

        try {
            Class<?> videoThumbnails = Class.forName("android.provider.MediaStore$Video$Thumbnails");
            Field microKindField = videoThumbnails.getField("MICRO_KIND");
            microKind = (Integer) microKindField.get(null);
            getThumbnailMethod = videoThumbnails.getMethod("getThumbnail", new Class[] {ContentResolver.class,
                    Long.TYPE, Integer.TYPE, BitmapFactory.Options.class});
            supported = true;

        } catch (ClassNotFoundException e) {
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        } catch (NoSuchMethodException e) {
        }

        if (supported) {
            DEVICE_THUMBNAIL_SUPPORT = true;
            GET_THUMBNAIL_METHOD = getThumbnailMethod;
            MICRO_KIND = microKind;
        } else {
            DEVICE_THUMBNAIL_SUPPORT = false;
            GET_THUMBNAIL_METHOD = null;
            MICRO_KIND = -1;
        }
    }

    private static final String THUMBNAIL_CACHE_PATH = "VideoThumbnail";

    /**
     * Maps each ContentId to its own lock object; guarded by synchronizing on the map.
     */
    private static final Map<ContentId, Object> thumbnailGenerationLockMap = new HashMap<ContentId, Object>();

    public static InputStream getThumbnail(Context context, ContentId contentId) throws IOException {
        InputStream in = null;

        if (DEVICE_THUMBNAIL_SUPPORT) {
            // Holding this key's lock across the existence check, the generation and the open
            // keeps another request for the same video from reading a half-written file.
            synchronized (getThumbnailGenerationLock(contentId)) {
                File thumbFile = getThumbnailFile(contentId);
                if (thumbFile == null) {
                    in = getDefaultThumbnail();
                } else {
                    if (!thumbFile.exists()) {
                        generateThumbnail(context, contentId, thumbFile);
                        thumbFile = getThumbnailFile(contentId);
                    }
                    // A missing or zero-length file, such as one left when no bitmap was produced,
                    // is answered with the default thumbnail.
                    if (thumbFile == null || !thumbFile.exists() || thumbFile.length() == 0) {
                        in = getDefaultThumbnail();
                    } else {
                        in = new FileInputStream(thumbFile);
                    }
                }
            }
        } else {
            in = getDefaultThumbnail();
        }
        return in;
    }

    private static void generateThumbnail(Context context, ContentId contentId, File file) throws IOException {
        try {
            // Static call through reflection with null decode options, asking for the micro-sized
            // thumbnail of this video id.
            Bitmap bitmap = (Bitmap) GET_THUMBNAIL_METHOD.invoke(null,
                    new Object[] {context.getContentResolver(), Long.valueOf(contentId.getId()), Integer.valueOf(MICRO_KIND), null});

            // A null bitmap writes nothing, so the file stays missing and the next request tries
            // again.
            if (bitmap != null) {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                } finally {
                    out.close();
                }
            }
        } catch (IllegalArgumentException e) {
            // Reflection failures, including exceptions thrown inside getThumbnail, are rethrown
            // as IOException with the cause in the message.
            throw new IOException("Internal exception: " + e);
        } catch (IllegalAccessException e) {
            throw new IOException("Internal exception: " + e);
        } catch (InvocationTargetException e) {
            throw new IOException("Internal exception: " + e);
        }
    }

    private static final InputStream getDefaultThumbnail() {
        return ImageUtil.getWhitePng();
    }

    /**
     * "<id>.png" in the VideoThumbnail directory, or null when the storage path cannot be
     * resolved.
     */
    private static File getThumbnailFile(ContentId contentId) {
        File thumbDir = HostImpl.getApplicationStoragePath(contentId.getMediaIndex().storageBase, THUMBNAIL_CACHE_PATH);
        return thumbDir == null ? null : new File(thumbDir, contentId.getId() + ".png");
    }

    /**
     * Returns the lock already stored for this key, or creates one, so all callers with the same
     * ContentId synchronise on one object.
     */
    private static Object getThumbnailGenerationLock(ContentId contentId) {
        synchronized (thumbnailGenerationLockMap) {
            Object lock = thumbnailGenerationLockMap.get(contentId);
            if (lock == null) {
                lock = new Object();
            }
            thumbnailGenerationLockMap.put(contentId, lock);
            return lock;
        }
    }

}
