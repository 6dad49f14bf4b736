package com.bralelio.appimage.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExifUtil {
	private ExifUtil() {};
	
	/**
	 * Get the EXIF orientation of an image Uri.
	 * 
	 * @param context Context
	 * @param uri uri
	 * @return 0: unable to get orientation, other values: exif orientation
	 */
	public static int getOrientation(Context context, Uri uri) {
		// The database is tried first. A 0 from it means unknown and falls back to reading the
		// file. A media row with any angle yields at least ORIENTATION_NORMAL, so the file is then
		// not read.
		int exifOrientation = 0;

		if (uri != null) {
			// Get from database
			exifOrientation = getExifOrientationFromDatabase(context, uri);

			if (exifOrientation == 0) {
				// Get from file stream
				exifOrientation = getExifOrientationFromStream(context, uri);
			}
		}

		return exifOrientation;
	}

	/**
	 * Get the EXIF orientation of an image Uri by scanning the first bytes of the file.
	 * 
	 * @param context Context
	 * @param uri uri
	 * @return 0: unable to get orientation, other values: exif orientation
	 */
	private static int getExifOrientationFromStream(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		
		int result = 0;
		if (cr != null) {
			InputStream inputStream = null;
			try {
				inputStream = cr.openInputStream(uri);
				if (inputStream != null) {
				
					// Only the first 100 bytes are scanned, so an orientation tag beyond them
					// yields 0.
					byte[] exifTest = new byte[100]; 
					int readInto = inputStream.read(exifTest, 0, 100);
					
					// search for Exif header \0x45 \0x78 \0x69 \0x66
					int offs = 6;
					// Scanning starts at 6, past the JPEG start marker, the APP1 marker and its
					// two-byte length. After the loop, offs is one past the first byte of "Exif".
					boolean endianFlag = false;
					boolean exifFound = false;
					while (offs < readInto - 4 && ! exifFound) {
						if (exifTest[offs] == 0x45 && exifTest[offs+1] == 0x78 && exifTest[offs+2] == 0x69 && exifTest[offs+3] == 0x66) 
							exifFound = true;
						offs++;
					}
					if (exifFound) {
						// search for II / MM byte order mark
						offs+=5;
						// The offs+=5 above skipped the rest of "Exif" and its two zero bytes,
						// landing on the TIFF byte order mark.
						exifFound = false;
						while (offs < readInto - 2 && ! exifFound) {
							if (exifTest[offs] == 0x49 && exifTest[offs+1] == 0x49) {
								exifFound = true;
								endianFlag = true;// little endian
							}
							else if (exifTest[offs] == 0x4D && exifTest[offs+1] == 0x4D) {
								exifFound = true;
								endianFlag = false; // big endian
							}
							offs++;
						}
					}
					if (exifFound) {
						// the first IFD offset should be 8
						offs+=3;
						// The offs+=3 above moved from one past the mark to the 4-byte first IFD
						// offset. Its low byte comes first in little endian and last in big
						// endian.
						if (endianFlag)
							exifFound = (exifTest[offs] == 8);
						else
							exifFound = (exifTest[offs+3] == 8);
					}
					if (exifFound) {
						// search for the orientation tag 0x0112 of type SHORT with count 1 and read its value
						boolean tagFound = false;
						while (offs < readInto - 10 && ! tagFound) {
							if (endianFlag) {
								if (exifTest[offs] == 0x12 && exifTest[offs+1] == 0x01 && exifTest[offs+2] == 0x03 && exifTest[offs+3] == 0x00 && exifTest[offs+4] == 0x01 && exifTest[offs+5] == 0x00 && exifTest[offs+6] == 0x00 && exifTest[offs+7] == 0x00) {
									// In little endian, the SHORT value's low byte comes first, at
									// offs + 8.
									result = exifTest[offs + 8];
									tagFound = true;
								}
							} else {
								if (exifTest[offs] == 0x01 && exifTest[offs+1] == 0x12 && exifTest[offs+2] == 0x00 && exifTest[offs+3] == 0x03 && exifTest[offs+4] == 0x00 && exifTest[offs+5] == 0x00 && exifTest[offs+6] == 0x00 && exifTest[offs+7] == 0x01) {
									// In big endian, the low byte of the value is at offs + 9.
									result = exifTest[offs + 9];
									tagFound = true;
								}
							}
							offs++;
						}
					}
				}
			} catch (FileNotFoundException e) {
				Log.e("Sketch", "File not found: " + uri.toString(), e);
			} catch (IOException e) {
				Log.e("Sketch", "Failed to read file: " + uri.toString(), e);
			} catch (SecurityException e) {
				Log.e("Sketch", "Failed to read file: " + uri.toString(), e);
			} finally {
				FileUtils.closeQuietly(inputStream);
			}
		}

		return result;
	}
	
	/**
	 * Get the EXIF orientation of an image Uri.
	 * 
	 * @param context Context
	 * @param uri uri
	 * @return 0: unable to get orientation, other values: exif orientation
	 */
	private static int getExifOrientationFromDatabase(Context context, Uri uri) {
		// If the Uri is not a media Uri, return 0 as the default
		if (!isMediaUri(uri)) {
			return 0;
		}

		int exif = 0;
		if (context.getContentResolver() != null) {
			Cursor cursor = null;
			try {
				String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor !=null && cursor.moveToFirst()) {
					// MediaStore stores orientation in degrees, which is converted here to an EXIF
					// constant.
					int angle = cursor.getInt(0);
					exif = angleToExifOrientation(angle);
				}
			} catch (Exception e) {
				// ignore
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return exif;
	}

	/**
	 * <p>
	 * Check if a Uri is media uri.
	 * </p>
	 * 
	 * @param uri uri
	 * @return true if the Uri is a image Uri
	 */
	private static boolean isMediaUri(Uri uri) {
		return "media".equals(uri.getAuthority());
	}

	/**
	 * Create the transformation matrix by EXIF orientation.
	 * 
	 * @param orientation the orientation of the EXIF information
	 * @return the transformation matrix to create additional oriented bitmap from an existing bitmap
	 */
	public static Matrix getTransformationMatrix(int orientation) {
		Matrix matrix = new Matrix();
		// Only rotations are handled. Any other value, including mirrored orientations and 0,
		// returns the identity matrix.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(270);
			break;
		}
		return matrix;
	}

	private static int angleToExifOrientation(int angle) {
		switch (angle) {
		case 90:
			return ExifInterface.ORIENTATION_ROTATE_90;
		case 180:
			return ExifInterface.ORIENTATION_ROTATE_180;
		case 270:
			return ExifInterface.ORIENTATION_ROTATE_270;
		default:
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

}
