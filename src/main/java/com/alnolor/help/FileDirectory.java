package com.alnolor.help;

import android.content.Context;

import java.io.File;

/**
 * The app's folders: the temporary one for the .jbg pages, the preview .bmp pages and log.txt,
 * and the office renderer's library and fonts.
 */
public class FileDirectory {
	public static File getTempDir(Context context) {
		File dir = new File(context.getFilesDir(), "temp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The path of libName in the app's native library folder, or null when it is not there; the
	 * folder dirName (the renderer's fonts) is made if missing.
	 */
	public static String checkLibFile(Context context, String dirName, String libName) {
		File fonts = new File(context.getFilesDir(), dirName);
		if (!fonts.exists()) {
			fonts.mkdirs();
		}
		File lib = new File(context.getApplicationInfo().nativeLibraryDir, libName);
		return lib.exists() ? lib.getAbsolutePath() : null;
	}

	/**
	 * The font files in the renderer's docs_ttf folder.
	 */
	public static String[] getFonts(Context context) {
		File[] files = new File(context.getFilesDir(), "docs_ttf").listFiles();
		if (files == null) {
			return new String[0];
		}
		String[] fonts = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			fonts[i] = files[i].getAbsolutePath();
		}
		return fonts;
	}
}
