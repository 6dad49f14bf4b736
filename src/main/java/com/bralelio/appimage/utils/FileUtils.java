/*
 * Static helpers for file I/O on Android: AES decryption of content read through a
 * ContentResolver, listing, copying, deleting, UTF-8 text reads and writes, zip extraction and
 * creation, and turning file URIs into FileProvider content URIs. The class holds no mutable
 * state; the only shared value is the buffer size used by both zip paths. Most methods release
 * streams through closeQuietly, deleteRecursively walks trees through listFiles, copyFile(Uri) is
 * guarded by fileExist, and unzipFromFile delegates to unzipFromStream. Errors are handled
 * unevenly: some methods throw IOException, others log and return null or false, so callers must
 * check each method's contract.
 */
package com.bralelio.appimage.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for performing file manipulations.
 */
public class FileUtils {
    /**
     * Byte buffer size (4096) for copying entry data in both unzipFromStream and
     * putFileInZipStream.
     */
    private static final int READ_FILE_BUFFER_SIZE = 1024 * 4;


    /**
     * Given a uri and a secret key and iv, return an inputstream which decrypts its content
     *
     * @return InputStream from the uri
     */
    public static InputStream openEncryptedUri(ContentResolver contentResolver, Uri uri, byte[] key, String iv) {
        InputStream in = null;
        try {
            in = contentResolver.openInputStream(uri);
            if (in == null) {
                return null;
            }

            // The key length must be a valid AES size (16, 24 or 32 bytes); otherwise init throws,
            // which is caught below and turns into a null return.
            SecretKeySpec secret = new SecretKeySpec(key, "AES");
            // The IV is the UTF-8 bytes of the string forced to AES's 16-byte block size: a
            // 3-character ASCII string gives 3 bytes padded with 13 zero bytes, and a longer
            // string is cut to its first 16 bytes.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOf(iv.getBytes(Charset.forName("UTF-8")), 16));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, ivParameterSpec);
            // Decryption happens lazily as the caller reads; closing the returned stream also
            // closes the underlying input stream.
            return new CipherInputStream(in, cipher);
        } catch (FileNotFoundException e) {
            Log.e("Sketch", "Failed to read uri from input stream", e);
        } catch (GeneralSecurityException e) {
            Log.e("Sketch", "Failed to read uri from input stream");
            // Only this path has an opened stream to release; on FileNotFoundException the stream
            // was never assigned.
            closeQuietly(in);
        }
        return null;
    }

    /**
     * List all files in a directory. Return an empty array if the directory does not exist, is not
     * a directory, or if an I/O error occurs.
     *
     * @param directory The directory to list all files for.
     * @return An array of Files.
     */
    @NonNull
    public static File[] listFiles(File directory) {
        File[] files = directory.listFiles();
        // File.listFiles returns null for a missing path or a non-directory, so the empty array
        // lets callers iterate without a null check.
        return files == null ? new File[0] : files;
    }


    /**
     * Return the extension from a file path, or null if no extension is found.
     *
     * @param path The file path.
     * @return The extension.
    */
    public static String getExtension(String path) {
        int index = path.lastIndexOf('.');
        // Uses the last dot, so "a/b.tar.gz" yields "gz"; a trailing dot as in "file." or no dot
        // at all yields null.
        if (index > -1 && index < (path.length() - 1)) {
            return path.substring(index + 1);
        } else {
            return null;
        }
    }

