/*
 * Opens files inside the granted storage tree by a relative path and hands the raw descriptor
 * number to the caller. The owning ParcelFileDescriptor stays in a table until closeFileDescriptor
 * releases it. Paths are resolved one name at a time through document queries against
 * snwExternalStorageManager's permitted tree, and setContext must be called first.
 */
package net.zaldetix.snwLibs;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.util.Locale;

public class snwFile {
	private static Context context = null;
	/**
	 * Keyed by the raw descriptor number, this table keeps each ParcelFileDescriptor referenced so
	 * that the number stays open.
	 */
	private static SparseArray<ParcelFileDescriptor> openFileDescriptors = new SparseArray<ParcelFileDescriptor>();

	public static void setContext(Context c) {
		context = c;
	}

	/**
	 * Negative or unknown numbers are ignored, close errors are swallowed, and the entry is
	 * removed regardless.
	 */
	public static void closeFileDescriptor(int fd) {
		if (fd < 0 || openFileDescriptors.get(fd) == null) {
			return;
		}

		ParcelFileDescriptor pfd = openFileDescriptors.get(fd);
		try {
			pfd.close();
		}
		catch (Throwable e) {
		}

		openFileDescriptors.remove(fd);
	}

	/**
	 * Handles only paths that start with external:, in any case, and strips the nine-character
	 * prefix, so External:DCIM/a.png looks up DCIM/a.png. Returns -1 for any other path, a missing
	 * name or an open failure.
	 */
	public static int getNativeFileDescriptor(String filePath) {
		int ret = -1;

		if (filePath.toLowerCase(Locale.ENGLISH).startsWith("external:")) {
			String path = filePath.substring(9);

			Uri treeUri = snwExternalStorageManager.getPermittedUri();
			String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
			Uri documentUri = findDocumentUri(path, treeUri, treeDocumentId);
			if (documentUri == null) {
				return ret;
			}

			ParcelFileDescriptor pfd = null;
			try {
				// The file is opened read-only.
				pfd = context.getContentResolver().openFileDescriptor(documentUri, "r");
			}
			catch (FileNotFoundException e) {
				pfd = null;
			}

			if (pfd != null) {
				ret = pfd.getFd();
				openFileDescriptors.put(ret, pfd);
			}
		}

		return ret;
	}

	// walks the path one segment at a time below the given document of the tree; null when a
	// segment names no child
	@TargetApi(21)
	private static Uri findDocumentUri(String path, Uri treeUri, String treeDocumentId) {
		final ContentResolver resolver = context.getContentResolver();
		final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocumentId);

		// Splits off only the first segment, so a/b/c.png gives a and b/c.png, and the rest is
		// resolved by recursion below the matched child.
		String[] splittedPath = path.split("/", 2);
		String documentId = null;
		
		Cursor cursor = resolver.query(childrenUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
				DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
		while (cursor.moveToNext()) {
			// Matches the child's name exactly and stops at the first hit.
			if (splittedPath[0].equals(cursor.getString(1))) {
				documentId = cursor.getString(0);
				break;
			}
		}
		cursor.close();
		if (documentId == null) {
			return null;
		}

		if (splittedPath.length >= 2) {
			return findDocumentUri(splittedPath[1], treeUri, documentId);
		}
		else {
			return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
		}
	}
}
