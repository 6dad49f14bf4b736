/*
 * Provides typefaces for text: the four system sans-serif styles held in sFontStyles, and font
 * files unpacked from the bundled fonts.zip asset into the app's files/fonts directory. init works
 * on a background pool. It unpacks the archive once per CURRENT_FONTS_VERSION and reads fonts.json
 * into sInstalledFamilies. getInstalledFamilies and getFamilyVariants read that array and return
 * empty lists until the work finishes. loadFont resolves a family and variant to a file named
 * <variant>.ttf inside the family's directory, and getFont runs that lookup off the calling thread
 * through a SketchFuture.
 */
package com.bralelio.appimage.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bralelio.appimage.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontUtils {
	public static final String FONT_FAMILY_ROBOTO = "Roboto";

	public static final String FONT_VARIANT_ROBOTO_REGULAR = "regular";
	public static final String FONT_STYLE_LIGHT = "Light";
	public static final String FONT_STYLE_THIN = "Thin";
	public static final String FONT_STYLE_REGULAR = "Regular";
	public static final String FONT_STYLE_BOLD = "Bold";
	/**
	 * Maps each style name to a string resource id and a platform typeface; loadFont and
	 * getSystemFont accept only variants that are keys here.
	 */
	private static final HashMap<String, Pair<Integer, Typeface>> sFontStyles = new HashMap<String, Pair<Integer, Typeface>>();
	private static final String PREINSTALLED_FONTS_VERSION = "preinstalled_fonts_version";
	private static final String FONT_FILE_SUFFIX = ".ttf";
	/**
	 * Compared with the stored PREINSTALLED_FONTS_VERSION setting; raising it makes the next init
	 * unpack fonts.zip again.
	 */
	private static final int CURRENT_FONTS_VERSION = 1;
	/**
	 * Items array of fonts.json, each entry holding a family string and a variants array. It is
	 * volatile because a pool thread writes it and callers' threads read it.
	 */
	private static volatile JSONArray sInstalledFamilies;

	static {
		sFontStyles.put(FONT_STYLE_THIN, Pair.create(R.string.sketch_fonttype_thin_txt, Typeface.create("sans-serif-thin", Typeface.NORMAL)));
		sFontStyles.put(FONT_STYLE_LIGHT, Pair.create(R.string.sketch_fonttype_light_txt, Typeface.create("sans-serif-light", Typeface.NORMAL)));
		sFontStyles.put(FONT_STYLE_REGULAR, Pair.create(R.string.sketch_fonttype_regular_txt, Typeface.create("sans-serif", Typeface.NORMAL)));
		sFontStyles.put(FONT_STYLE_BOLD, Pair.create(R.string.sketch_fonttype_bold_txt, Typeface.create("sans-serif", Typeface.BOLD)));
	}

	private FontUtils() {
		// Do nothing
	}

	/**
	 * Initialize fonts
	 *
	 * @param context Context
	 */
	public static void init(final Context context) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A missing setting reads as 0, so on a first run the archive is always unpacked.
				final int version = Settings.getInstance().getInteger(PREINSTALLED_FONTS_VERSION, 0);
				if (version < CURRENT_FONTS_VERSION) {
					installPredefinedFonts(context);
				} else {
					sInstalledFamilies = extractFamilyItems(context);
				}
			}
		};

		AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
	}

	/**
	 * Get list of installed fonts family
	 *
	 * @return List of installed family
	 */
	public static List<String> getInstalledFamilies() {
		ArrayList<String> families = new ArrayList<String>();
		// Stays null until init's background work completes, and also when fonts.json is missing
		// or unparsable; both cases give an empty list.
		if (sInstalledFamilies != null) {
			for (int i = 0; i < sInstalledFamilies.length(); ++i) {
				try {
					JSONObject item = sInstalledFamilies.getJSONObject(i);
					families.add(item.getString("family"));
				} catch (JSONException e) {
					// A malformed entry is skipped and the loop goes on with the next one.
					Log.e("Sketch", "Failed to parse font items array", e);
				}
			}
		}

		return families;
	}

	/**
	 * Get list of installed font variants
	 *
	 * @param family Font family
	 * @return List of installed variants
	 */
	public static List<String> getFamilyVariants(String family) {
		ArrayList<String> variants = new ArrayList<String>();
		if (sInstalledFamilies != null) {
			for (int i = 0; i < sInstalledFamilies.length(); ++i) {
				try {
					JSONObject item = sInstalledFamilies.getJSONObject(i);
					// Only the first matching entry contributes variants; the break ends the scan
					// there.
					if (family.matches(item.getString("family"))) {
						JSONArray itemVariants = item.getJSONArray("variants");
						for (int j = 0; j < itemVariants.length(); ++j) {
							variants.add(itemVariants.getString(j));
						}

						break;
					}
				} catch (JSONException e) {
					Log.e("Sketch", "Failed to parse font items array", e);
				}
			}
		}

		return variants;
	}

	public static SketchFuture<Font> getFont(final Context context, final String family, final String variant) {
		// loadFont runs on AsyncTask's shared pool. The future is built with a Handler on the main
		// looper and is returned before the load finishes.
		SketchFuture<Font> future = new SketchFuture<Font>(new Handler(Looper.getMainLooper()), new Callable<Font>() {
			@Override
			public Font call() throws Exception {
				return loadFont(context, family, variant);
			}
		});
		AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
		return future;
	}

	public static Font loadFont(Context context, String family, String variant) {
		Font font = null;
		// An empty family means Roboto. A Roboto file under files/fonts is preferred, else the
		// platform typeface is used: variant Bold with no Roboto/700.ttf yields sans-serif bold,
		// and a variant that is not a style key, such as Italic, with no regular.ttf becomes
		// Regular.
		if (TextUtils.isEmpty(family)) {
			font = getRobotoVariant(context, variant);
			if (font == null) {
				if (variant == null || sFontStyles.get(variant) == null) {
					variant = FONT_STYLE_REGULAR;
				}
				font = new Font(FONT_FAMILY_ROBOTO, variant, sFontStyles.get(variant).second);
			}
		} else {
			File fontFamilyFile = getFamilyDir(context, family);
			File fontVariantFile = null;
			if (fontFamilyFile != null) {
				// Without a requested variant, fall back to the first installed one for the file lookup
				String fileVariant = variant;
				if (TextUtils.isEmpty(variant)) {
					final List<String> variants = getFamilyVariants(family);
					if (!variants.isEmpty()) {
						fileVariant = variants.get(0);
					}
				}

				// With no requested variant and no installed variants for the family, no file is
				// tried and the result is null.
				if (StringUtils.isNotEmpty(fileVariant)) {
					fontVariantFile = new File(fontFamilyFile, fileVariant + FONT_FILE_SUFFIX);
				}
			}

			// A missing or zero-length file gives null rather than a Font.
			if (fontVariantFile != null && fontVariantFile.exists() && fontVariantFile.length() > 0) {
				font = new Font(family, variant, Typeface.createFromFile(fontVariantFile));
			}
		}
		return font;
	}

	public static Font getSystemFont(String styleName) {
		// Returns a Font with an empty family name for the four known styles, and null for
		// anything else.
		if (styleName != null && sFontStyles.get(styleName) != null) {
			return new Font("", styleName, sFontStyles.get(styleName).second);
		}

		return null;
	}

	/**
	 * Translates a system style name to a Roboto weight variant: Bold gives 700, Light gives 300
	 * and Thin gives 100. Any other non-empty name gives regular, and null or empty gives null.
	 */
	public static String getRobotoBestMatchVariant(String systemStyle) {
		String variant = null;
		if (!TextUtils.isEmpty(systemStyle)) {
			switch (systemStyle) {
				case FONT_STYLE_BOLD:
					variant = "700";
					break;
				case FONT_STYLE_LIGHT:
					variant = "300";
					break;
				case FONT_STYLE_THIN:
					variant = "100";
					break;
				case FONT_STYLE_REGULAR:
				default:
					variant = "regular";
					break;
			}
		}
		return variant;
	}

	private static File getRootDir(Context context) {
		// Creates files/fonts on first use and returns null if it cannot be created, which every
		// caller treats as no fonts available.
		final File rootDir = new File(context.getFilesDir(), "fonts");
		if (!rootDir.exists()) {
			if (!rootDir.mkdirs()) {
				return null;
			}
		}

		return rootDir;
	}

	private static File getFamilyDir(Context context, String family) {
		if (!TextUtils.isEmpty(family)) {
			File familyRootDir = getRootDir(context);
			if (familyRootDir != null) {
				familyRootDir = new File(familyRootDir, family);
				// A missing family directory is created, so looking up an unknown family leaves an
				// empty directory behind.
				if (familyRootDir.exists() || familyRootDir.mkdirs()) {
					return familyRootDir;
				}
			}
		}

		return null;
	}

	private static Font getRobotoVariant(Context context, String variant) {
		final File fontFamilyFile = getFamilyDir(context, FONT_FAMILY_ROBOTO);
		if (fontFamilyFile != null && !TextUtils.isEmpty(variant)) {
			final String variantFileName;
			// Same style-to-weight mapping as getRobotoBestMatchVariant; unknown styles read
			// regular.ttf.
			switch (variant) {
				case FONT_STYLE_BOLD:
					variantFileName = "700" + FONT_FILE_SUFFIX;
					break;
				case FONT_STYLE_LIGHT:
					variantFileName = "300" + FONT_FILE_SUFFIX;
					break;
				case FONT_STYLE_THIN:
					variantFileName = "100" + FONT_FILE_SUFFIX;
					break;
				case FONT_STYLE_REGULAR:
				default:
					variantFileName = FONT_VARIANT_ROBOTO_REGULAR + FONT_FILE_SUFFIX;
					break;
			}

			final File familyFile = new File(fontFamilyFile, variantFileName);
			if (familyFile.exists() && familyFile.length() > 0) {
				return new Font(FONT_FAMILY_ROBOTO, variantFileName, Typeface.createFromFile(familyFile));
			}
		}

		return null;
	}

	private static JSONArray extractFamilyItems(Context context) {
		final File rootDir = getRootDir(context);
		if (rootDir != null) {
			final File familyListFile = new File(rootDir, "fonts.json");
			// A missing, empty or unparsable fonts.json gives null, which leaves the family lists
			// empty.
			if (familyListFile.exists() && familyListFile.length() > 0) {
				final String data = FileUtils.readFile(familyListFile);
				try {
					final JSONObject obj = new JSONObject(data);
					return obj.getJSONArray("items");
				} catch (JSONException e) {
					Log.e("Sketch", "Failed to parse fonts list", e);
				}
			}
		}

		return null;
	}

	private static void installPredefinedFonts(Context context) {
		final File rootDir = getRootDir(context);
		if (rootDir != null) {
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(context.getAssets().open("fonts.zip"));
				FileUtils.unzipFromStream(bis, rootDir);
				// Written only when the unzip returns without an IOException, so a failed unpack
				// is retried on the next init.
				Settings.getInstance().setInteger(PREINSTALLED_FONTS_VERSION, CURRENT_FONTS_VERSION);
				sInstalledFamilies = extractFamilyItems(context);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The asset stream is closed whether or not the unzip succeeded.
				FileUtils.closeQuietly(bis);
			}
		}
	}

	/**
	 * Result of a font lookup: the family and variant names its creator passed, plus the loaded
	 * typeface.
	 */
	public static class Font {
		public final String family;
		public final String variant;
		public final Typeface typeface;

		public Font(String family, String variant, Typeface typeface) {
			this.family = family;
			this.variant = variant;
			this.typeface = typeface;
		}
	}
}
