/*
 * Exposes the app's sticker categories and stickers to other apps through a read-only content
 * provider. Every public entry point first runs the caller check, which accepts a matching signing
 * certificate or a certificate SHA-256 hash listed in WHITELIST, and otherwise throws
 * SecurityException. Queries for the category list, one category's stickers or the meta flag read
 * SketchContentProvider and copy rows into MatrixCursors whose URL columns point back at this
 * provider's own URIs. Opening those URIs as asset files resolves the sticker, thumbnail or
 * category icon to an InputStream and streams it to the caller through a pipe. All lookups run
 * with the binder calling identity cleared, and restore it in a finally block.
 */
package com.bralelio.appimage.content;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.tools.stickertool.provider.SketchContentProvider;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The ExternalStoreProvider provides information about available sticker packs and their content.
 * The given data can then be used by other applications or actual content stores to provide
 * sticker packs. In order to allow other applications to fetch the data from the ExternalStoreProvider,
 * they have to be signed with the same key as this application or with a whitelisted key.
 *
 * The ExternalStoreProvider provides following information:
 *      - Meta information
 *              Information about the content of the content store in general. At the moment this
 *              contains only the 'has_new_content' boolean.
 *      - Packages
 *              List of all sticker packages available in the content store.
 *              Individual sticker pack information can be accessed using the id of the sticker pack.
 *      - Package icons
 *              File descriptors for the icons of available sticker packs.
 *      - Sticker contents and their icon images.
 *              Contains paths for each individual sticker as well as sticker icon.
 */
public class ExternalStoreProvider extends ContentProvider  {

    /**
     * Used both to register the URI patterns and to build the content, preview and icon URLs
     * handed out in query results, so it must equal the authority the provider is declared under.
     */
    public static final String AUTHORITY = "com.bralelio.appimage.provider.external.ContentProvider";

    /**
     * Maps incoming URIs to the match codes below; an unmatched URI yields NO_MATCH, which getType
     * answers with null and query with a null cursor.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The codes only need to be distinct; getType, query and openAssetFile compare against them.
     */
    private static final int META = 1;
    private static final int STICKER = 2;
    private static final int PACKAGE = 3;
    private static final int PACKAGE_LIST = 4;
    private static final int PACKAGE_ICON = 5;
    private static final int STICKER_PREVIEW = 6;

    static {
        // Each * matches exactly one path segment, so sticker-large and sticker-icon need exactly
        // two segments after the prefix; openAssetFile relies on this when it reads the last two
        // segments as category id and sticker id.
        sUriMatcher.addURI(AUTHORITY, "meta", META);
        sUriMatcher.addURI(AUTHORITY, "sticker-large/*/*", STICKER);
        sUriMatcher.addURI(AUTHORITY, "packages", PACKAGE_LIST);
        sUriMatcher.addURI(AUTHORITY, "packages/*", PACKAGE);
        sUriMatcher.addURI(AUTHORITY, "package-icon/*", PACKAGE_ICON);
        sUriMatcher.addURI(AUTHORITY, "sticker-icon/*/*", STICKER_PREVIEW);
    }

    /**
     * Public column names of the cursors returned by query, so clients can look values up by name;
     * the arrays below fix the column order.
     */
    public interface Columns {
        interface Package {
            String PACKAGE_ID = "package_id";
            String NAME = "name";
            String ICON_URL = "icon_url";
            String SMALL_ICON_URL = "icon_small_url";
            String TYPE = "type";
            String ORDER = "order_index";
        }

        interface Stickers {
            String PACKAGE_ID = "package_id";
            String STICKER_ID = "sticker_id";
            String CONTENT_URL = "content_url";
            String PREVIEW_URL = "preview_url";
        }

        interface Meta {
            String HAS_NEW_CONTENT = "has_new_content";
        }
    }

