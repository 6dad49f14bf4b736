/*
 * Keeps each sketch in an app-private directory, <filesDir>/sketches/<sketchId>, which holds
 * sketch.xml, settings.xml, thumbnail.jpg, preview.webp and a layers subdirectory with one PNG per
 * layer, named after the layer id. The path helpers build these locations, and every save, load,
 * delete and zip method derives its files from them, so the layout is defined in one place.
 * Exports go through ImageUtils to a shared "Sketch" directory or the media store, and whole
 * sketch directories are zipped to and from streams. Most failures are logged and reported as
 * null, false or zero rather than thrown.
 */
package com.bralelio.appimage.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.ImageUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for saving, loading and deleting sketch data.
 */
public class SketchFileUtils {

    private SketchFileUtils() {
    }

    /**
     * Shared directory name for exported images and public thumbnail copies.
     */
    private static final String PUBLIC_DIR = "Sketch";
    private static final String SKETCH_DIR = "sketches";
    private static final String LAYERS_DIR = "layers";
    /**
     * Exported names take the form sketch-<id><ext> and thumbnails sketch-thumbnail-<id><ext>; for
     * example sketch 7 becomes "sketch-7" plus the extension for the format.
     */
    private static final String PREFIX_FILE_NAME = "sketch-";
    private static final String PREFIX_THUMBNAIL_FILE_NAME = PREFIX_FILE_NAME + "thumbnail-";

    /**
     * Fixed file names inside a sketch's directory; the preview is left out when the directory is
     * zipped.
     */
    private static final String XML_FILE_NAME = "sketch.xml";
    private static final String SETTINGS_XML_FILE_NAME = "settings.xml";
    private static final String THUMBNAIL_FILENAME = "thumbnail.jpg";
    private static final String PREVIEW_FILENAME = "preview.webp";

