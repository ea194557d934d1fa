/*
 * Lists, resolves and deletes MediaStore images for a given media index, and finds a thumbnail for
 * each. getImages reads one page of image rows, stores them in imageCache, and fills in thumbnail
 * data for each through loadImage. loadImage uses the cached row or queries one by id, then tries
 * the MediaStore mini thumbnail first. If there is none, it falls back to a JPEG that this class
 * generates under the app storage path. Only getThumbnailFileName allows that JPEG to be written
 * on demand; the other callers just compute its path and expected size.
 */
package nextapp.websharing.hostimpl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nextapp.websharing.MediaUri;
import nextapp.websharing.host.Image;
import nextapp.websharing.host.ImageFolder;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.ImageQuery;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.QueryResult;

/**
 * Suppresses the lint hint about the Integer-keyed map used for imageCache.
 */
@SuppressLint("UseSparseArrays")
public class ImageManagerImpl implements ImageManager {

    /**
     * Subdirectory, under the storage path of the media index, that holds the JPEG thumbnails
     * generated here.
     */
    private static final String CUSTOM_THUMBNAIL_CACHE_PATH = "ImageThumbnail";

    /**
     * Builds the cache file as "<imageId>_<hash>.jpeg". The hash mixes the image path with the
     * file's modification time, so an edited image maps to a new name and the stale JPEG is not
     * found again. With a null location the hash is 0. Returns null when the storage path cannot
     * be resolved.
     */
    private static File getCustomThumbnailFile(MediaIndex mediaIndex, int imageId, String imageLocation) {
        int hashCode = 0;
        if (imageLocation != null) {
            hashCode = imageLocation.hashCode();
            File originalFile = new File(imageLocation);
            if (originalFile.exists()) {
                // XOR folds the modification time into the path hash; a missing file leaves only
                // the path hash.
                hashCode ^= Long.valueOf(originalFile.lastModified()).hashCode();
            }
        }

        File thumbDir = HostImpl.getApplicationStoragePath(mediaIndex.storageBase, CUSTOM_THUMBNAIL_CACHE_PATH);
        return thumbDir == null ? null : new File(thumbDir, imageId + "_" + hashCode + ".jpeg");
    }

    /**
     * Threshold on width/height: wider images are bounded by the 512 width, and all others,
     * squares included, by the 384 height.
     */
    private static final double THUMBNAIL_GENERATION_AR = 1; // aspect ratio
    private static final int THUMBNAIL_GENERATION_HEIGHT = 384;
    private static final int THUMBNAIL_GENERATION_WIDTH = 512;

    private static final String[] IMAGE_BUCKET_PROJECTION = new String[] {MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

    /**
     * Column order is relied on by index: 0 id, 1 bucket, 2 mime, 3 file path, 4 date added.
     */
    private static final String[] IMAGE_DATA_PROJECTION = new String[] {MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};

    /**
     * Static, so it serialises thumbnail lookups across every instance of this class, not just
     * one.
     */
    private static final Object IMAGE_RETRIEVE_LOCK = new Object();

    /**
     * Indices 3, 4 and 5 (width, height, path) are read in loadThumbnailMediaStore.
     */
    private static final String[] THUMBNAIL_DATA_PROJECTION = new String[] {MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.WIDTH,
            MediaStore.Images.Thumbnails.HEIGHT, MediaStore.Images.Thumbnails.DATA};

    private Context context;

    /**
     * Holds only the page from the latest getImages call, keyed by image id. Concurrent, because
     * loadImage reads it under IMAGE_RETRIEVE_LOCK while getImages fills it under its own lock.
     */
    private Map<Integer, ImageImpl> imageCache;

    public ImageManagerImpl(Context context) {
        this.context = context;
        imageCache = new ConcurrentHashMap<Integer, ImageImpl>();
    }

    /**
     * Maps one IMAGE_DATA_PROJECTION row to an image and takes the file path from column 3.
     */
    private ImageImpl createImageFromImageDataProjectionRow(Cursor cursor) {
        ImageImpl image = new ImageImpl(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), "image/jpeg",
                cursor.getLong(4));
        image.setImageLocation(cursor.getString(3));
        return image;
    }

