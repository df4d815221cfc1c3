/*
 * Serves one fixed PDF from the app's cache directory as read-only content to whichever app is
 * handed its URI, reporting every URI as a PDF. The other provider operations do nothing, so the
 * provider can only be read through openFile.
 */
package de.cyveren.bkkATUGesundheitMobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the downloaded PDF from the app's private cache to the viewer that the intent grants it to. */
public class Z35PdfProvider extends ContentProvider {
	/**
	 * Must match the name the download is written under in the cache directory, because openFile
	 * looks for exactly this file.
	 */
	static final String FILE_NAME = "tempAWOyyy.pdf";

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The uri and mode are ignored, so every URI this provider serves opens the same cached
		// file read-only, and ParcelFileDescriptor.open throws FileNotFoundException when no
		// download exists yet.
		return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), FILE_NAME),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/pdf";
	}

	@Override
	public boolean onCreate() {
		// Returning true tells Android the provider is ready.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