    /**
     * Order must match the add() calls in getCategories, because MatrixCursor rows are filled by
     * position.
     */
    private static final String[] PACKAGES_COLS = new String[] {
            Columns.Package.PACKAGE_ID,
            Columns.Package.NAME,
            Columns.Package.ICON_URL,
            Columns.Package.SMALL_ICON_URL,
            Columns.Package.TYPE,
            Columns.Package.ORDER
    };

    /**
     * Order must match the add() calls in getCategoryStickers: package id, sticker id, content
     * URL, preview URL.
     */
    private static final String[] STICKERS_COLS = new String[] {
            Columns.Stickers.PACKAGE_ID,
            Columns.Stickers.STICKER_ID,
            Columns.Stickers.CONTENT_URL,
            Columns.Stickers.PREVIEW_URL
    };

    /**
     * Single column, filled with 1 or 0 by getMetaInformation.
     */
    private static final String[] META_COLS = new String[] {
            Columns.Meta.HAS_NEW_CONTENT
    };

    // SHA-256 hashes of signing certificates that are allowed to access this provider
    private static final String[] WHITELIST = new String [] {
            "156352019a4cbb756e52f3fad32e7441c143ef7d65f03598bcc0e1846d2e2cfb",
            "6339375ac295cb0cd22811b97accd40104bd4a0185d4dd2289b81860c15d623c",
            "bc01a8cd9e5d87854f6dc4c84aed49edc34ac196c00b89623cea6ccbbdea627b",
            "ff61eda8f583df412c5dff08d5575a9976f25ce63b9e06ce2bc48fc44968fbcf",
            "ba96bd54b5e71823644c826309ab4b2aaf2543021779e40d46f5a151bdce4f62"
    };

    /**
     * Produces the same sticker-large URI that getCategoryStickers publishes as content_url, which
     * openAssetFile resolves through StickerManager.
     */
    public static Uri createUri(Sticker sticker) {
        return createStickerContentUri(sticker.getCategoryId(), sticker.getId());
    }

    /**
     * Static check by package name: true when checkSignatures reports a match with this app
     * (SIGNATURE_MATCH is 0 and mismatches are negative, hence >=) or when the package's
     * certificate hash is in WHITELIST.
     */
    public static boolean checkAccess(Context ctx, String packageName) {
        final PackageManager pm = ctx.getPackageManager();
        return pm.checkSignatures(packageName, ctx.getPackageName()) >= PackageManager.SIGNATURE_MATCH || checkWhitelist(pm, packageName);
    }