    @Override
    public void delete(MediaIndex mediaIndex, int imageId) {
        // Goes through loadImage, so the path comes from imageCache or a fresh query by id; it is
        // null if no row exists.
        String imageLocation = getImageFileName(mediaIndex, imageId);
        // The thumbnail's name depends on the image file's time, so it is resolved while the file
        // still exists.
        File customThumbFile = getCustomThumbnailFile(mediaIndex, imageId, imageLocation);
        if (imageLocation != null) {
            File imageFile = new File(imageLocation);
            if (imageFile.exists() && imageFile.canWrite()) {
                imageFile.delete();
            }
        }
        // A failure to remove the media record is only logged, so the file delete and thumbnail
        // cleanup still go ahead.
        try {
            // deregister from media database
            Uri baseUri = MediaUri.getImagesMediaUri(mediaIndex);
            Uri contentDelUri = Uri.withAppendedPath(baseUri, String.valueOf(imageId));
            int recordsDeleted = context.getContentResolver().delete(contentDelUri, null, null);
            Log.d("WebSharing", "Deleted " + recordsDeleted + " image(s) from media database.");
        } catch (UnsupportedOperationException e) {
            Log.d("WebSharing", "Media database image delete failed: " + e);
        } catch (RuntimeException e) {
            Log.d("WebSharing", "Media database image delete failed: " + e);
        }

        if (customThumbFile != null && customThumbFile.exists() && customThumbFile.canWrite()) {
            customThumbFile.delete();
        }
    }

    @Override
    public void delete(File[] imageFiles) {
    }