    /**
     * Writes the bitmap as a PNG, named after the layer id, into filesDir and creates the
     * directory if needed. Returns the bare file name, not the full path. Returns null when either
     * argument is null or the file cannot be opened or written.
     */
    public static String saveLayerImage(Bitmap layerImage, String filesDir, long layerId) {
        String imageName = null;
        if (layerImage != null && filesDir != null) {
            imageName = getLayerImageFileName(layerId);

            FileOutputStream outputStream = null;
            File outputFile = null;
            try {
                File outputDir = new File(filesDir);
                outputFile = new File(outputDir, imageName);
                // mkdirs returns false when the directory already exists, so isDirectory separates
                // an existing directory from a real failure to create it.
                if (!outputDir.mkdirs() && !outputDir.isDirectory()) {
                    // Failed to create directory.
                    Log.e("Sketch", "Failed to create directories for " + outputFile.getPath());
                    return null;
                }
                outputStream = new FileOutputStream(outputFile);
                // PNG is lossless, so the quality value 100 does not change the output.
                if (!layerImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    Log.e("Sketch", "Failed to write layer image " + outputFile.getPath());
                    imageName = null;
                }
            } catch (FileNotFoundException e) {
                Log.e("Sketch", "Failed to open file for saving.", e);
                imageName = null;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e("Sketch", "Failed to close output stream.", e);
                        imageName = null;
                    }
                    // A partly written file is removed, or the next save would reuse it as saved.
                    if (imageName == null && !outputFile.delete()) {
                        Log.e("Sketch", "Failed to delete partial layer image " + outputFile.getPath());
                    }
                }
            }
        }

        return imageName;
    }

    /**
     * Resolves the file with the same id-to-name rule that saveLayerImage uses. A missing file is
     * a no-op, and a failed delete is only logged; only a null directory throws.
     */
    public static void deleteLayerImage(String filesDir, long layerId) {
        if (filesDir == null) {
            throw new IllegalArgumentException("dirName cannot be null");
        }

        File deleteFile = new File(filesDir, getLayerImageFileName(layerId));
        if (deleteFile.exists() && !deleteFile.delete()) {
            Log.e("Sketch", "Failed to delete file. " + deleteFile.getPath());
        }
    }

    /**
     * Joins directory and name into a path and decodes it, returning null if either argument is
     * null, the file cannot be opened, or decodeStream cannot decode the data. With mutable set,
     * callers get a bitmap they can draw on.
     */
    public static Bitmap loadLayerImage(String dirName, String fileName, boolean mutable) {
        Bitmap image = null;

        if (dirName != null && fileName != null) {
            String filePath = dirName + File.separator + fileName;
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(filePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = mutable;
                image = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (FileNotFoundException e) {
                Log.e("Sketch", "Failed to open file for loading.", e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("Sketch", "Failed to close output stream.", e);
                    }
                }
            }
        }

        return image;
    }

    /**
     * Returns a pixel count, not a byte size: a 1920x1080 image gives 2073600, and a missing file
     * gives 0.
     */
    public static long getLayerImageSize(String dirName, String fileName) {
        String filePath = dirName + File.separator + fileName;
        File file = new File(filePath);
        long size = 0;

        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the image header is read, so no pixel memory is
            // allocated and just outWidth and outHeight are filled in.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            size = options.outWidth * options.outHeight;
        }

        return size;
    }

    /**
     * Deletes files of sketch with id <code>sketchId</code>.
     *
     * @param context  Context to use
     * @param sketchId Id of sketch to delete files for.
     */
    public static void deleteSketchFiles(Context context, long sketchId) {
        FileUtils.deleteRecursively(getFilesDirectory(context, sketchId));
    }

    /**
     * Deletes all layer files except for those associated with the layers in the sketch object.
     *
     * @param context  Context to use
     * @param sketchId Id of sketch to delete layer files for.
     * @param sketch   The sketch object to get layers from to leave them out.
     */
    public static void deleteUnusedLayerFiles(final Context context, long sketchId, Sketch sketch) {
        // Builds the set of layer files to keep, the background layer plus each indexed layer,
        // from the same directory string and name rule that listFiles uses later. File equality
        // then matches by path: if the layers are 3 and 5, "3.png" and "5.png" stay and "7.png" is
        // deleted.
        final List<File> existingFiles = new ArrayList<>();
        int layerCount = sketch.getLayerCount();

        if (sketch.getBackgroundLayer() != null) {
            Layer backgroundLayer = sketch.getBackgroundLayer();
            existingFiles.add(
                    new File(
                            getLayerFilesDirectory(context, sketchId),
                            getLayerImageFileName(backgroundLayer.getId())));
        }

        for (int i = 0; i < layerCount; i++) {
            Layer layer = sketch.getLayer(i);
            existingFiles.add(
                    new File(
                            getLayerFilesDirectory(context, sketchId),
                            getLayerImageFileName(layer.getId())));
        }

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !existingFiles.contains(pathname);
            }
        };

        File layerFilesDir = new File(getLayerFilesDirectory(context, sketchId));
        // With no layers directory there is nothing to clean up.
        if (layerFilesDir.isDirectory()) {
            File[] filesToDelete = layerFilesDir.listFiles(fileFilter);
            // listFiles returns null on an I/O error, which is treated as nothing to delete.
            if (filesToDelete != null) {
                for (File fileToDelete : filesToDelete) {
                    if (!fileToDelete.delete()) {
                        Log.e("Sketch", "Failed to delete layer file: " + fileToDelete.getPath());
                    }
                }
            }
        }
    }

    /**
     * Writes sketch.xml into the given directory, replacing any existing file; zipping only
     * accepts a sketch directory that contains this file.
     */
    public static void saveSketch(String sketchXml, String filesDir) {
        File sketchFile = new File(filesDir, XML_FILE_NAME);
        FileUtils.writeFile(sketchXml, sketchFile);
    }

    public static void saveSettings(String settingsXml, String filesDir) {
        File settingsFile = new File(filesDir, SETTINGS_XML_FILE_NAME);
        FileUtils.writeFile(settingsXml, settingsFile);
    }

    public static String loadSketchXml(String filesDir) {
        File sketchFile = new File(filesDir, XML_FILE_NAME);
        return FileUtils.readFile(sketchFile);
    }

    /**
     * Returns null when no settings file exists, unlike loadSketchXml, which reads without
     * checking first.
     */
    public static String loadSettingsXml(String filesDir) {
        File settingsFile = new File(filesDir, SETTINGS_XML_FILE_NAME);
        if (settingsFile.exists()) {
            return FileUtils.readFile(settingsFile);
        } else {
            return null;
        }
    }

    /**
     * Maps a layer id to its image file name, for example 42 to "42.png". Saving, deleting and
     * cleanup of unused files all depend on this single rule.
     */
    public static String getLayerImageFileName(long layerId) {
        return layerId + ".png";
    }

    /**
     * For sketch 5 this gives <filesDir>/sketches/5; the layer, thumbnail and preview paths are
     * built on top of it.
     */
    public static String getFilesDirectory(Context context, long sketchId) {
        return context.getFilesDir() + File.separator + SKETCH_DIR + File.separator + sketchId;
    }

    public static String getLayerFilesDirectory(Context context, long sketchId) {
        return getFilesDirectory(context, sketchId) + File.separator + LAYERS_DIR;
    }

    public static String getThumbnailPath(Context context, long sketchId) {
        return getFilesDirectory(context, sketchId) + File.separator + THUMBNAIL_FILENAME;
    }

    public static String getPreviewPath(Context context, long sketchId) {
        return getFilesDirectory(context, sketchId) + File.separator + PREVIEW_FILENAME;
    }

    private static String getPublicImageDirName() {
        return PUBLIC_DIR;
    }

    private static String getPublicImageFilename(long sketchId, Bitmap.CompressFormat format) {
        return PREFIX_FILE_NAME + sketchId + ImageUtils.getImageFilenameExt(format);
    }

    private static String getPublicThumbnailFilename(long sketchId, Bitmap.CompressFormat format) {
        return PREFIX_THUMBNAIL_FILE_NAME + sketchId + ImageUtils.getImageFilenameExt(format);
    }

    /**
     * Writes the full image in Constants.IMAGE_EXPORT_FORMAT under the shared directory name, with
     * a name built from the sketch id.
     */
    public static Uri savePublicImage(Bitmap bitmap, long sketchId) {
        Bitmap.CompressFormat imageFormat = Constants.IMAGE_EXPORT_FORMAT;
        return ImageUtils.savePublicImage(
                bitmap,
                getPublicImageDirName(),
                getPublicImageFilename(sketchId, imageFormat),
                imageFormat,
                false);
    }

    public static Uri saveToMediaStore(Context context, Bitmap bitmap, long sketchId) {
        Bitmap.CompressFormat imageFormat = Constants.IMAGE_EXPORT_FORMAT;
        return ImageUtils.saveToMediaStore(
                context,
                bitmap,
                getPublicImageDirName(),
                getPublicImageFilename(sketchId, imageFormat),
                imageFormat);
    }

    /**
     * Saves the thumbnail at quality 70 into the sketch directory under the fixed thumbnail name,
     * picking the alpha-capable format when hasAlpha is set.
     */
    public static Uri saveThumbnail(Context context, Bitmap bitmap, long sketchId, boolean hasAlpha) {
        return ImageUtils.saveImage(
                bitmap,
                getFilesDirectory(context, sketchId),
                THUMBNAIL_FILENAME,
                hasAlpha ?
                        Constants.THUMBNAIL_FORMAT_WITH_ALPHA :
                        Constants.THUMBNAIL_FORMAT,
                70,
                true);
    }

    public static Uri savePreview(Context context, Bitmap bitmap, long sketchId, boolean hasAlpha) {
        Bitmap.CompressFormat imageFormat = Constants.PREVIEW_FORMAT;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && hasAlpha) {
            // Use the export format for images with alpha on SDK 19 and below
            imageFormat = Constants.IMAGE_EXPORT_FORMAT;
        }

        return ImageUtils.saveImage(
                bitmap,
                getFilesDirectory(context, sketchId),
                PREVIEW_FILENAME,
                imageFormat,
                100,
                true);
    }

    /**
     * Copies the private thumbnail into the shared public directory. thumbnailUri must carry a
     * local file path, because only its path is used to open the source. Returns a file URI for
     * the copy, or null if copying fails.
     */
    public static Uri savePublicThumbnail(Uri thumbnailUri, long sketchId) {
        File publicImageDir = Environment.getExternalStoragePublicDirectory(getPublicImageDirName());
        String thumbnailFilename = getPublicThumbnailFilename(sketchId, Constants.THUMBNAIL_FORMAT);

        File sourcePath = new File(thumbnailUri.getPath());
        File destinationPath = new File(publicImageDir, thumbnailFilename);

        try {
            FileUtils.copyFile(sourcePath, destinationPath);
            return Uri.fromFile(destinationPath);
        } catch (IOException e) {
            Log.e("Sketch", "Failed to copy thumbnail image", e);
            return null;
        }
    }

    /**
     * Writes the sketch directory into the caller's stream and returns true only when the
     * directory exists and holds sketch.xml. finish completes the archive without closing the
     * caller's stream, so an empty archive is still written when the check fails.
     */
    public static boolean zipSketchFilesToStream(Context context, long sketchId, OutputStream stream) {
        boolean allOk = false;

        try {
            ZipOutputStream zipStream = new ZipOutputStream(stream);
            zipStream.setMethod(ZipOutputStream.DEFLATED);
            // DEFLATED entries at level NO_COMPRESSION are written in deflate format but not
            // compressed.
            zipStream.setLevel(Deflater.NO_COMPRESSION);

            File inputDir = new File(getFilesDirectory(context, sketchId));
            if (inputDir.exists() && inputDir.isDirectory() && new File(inputDir, XML_FILE_NAME).exists()) {
                // The entry path prefix is empty, so entries sit at the archive root, and the
                // preview file is excluded.
                FileUtils.putDirInZipStream(inputDir, "", zipStream, Collections.singleton(PREVIEW_FILENAME));
                allOk = true;
            }

            zipStream.finish();
        } catch (IOException e) {
            Log.e("Sketch", "Failed to zip sketch " + sketchId, e);
        }

        return allOk;
    }

    public static boolean createSketchZipFile(Context context, long sketchId, File zipFilePath) {
        // Make sure directories exists
        File zipDir = zipFilePath.getParentFile();
        // A path with no parent yields a null zipDir and fails here, before any file is opened.
        boolean success = zipDir != null && (zipDir.exists() || zipDir.mkdirs());

        if (success) {
            // Cleared only once the zip has been written completely
            boolean deleteFile = true;
            OutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(zipFilePath);
                if (SketchFileUtils.zipSketchFilesToStream(context, sketchId, fileOutputStream)) {
                    // Flushed before the finally block closes the stream, and the delete flag is
                    // cleared only after zipSketchFilesToStream reports a complete sketch.
                    fileOutputStream.flush();
                    deleteFile = false;
                }
            } catch (FileNotFoundException e) {
                Log.e("Sketch", "Failed to create zip sketch file" + sketchId, e);
            } catch (IOException e) {
                Log.e("Sketch", "Failed to zip sketch " + sketchId, e);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ex) {
                        Log.e("Sketch", "Failed to close output stream", ex);
                    }
                }
                // Any failure, including a directory without sketch.xml, removes the partial or
                // empty zip file and turns the result false.
                if (deleteFile) {
                    success = false;
                    if (zipFilePath.exists() && !zipFilePath.delete()) {
                        Log.e("Sketch", "Failed to delete zip file");
                    }
                }
            }
        } else {
            Log.e("Sketch", "Failed to create directories for " + zipFilePath.getPath());
        }

        return success;
    }

    /**
     * Extracts the archive into the sketch's directory. An IOException is reported only as false,
     * with nothing logged.
     */
    public static boolean unZipSketchFilesFromStream(Context context, long sketchId, InputStream stream) {
        File unzipDir = new File(getFilesDirectory(context, sketchId));
        try {
            FileUtils.unzipFromStream(stream, unzipDir);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the zip file, passes it to unZipSketchFilesFromStream and closes it in finally; a
     * missing file gives false.
     */
    public static boolean unZipSketchFile(Context context, long sketchId, File filePath) {
        boolean success = false;

        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filePath);
            success = unZipSketchFilesFromStream(context, sketchId, inputStream);
        } catch (FileNotFoundException e) {
            Log.e("Sketch", "Failed to unzip sketch " + sketchId, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("Sketch", "Failed to close input stream " + sketchId, e);
                }
            }
        }

        return success;
    }
}