    @Override
    public String getType(Uri uri) {
        // Both icon kinds report PNG; package and package-list URIs report item and dir cursor
        // types.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case PACKAGE:
                return "vnd.android.cursor.item/vnd.sonymobile.sketch.external-category";
            case PACKAGE_LIST:
                return "vnd.android.cursor.dir/vnd.sonymobile.sketch.external-category";
            case PACKAGE_ICON:
            case STICKER_PREVIEW:
                return "image/png";
            case META:
                return "vnd.android.cursor.item/vnd.sonymobile.sketch.external-meta";
            case STICKER:
                return "image/x-somc-sticker-large";
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Writing is not supported; the access check still runs so disallowed callers get
        // SecurityException, while allowed ones get 0 rows affected.
        checkAccess();
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Same as delete: after the access check, null signals that nothing was inserted.
        checkAccess();
        return null;
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, since every request fetches its data from other providers.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The check runs before matching, so disallowed callers fail even on unknown URIs.
        // Projection, selection and sort order are ignored; each match returns its full
        // fixed-column cursor.
        checkAccess();

        final int match = sUriMatcher.match(uri);
        if (match == PACKAGE_LIST) {
            // Clearing the calling identity makes the nested SketchContentProvider query run as
            // this app rather than the external caller; restoring it in finally keeps the identity
            // right even if the lookup throws.
            final long ident = Binder.clearCallingIdentity();
            try {
                return getCategories(getContext());
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        } else if (match == PACKAGE) {
            final long ident = Binder.clearCallingIdentity();
            try {
                // For packages/<id>, the last segment is the category id.
                final String categoryId = uri.getLastPathSegment();
                return getCategoryStickers(getContext(), categoryId);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        } else if (match == META) {
            final long ident = Binder.clearCallingIdentity();
            try {
                return getMetaInformation(getContext());
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        // Matched URIs that have no cursor form, such as sticker-large or package-icon, also end
        // here and return null.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkAccess();
        return 0;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        checkAccess();

        // The mode comparison ignores case, so "R" also counts as read; any other mode, such as
        // "w" or "rw", fails with FileNotFoundException.
        if ("r".equalsIgnoreCase(mode)) {
            final int match = sUriMatcher.match(uri);
            if (match == STICKER) {
                // The matcher guarantees three segments, e.g. sticker-large/animals/cat gives
                // category "animals" and sticker "cat".
                final List<String> segments = uri.getPathSegments();
                final String categoryId = segments.get(segments.size() - 2);
                final String stickerId = segments.get(segments.size() - 1);

                final long ident = Binder.clearCallingIdentity();

                InputStream stream = null;
                try {
                    final Sticker sticker = StickerManager.getSticker(getContext(), categoryId, stickerId);
                    if (sticker != null) {
                        // Only the lookup and the opening of the stream run under the cleared
                        // identity; the bytes are read later on the pipe writer thread.
                        stream = sticker.getStickerAsStream(getContext());
                    }
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }

                // A missing sticker and a null stream both surface as FileNotFoundException, the
                // usual signal for an absent file through ContentResolver.
                if (stream == null) {
                    throw new FileNotFoundException();
                }

                final ParcelFileDescriptor fd = createFileDescriptorForStream(stream);

                // Piped data has no known size, so the descriptor starts at offset 0 with
                // UNKNOWN_LENGTH.
                return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } else if (match == STICKER_PREVIEW) {
                final List<String> segments = uri.getPathSegments();
                final String categoryId = segments.get(segments.size() - 2);
                final String stickerId = segments.get(segments.size() - 1);

                final long ident = Binder.clearCallingIdentity();
                InputStream stream;
                try {
                    stream = getStickerThumbnailStream(categoryId, stickerId);
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }

                if (stream == null) {
                    throw new FileNotFoundException();
                }

                final ParcelFileDescriptor fd = createFileDescriptorForStream(stream);
                return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } else if (match == PACKAGE_ICON) {
                final String categoryId = uri.getLastPathSegment();
                // An absent parameter or any value other than "true" (case-insensitive) gives
                // false and selects the full icon; getCategories appends small=true for the small
                // variant.
                final boolean small = Boolean.parseBoolean(uri.getQueryParameter("small"));

                final long ident = Binder.clearCallingIdentity();
                InputStream stream;
                try {
                    stream = getCategoryIconStream(categoryId, small);
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }

                if (stream == null) {
                    throw new FileNotFoundException();
                }

                final ParcelFileDescriptor fd = createFileDescriptorForStream(stream);
                return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        } else {
            // Only read access is supported
            throw new FileNotFoundException();
        }

        // Reached for read requests on URIs matched elsewhere, such as meta or packages, or
        // unmatched ones, leaving them to the base class.
        return super.openAssetFile(uri, mode);
    }

    /**
     * Opens preview_uri of the first SketchContentProvider row with this category and content_id.
     * Returns null when there is no row, the URI is empty or opening fails; the cursor is closed
     * in finally, while the returned stream stays open for the caller.
     */
    private InputStream getStickerThumbnailStream(String categoryId, String contentId) {
        final ContentResolver cr = getContext().getContentResolver();
        InputStream stream = null;
        Cursor c = null;
        try {
            final String sel = "category=? AND content_id=?";
            c = cr.query(SketchContentProvider.CONTENT_URI, null, sel, new String[] {categoryId, contentId}, null);
            if (c != null && c.moveToFirst()) {
                final String previewUriStr = c.getString(c.getColumnIndex("preview_uri"));
                if (StringUtils.isNotEmpty(previewUriStr)) {
                    final Uri previewUri = Uri.parse(previewUriStr);
                    stream = cr.openInputStream(previewUri);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("Sketch", "Failed to open sticker thumb file");
            stream = null;
        } finally {
            FileUtils.closeQuietly(c);
        }

        return stream;
    }

    /**
     * Same lookup pattern against the category table keyed by category_id; small selects
     * mono_icon_uri, otherwise icon_uri.
     */
    private InputStream getCategoryIconStream(String category, boolean small) {
        final ContentResolver cr = getContext().getContentResolver();
        InputStream stream = null;
        Cursor c = null;
        try {
            final String sel = "category_id=?";
            c = cr.query(SketchContentProvider.CATEGORY_CONTENT_URI, null,  sel, new String[] {category}, null);
            if (c != null && c.moveToFirst()) {
                final String iconUriStr = c.getString(small ? c.getColumnIndex("mono_icon_uri") : c.getColumnIndex("icon_uri"));
                if (StringUtils.isNotEmpty(iconUriStr)) {
                    final Uri iconUri = Uri.parse(iconUriStr);
                    stream = cr.openInputStream(iconUri);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("Sketch", "Failed to open icon file");
            stream = null;
        } finally {
            FileUtils.closeQuietly(c);
        }

        return stream;
    }

    /**
     * Returns the read end of a pipe from openPipeHelper; the PipeDataWriter runs on a background
     * thread, copying 4096-byte chunks into the write end, then closes both the write end and the
     * source stream so the reader sees end of file. Read or write errors are only logged, so the
     * caller receives truncated data rather than an exception.
     */
    private ParcelFileDescriptor createFileDescriptorForStream(final InputStream stream) throws FileNotFoundException{
        return openPipeHelper(null, null, null, stream, new ContentProvider.PipeDataWriter<InputStream>() {
            @Override
            public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, InputStream args) {
                final FileOutputStream fos = new FileOutputStream(output.getFileDescriptor());
                try {
                    final byte[] buffer = new byte[4096];

                    int read;
                    // The loop ends when read returns -1 at end of stream, and also on a zero-byte
                    // read.
                    while ((read = args.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.e("Sketch", "Failed to read/write sticker", e);
                } finally {
                    FileUtils.closeQuietly(fos);
                    FileUtils.closeQuietly(args);
                }
            }
        });
    }

    /**
     * The flag is 1 only when the setting is explicitly true; an unset value gives 0.
     */
    private Cursor getMetaInformation(Context ctx) {
        final boolean hasNewContent = Settings.newInstance(ctx).isExplicitlyTrue("has_new_content");
        final MatrixCursor ret = new MatrixCursor(META_COLS);
        ret.newRow().add(hasNewContent ? 1 : 0);
        return ret;
    }

    /**
     * Copies each category row into a package row, replacing stored icon URIs with this provider's
     * package-icon URIs so clients must come back through openAssetFile, which re-runs the access
     * check. For category "animals" the icon URL ends in package-icon/animals and the small one
     * adds ?small=true.
     */
    private Cursor getCategories(Context ctx) {
        final MatrixCursor ret = new MatrixCursor(PACKAGES_COLS);
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(SketchContentProvider.CATEGORY_CONTENT_URI, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // Column indexes are resolved once, before the loop, rather than per row.
                final int categoryIdColIdx = c.getColumnIndex("category_id");
                final int nameColIdx = c.getColumnIndex("name");
                final int typeColIdx = c.getColumnIndex("type");
                final int orderColIdx = c.getColumnIndex("order_index");

                do {
                    final String categoryId = c.getString(categoryIdColIdx);
                    final Uri iconUri = createPackageIconUri(categoryId);
                    final Uri smallIconUri = iconUri.buildUpon().appendQueryParameter("small", "true").build();
                    ret.newRow().add(categoryId)
                            .add(c.getString(nameColIdx))
                            .add(iconUri.toString())
                            .add(smallIconUri.toString())
                            .add(c.getString(typeColIdx))
                            .add(c.getInt(orderColIdx));
                } while (c.moveToNext());
            }
        } finally {
            FileUtils.closeQuietly(c);
        }
        return ret;
    }

    /**
     * Lists stickers whose category equals packId; the package id column repeats the requested id
     * rather than reading it from the row. The two URL columns hold Uri objects, which
     * MatrixCursor returns as strings through toString. An unknown id gives an empty cursor, not
     * null.
     */
    private Cursor getCategoryStickers(Context ctx, String packId) {
        final MatrixCursor ret = new MatrixCursor(STICKERS_COLS);
        Cursor c = null;

        try {
            final String selection = "category=?";
            c = ctx.getContentResolver().query(SketchContentProvider.CONTENT_URI, null, selection, new String[] {packId}, null);
            if (c != null && c.moveToFirst()) {
                final int stickerIdColIdx = c.getColumnIndex("content_id");
                do {
                    final String stickerId = c.getString(stickerIdColIdx);
                    ret.newRow().add(packId)
                            .add(stickerId)
                            .add(createStickerContentUri(packId, stickerId))
                            .add(createStickerPreviewUri(packId, stickerId));
                } while (c.moveToNext());
            }
        } finally {
            FileUtils.closeQuietly(c);
        }
        return ret;
    }

    private Uri createPackageIconUri(String packageId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("package-icon")
                .appendPath(packageId)
                .build();
    }

    private static Uri createStickerPreviewUri(String categoryId, String stickerId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("sticker-icon")
                .appendPath(categoryId)
                .appendPath(stickerId)
                .build();
    }

    private static Uri createStickerContentUri(String categoryId, String stickerId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("sticker-large")
                .appendPath(categoryId)
                .appendPath(stickerId)
                .build();
    }

    /**
     * Checks the binder caller by uid: a caller signed like this app passes at once; otherwise the
     * first package registered for the uid must have a whitelisted certificate hash, and anything
     * else, including a uid with no packages, throws SecurityException.
     */
    private void checkAccess() {
        final int caller = Binder.getCallingUid();
        final int self = android.os.Process.myUid();

        final PackageManager pm = getContext().getPackageManager();
        if (pm.checkSignatures(caller, self) >= PackageManager.SIGNATURE_MATCH) {
            return;
        }

        final String packageNames[] = pm.getPackagesForUid(caller);
        if (packageNames == null || packageNames.length <= 0 || !checkWhitelist(pm, packageNames[0])) {
            throw new SecurityException("Access to provider prohibited");
        }
    }

    /**
     * Returns false both for an unknown package (NameNotFoundException) and for a hash not in
     * WHITELIST.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private static boolean checkWhitelist(PackageManager pm, String packageName) {
        try {
            final PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            final String hash = getSignatureHash(info);
            for (String whitelistHash : WHITELIST) {
                if (whitelistHash.equals(hash)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return false;
    }

    /**
     * Feeds every signature's bytes into one SHA-256 digest, so a package with several signers
     * yields a single hash over all of them rather than one per signer. The result is lowercase
     * hex, two digits per byte, the form WHITELIST is compared in.
     */
    private static String getSignatureHash(PackageInfo pi) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature s : pi.signatures) {
                digest.update(s.toByteArray());
            }

            final byte[] bytes = digest.digest();

            final StringBuilder hex = new StringBuilder();

            int i;
            for (byte b : bytes) {
                // Masking with 0xFF maps a signed byte to 0..255, e.g. -5 becomes 251 and prints
                // "fb"; values below 16 get a leading zero so 10 prints "0a" rather than "a".
                i = b & 0xFF;
                if (i < 0x10) hex.append('0');
                hex.append(Integer.toHexString(i));
            }

            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 no hash can be compared, so the check fails with SecurityException
            // instead of letting the caller through.
            throw new SecurityException();
        }
    }
}
