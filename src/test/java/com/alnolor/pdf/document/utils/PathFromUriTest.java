/*
 * Checks that PathFromUri.retrieve returns the path of a file Uri as it stands, and for a content
 * Uri returns the value the provider's cursor yields. Docs is registered under the authority
 * "docs" before the content lookups. A document it does not know must make retrieve throw.
 */
package com.alnolor.pdf.document.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PathFromUri.retrieve for file and content Uris. */
@RunWith(RobolectricTestRunner.class)
public class PathFromUriTest {
	/** Knows one document, /sdcard/a.pdf, as content://docs/1. */
	public static class Docs extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor's columns are the caller's projection. addRow with one value works only
			// when retrieve asks for a single column.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Any other path gets an empty cursor.
			if (uri.getPath().equals("/1"))
				cursor.addRow(new Object[] { "/sdcard/a.pdf" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void retrievesFileAndContentPaths() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals("/data/x.txt", PathFromUri.retrieve(resolver, Uri.parse("file:///data/x.txt")));
		// The provider must be registered before any content lookup. The file Uri above needs
		// none.
		Robolectric.buildContentProvider(Docs.class).create("docs");
		assertEquals("/sdcard/a.pdf", PathFromUri.retrieve(resolver, Uri.parse("content://docs/1")));
		// docs/2 yields an empty cursor, which makes retrieve throw a RuntimeException.
		assertThrows(RuntimeException.class, () -> PathFromUri.retrieve(resolver, Uri.parse("content://docs/2")));
	}
}