    /**
     * Copy file from src to dst. Create the dest file if necessary.
     *
     * @param src Where to copy the file from.
     * @param dst Where to copy the file to.
     * @throws IOException
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(src);
            // Opening the output stream creates dst or truncates an existing file before any bytes
            // are copied.
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();

            long offset = 0;
            long p;
            // transferFrom may move fewer bytes than requested, so the loop keeps asking for the
            // remainder from the current offset until the source size is reached.
            while (offset < inChannel.size() && ((p = outChannel.transferFrom(inChannel, offset, inChannel.size() - offset)) >= 0)) {
                offset += p;
            }
        } finally {
            // Both streams are closed even when opening or transferring throws; the IOException
            // still propagates to the caller.
            closeQuietly(inStream);
            closeQuietly(outStream);
        }
    }

    public static void copyFile(Uri source, File dst) throws IOException {
        if (!fileExist(source)) {
            throw new FileNotFoundException();
        }

        // Only the URI's path component is used, so this works for file-style URIs but not for
        // content URIs.
        copyFile(new File(source.getPath()), dst);
    }

    /**
     * Clean up by closing the stream ignoring exceptions
     *
     * @param stream The stream to be closed.
     */
    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex) {
            Log.e("Sketch", "Failed to close stream: " + stream, ex);
        }
    }

    /**
     * Clean up by deleting the file, logging a failure instead of throwing
     *
     * @param file The file to be deleted.
     */
    public static boolean deleteQuietly(File file) {
        // Returns true when there is nothing to delete (null or absent file); false only when an
        // existing file could not be removed.
        boolean result = true;
        if (file != null && file.exists()) {
            if(!file.delete()) {
                Log.e("Sketch", "Failed to delete " + file);
                result = false;
            }

        }

        return result;
    }

    /**
     * Recursively delete files in a directory
     *
     * @param file The file to be deleted.
     */
    public static void deleteRecursively(String file) {
        if (file == null) {
            throw new IllegalArgumentException("path must not be null");
        } else {
            File f = new File(file);
            // Children are removed first because File.delete cannot remove a non-empty directory.
            if (f.isDirectory()) {
                for (File child : listFiles(f)){
                    deleteRecursively(child.getPath());
                }
            }

            // The boolean result of delete is not checked, so a failed deletion goes unreported.
            f.delete();
        }
    }

    /**
     * Write String to a file
     *
     * @param content The string to store
     * @param saveFile File to write contents into
     */
    public static boolean writeFile(String content, File saveFile) {
        if (content == null) {
            throw new IllegalArgumentException("content cannot be null");
        } else if (saveFile == null) {
            throw new IllegalArgumentException("file cannot be null");
        } else {
            boolean successful = false;
            OutputStreamWriter writer = null;

            try {
                File dir = saveFile.getParentFile();
                // mkdirs returns false when the directory already exists, so isDirectory
                // distinguishes "already there" from a real failure; a file with no parent path
                // also ends up in the IOException branch and the method returns false.
                if (dir == null || !dir.mkdirs() && !dir.isDirectory()) {
                    throw new IOException("Failed to create directories for " + saveFile);
                }

                // Any existing content is overwritten rather than appended.
                writer = new OutputStreamWriter(new FileOutputStream(saveFile), "UTF-8");
                writer.write(content);
                successful = true;
            } catch (IOException e) {
                Log.e("Sketch", "Failed to open file for saving.", e);
            } finally {
                closeQuietly(writer);
            }

            return successful;
        }
    }

    /**
     * Read file contents into a String
     *
     * @param loadFile File to be read from
    */
    public static String readFile(File loadFile) {
        if (loadFile == null) {
            throw new IllegalArgumentException("file cannot be null");
        } else {
            InputStreamReader reader = null;

            try {
                StringBuilder builder = new StringBuilder();
                reader = new InputStreamReader(new FileInputStream(loadFile), "UTF-8");
                char[] buffer = new char[4096];

                int got;
                while ((got = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, got);
                }

                // Returns the whole file decoded as UTF-8; an unreadable or missing file gives
                // null instead of an exception.
                return builder.toString();
             } catch (IOException e) {
                Log.e("Sketch", "Failed to open file for loading.", e);
            } finally {
                closeQuietly(reader);
            }

            return null;
        }
    }

    public static boolean fileExist(Uri uri) {
        // The URI scheme is not checked; only whether a file exists at its path component.
        return uri != null && uri.getPath() != null && new File(uri.getPath()).exists();
    }

    //zip
    public static void unzipFromStream(InputStream inputStream, File dstDir) throws IOException {
        // Same mkdirs-then-isDirectory check as writeFile, so an existing destination directory is
        // accepted.
        if (!dstDir.mkdirs()) {
            if (!dstDir.isDirectory()) {
                throw new IOException("Failed to create directories for " + dstDir);
            }
        }

        ZipInputStream in = null;
        OutputStream out = null;

        try {
            in = new ZipInputStream(inputStream);
            // The canonical path gets a trailing separator so the prefix check below rejects
            // siblings: with destination "/data/out", an entry resolving to "/data/outside/x"
            // would otherwise pass a plain startsWith on "/data/out".
            String dstDirPath = dstDir.getCanonicalPath();
            if (!dstDirPath.endsWith(File.separator)) {
                dstDirPath += File.separator;
            }
            ZipEntry zipEntry = in.getNextEntry();

            while (zipEntry != null) {
                // Directory entries create nothing; directories are created from the parent of
                // each file entry instead, so empty directories in the archive are not reproduced.
                if (!zipEntry.isDirectory()) {
                    File destFile = new File(dstDir, zipEntry.getName());
                    // Canonicalising resolves ".." segments, so an entry named "../x" resolves
                    // outside dstDirPath and aborts the whole extraction.
                    if (!destFile.getCanonicalPath().startsWith(dstDirPath)) {
                        throw new ZipException("Entry is outside of the target directory: " + zipEntry.getName());
                    }
                    File parent = destFile.getParentFile();
                    if (parent == null || !parent.mkdirs()) {
                        if (parent == null || !parent.isDirectory()) {
                            throw new IOException("Failed to create directories for " + parent);
                        }
                    }

                    out = new BufferedOutputStream(new FileOutputStream(destFile));

                    byte[] buffer = new byte[READ_FILE_BUFFER_SIZE];
                    int read;
                    // count to allow up to 10 0-length reads, but return on EOF
                    int retries = 0;
                    // Reads stop at the end of the current entry, where ZipInputStream returns -1
                    // before getNextEntry advances.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        // A run of more than 10 consecutive zero-length reads is treated as a
                        // truncated stream; any non-empty read resets the count.
                        if (read == 0) {
                            retries++;
                            if (retries > 10) {
                                throw new ZipException("Unexpected EOF");
                            }
                        } else {
                            retries = 0;
                        }
                    }
                    out.close();
                    // Nulling out after closing keeps the finally block from closing it again,
                    // while a stream left open by an exception mid-entry is still closed there.
                    out = null;
                }
                zipEntry = in.getNextEntry();
            }
        } catch (IOException e) {
            Log.e("Sketch", "Failed to unzip stream to " + dstDir, e);
            throw e;
        } finally {
            closeQuietly(out);
            // Closing the ZipInputStream also closes the caller's inputStream.
            closeQuietly(in);
        }
    }

    public static void unzipFromFile(File inputFile, File dstDir) throws IOException {
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(inputFile);
            // unzipFromStream already closes this stream; the second close in finally covers a
            // failure before that point.
            unzipFromStream(inStream, dstDir);
        } finally {
            FileUtils.closeQuietly(inStream);
        }
    }

    /**
     * Names listed in keep are excluded from the archive, not retained. relPath accumulates per
     * level, for example "" then "sub/" giving the entry "sub/a.txt". The caller owns and must
     * close the ZipOutputStream.
     */
    public static boolean putDirInZipStream(File root, String relPath, ZipOutputStream stream,
                                            @Nullable Set<String> keep) {
        boolean successful = true;
        File[] fl = root.listFiles();
        if (fl == null) {
            // An unlistable root counts as failure, which also stops the parent's loop when
            // reached through recursion.
            return false;
        }
        for (File child : fl) {
            if (keep != null && keep.contains(child.getName())) {
                continue;
            }
            if (child.isDirectory()) {
                successful = putDirInZipStream(child, relPath + child.getName() + File.separator, stream,
                        keep);
            } else {
                successful = putFileInZipStream(child, relPath, stream);
            }
            // The first failing child stops the walk, so the archive can be left partly written.
            if (!successful) {
                break;
            }
        }
        return successful;
    }

    private static boolean putFileInZipStream(File root, String mRelPath, ZipOutputStream zos) {
        boolean successful = true;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(root);
            // The entry name joins the prefix built with File.separator and the bare file name,
            // with no leading separator at the top level.
            ZipEntry entry = new ZipEntry(mRelPath + root.getName());
            zos.putNextEntry(entry);
            byte[] buf = new byte[READ_FILE_BUFFER_SIZE];
            int read;
            // FileInputStream returns -1 at end of file, so the > 0 test ends the loop there.
            while ((read = fis.read(buf)) > 0) {
                zos.write(buf, 0, read);
            }
            // Closing the entry is required before the next putNextEntry; if copying throws, the
            // entry is left open and false is returned.
            zos.closeEntry();
        } catch (FileNotFoundException e) {
            Log.e("Sketch", "Could not find sketch file", e);
            successful = false;
        } catch (IOException e) {
            Log.e("Sketch", "Failed to zip sketch file", e);
            successful = false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("Sketch", "Failed to close sketch file", e);
                }
            }
        }
        return successful;
    }

    public static Uri getSafeUri(Context context, Uri uri) {
        Uri safeUri = uri;
        if (safeUri != null) {
            String uriString = uri.toString();
            final String PREFIX = "file://";
            if (uriString.startsWith(PREFIX)) {
                uriString = uriString.substring(PREFIX.length());
            }
            // FileProvider maps the file to a content URI under this authority and throws
            // IllegalArgumentException if the file lies outside the provider's configured paths.
            safeUri = FileProvider.getUriForFile(context, "com.bralelio.appimage.provider.FileProvider",
                    new File(uriString));
        }
        return safeUri;
    }

}