    /**
     * Works out the downscale factor and thumbnail size from the decoded bounds alone, and always
     * records the cache path on the image. It decodes and writes the JPEG only when doGen is true.
     * A decode failure is logged, not thrown.
     */
    private void generateCustomThumbnail(MediaIndex mediaIndex, ImageImpl image, boolean doGen) {
        try {
            // Take a first pass just to discover the aspect of the image.
            BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
            boundsOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getImageLocation(), boundsOpts);

            // Try to get a smaller image
            int imageWidth = boundsOpts.outWidth;
            int imageHeight = boundsOpts.outHeight;
            // A zero height, as left when the bounds decode fails, is treated as square.
            double aspectRatio = imageHeight == 0 ? 1 : ((double) imageWidth / imageHeight);
            int maxSide;
            int imageSide;
            int factor = 1;
            if (aspectRatio > THUMBNAIL_GENERATION_AR) {
                maxSide = THUMBNAIL_GENERATION_WIDTH;
                imageSide = imageWidth;
            } else {
                maxSide = THUMBNAIL_GENERATION_HEIGHT;
                imageSide = imageHeight;
            }

            // Doubles the factor until the bounded side fits. For 4000x3000: aspect 1.33 gives a
            // 512 bound, and 4000/8 = 500 fits, so the factor is 8 and the thumbnail 500x375. For
            // 3000x4000: the bound is 384 and the factor is 16, giving 187x250.
            while (imageSide / factor > maxSide) {
                factor *= 2;
            }

            image.setThumbnailWidth(imageWidth / factor);
            image.setThumbnailHeight(imageHeight / factor);

            File thumbnailFile = getCustomThumbnailFile(mediaIndex, image.getId(), image.getImageLocation());

            // Set even when doGen is false, so the location may name a file that does not exist
            // yet.
            image.setThumbnailImageLocation(thumbnailFile.getPath());

            if (doGen) {

                BitmapFactory.Options sampleOpts = new BitmapFactory.Options();
                sampleOpts.inSampleSize = factor;
                // Power-of-two inSampleSize lets the decoder downscale while reading, so the full
                // image is never held in memory.
                Bitmap bitmap = BitmapFactory.decodeFile(image.getImageLocation(), sampleOpts);
                if (bitmap == null) {
                    throw new IOException("Cannot decode " + image.getImageLocation());
                }

                // Save the cached bitmap
                FileOutputStream out = new FileOutputStream(thumbnailFile);
                try {
                    // JPEG quality 70; the stream is closed in finally even if compress throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                } finally {
                    out.close();
                }
            }

            Log.d("WebSharing", "----genthumb, bitmap=" + image.getId());
        } catch (IOException e) {
            Log.e("WebSharing", "Thumbnail generation failed.", e);
        }
    }

    @Override
    public String getImageFileName(MediaIndex mediaIndex, int imageId) {
        ImageImpl image = loadImage(mediaIndex, imageId, false);
        return image == null ? null : image.getImageLocation();
    }

    @Override
    public String getImageFolderName(MediaIndex mediaIndex, int folderId) {
        // Takes the first image in the bucket and returns its parent directory, or null if the
        // bucket has no images.
        Cursor cursor = context.getContentResolver().query(MediaUri.getImagesMediaUri(mediaIndex), IMAGE_DATA_PROJECTION,
                MediaStore.Images.ImageColumns.BUCKET_ID + "=?", new String[] {Integer.toString(folderId)}, null);

        String ret = null;

        try {

            if (cursor != null && cursor.moveToFirst()) {
                String imageLocation = cursor.getString(3);
                File file = new File(imageLocation);
                ret = file.getParent();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    @Override
    public QueryResult<ImageFolder> getImageFolders(MediaIndex mediaIndex, int startIndex, int endIndex) {

        List<ImageFolder> imageFolders = new ArrayList<ImageFolder>();

        // Queries the bucket URI, sorted by display name, and reads columns 0 and 1 of
        // IMAGE_BUCKET_PROJECTION.
        Cursor cursor = context.getContentResolver().query(MediaUri.getImagesBucketsUri(mediaIndex),
                IMAGE_BUCKET_PROJECTION, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

        try {
            // A start beyond the last row yields an empty result whose total is 0, not the real
            // count.
            if (cursor == null || !cursor.moveToPosition(startIndex)) {
                return new QueryResult<ImageFolder>(0, new ImageFolder[0], 0, 0);
            }

            int results = cursor.getCount();

            // endIndex is exclusive and the loop stops early at the cursor's end. With 10 folders,
            // start 8 and end 20, two folders come back with total 10.
            for (int i = startIndex; i < endIndex; ++i) {
                ImageFolder imageFolder = new ImageFolder(cursor.getInt(0), cursor.getString(1));
                imageFolders.add(imageFolder);
                if (!cursor.moveToNext()) {
                    break;
                }
            }

            return new QueryResult<ImageFolder>(results, imageFolders.toArray(new ImageFolder[imageFolders.size()]),
                    startIndex, endIndex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public QueryResult<Image> getImages(MediaIndex mediaIndex, int startIndex, int endIndex, ImageQuery query) {
        // Clears imageCache so that it holds only this page. The cache lock is held for the whole
        // query, which makes concurrent getImages calls run one after another.
        synchronized (imageCache) {
            imageCache.clear();
            List<Image> images = new ArrayList<Image>();

            Cursor cursor = null;

            try {
                String filter = null;
                String[] filterArgs = null;
                switch (query.getMode()) {
                    case 2: // all images
                        filter = null;
                        filterArgs = null;
                        break;
                    case 1: // single folder
                        filter = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
                        filterArgs = new String[] {Integer.toString(query.getFolderId().intValue())};
                        break;
                    case 0: // camera images
                        filter = MediaStore.Images.ImageColumns.DATA + " LIKE ?";
                        File pathFile = new File(mediaIndex.storageBase.path, "DCIM");
                        // Matches every path that starts with "<storage>/DCIM/", including
                        // subdirectories.
                        filterArgs = new String[] {pathFile.getAbsolutePath() + '/' + "%"};
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid query.");
                }

                cursor = context.getContentResolver().query(MediaUri.getImagesMediaUri(mediaIndex), IMAGE_DATA_PROJECTION,
                        filter, filterArgs, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                // A start past the end gives an empty page with total 0.
                if (cursor == null || !cursor.moveToPosition(startIndex)) {
                    return new QueryResult<Image>(0, new Image[0], 0, 0);
                }

                int results = cursor.getCount();

                for (int i = startIndex; i < endIndex; i++) {
                    ImageImpl image = createImageFromImageDataProjectionRow(cursor);
                    images.add(image);
                    imageCache.put(image.getId(), image);
                    // The image was just cached, so this skips the row query and only fills in
                    // thumbnail size and path. It passes false, so no JPEG is generated while
                    // listing.
                    loadImage(mediaIndex, image.getId(), false);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }

                return new QueryResult<Image>(results, images.toArray(new Image[images.size()]), startIndex, endIndex);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public String getThumbnailFileName(MediaIndex mediaIndex, int imageId) {
        // The only caller that passes true, so requesting a thumbnail file may write the custom
        // JPEG.
        ImageImpl image = loadImage(mediaIndex, imageId, true);
        return image == null ? null : image.getThumbnailImageLocation();
    }

    /**
     * Returns null only when the image is neither cached nor found by id. Images fetched by query
     * are not added to imageCache.
     */
    private ImageImpl loadImage(MediaIndex mediaIndex, int imageId, boolean allowOnDemandGen) {
        synchronized (IMAGE_RETRIEVE_LOCK) {
            boolean gotThumbnail = false;

            ImageImpl image = imageCache.get(imageId);
            if (image == null) {
                Cursor imageCursor = null;
                try {
                    imageCursor = context.getContentResolver().query(MediaUri.getImagesMediaUri(mediaIndex),
                            IMAGE_DATA_PROJECTION,
                            MediaStore.Images.ImageColumns._ID + "=?", new String[] {Integer.toString(imageId)}, null);

                    if (imageCursor == null || !imageCursor.moveToFirst()) {
                        return null;
                    }

                    image = createImageFromImageDataProjectionRow(imageCursor);
                } finally {
                    if (imageCursor != null) {
                        imageCursor.close();
                    }
                }

            }

            // A MediaStore thumbnail takes precedence, and the custom cache is consulted only
            // without one.
            gotThumbnail = loadThumbnailMediaStore(image);

            if (!gotThumbnail) {
                loadThumbnailCustom(mediaIndex, image, allowOnDemandGen);
            }
            return image;
        }
    }

    /**
     * When the cached JPEG exists, its real size is read from its bounds. Otherwise
     * generateCustomThumbnail computes the expected size and writes the file only if
     * allowOnDemandGen is true. The nested synchronized on the same lock is re-entrant.
     */
    private void loadThumbnailCustom(MediaIndex mediaIndex, ImageImpl image, boolean allowOnDemandGen) {
        synchronized (IMAGE_RETRIEVE_LOCK) {

            File thumbnailFile = getCustomThumbnailFile(mediaIndex, image.getId(), image.getImageLocation());
            if (thumbnailFile != null) {
                image.setThumbnailImageLocation(thumbnailFile.getPath());
                if (thumbnailFile.exists()) {
                    BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
                    boundsOpts.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(thumbnailFile.getPath(), boundsOpts);
                    image.setThumbnailWidth(boundsOpts.outWidth);
                    image.setThumbnailHeight(boundsOpts.outHeight);
                    image.setThumbnailImageLocation(thumbnailFile.getPath());
                } else {
                    generateCustomThumbnail(mediaIndex, image, allowOnDemandGen);
                }
            }
        }
    }

    private boolean loadThumbnailMediaStore(ImageImpl image) {
        boolean gotThumbnail = false;
        Cursor thumbCursor = null;
        try {

            // Asks MediaStore for the MINI_KIND thumbnail of this image id; true only when a row
            // is found.
            thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), image.getId(),
                    MediaStore.Images.Thumbnails.MINI_KIND, THUMBNAIL_DATA_PROJECTION);

            if (thumbCursor != null && thumbCursor.moveToFirst()) {
                gotThumbnail = true;
                image.setThumbnailWidth(thumbCursor.getInt(3));
                image.setThumbnailHeight(thumbCursor.getInt(4));
                image.setThumbnailImageLocation(thumbCursor.getString(5));
            }
        } finally {
            if (thumbCursor != null) {
                thumbCursor.close();
            }
        }
        return gotThumbnail;
    }
}
