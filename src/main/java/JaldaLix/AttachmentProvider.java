package JaldaLix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.worklight.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AttachmentProvider extends ContentProvider {
	Logger LOGGER = Logger.getInstance(AttachmentProvider.class.getName());

	public static final String AUTHORITY = ".attachments";
	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate() {
		String packageName = getContext().getPackageName();

		uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
		uriMatcher.addURI(packageName + AUTHORITY, "*", 1);
		return true;
	}

	/**
	 * Opens an attachment stored by PostOffice in the cache storage folder.
	 */
	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException {
		switch (uriMatcher.match(uri)) {
		case 1:

			File f = attachmentFile( uri );
			if (f == null) {
				throw new FileNotFoundException("Unsupported uri: "
						+ uri.toString());
			}
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open( f, ParcelFileDescriptor.MODE_READ_ONLY );
			/*
			 * Return a ParcelFileDescriptor to a client that requests the file
			 */
			return pfd;

		default:
			throw new FileNotFoundException("Unsupported uri: "
					+ uri.toString());
		}
	}

	/*
	 * Returns the MIME type of the file from the URI, based on the file name extension.
	 */
	@Override
	public String getType(Uri uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
		// Get a MimeTypeMap object
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// From the MimeMap object, get the MIME type
		return mime.getMimeTypeFromExtension(extension);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// A null projection asks for the default columns: the name and size of an openable file.
		if (projection == null)
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] values = new Object[ projection.length ];

		File f = attachmentFile(uri);
		long fileSize = (f != null) ? f.length() : 0L;

		for (int index = 0; index < projection.length; index++)
		{
			if (projection[index].compareToIgnoreCase(OpenableColumns.DISPLAY_NAME) == 0)
				values[index] = uri.getLastPathSegment();

			else if (projection[index].compareToIgnoreCase(OpenableColumns.SIZE) == 0)
				values[index] = fileSize;
		}
		cursor.addRow(values);
		return cursor;
	}

	/*
	 * Resolves the attachment named by the URI inside the attachments folder,
	 * or returns null if the name points outside of it.
	 */
	private File attachmentFile(Uri uri) {
		File base = new File(getContext().getCacheDir() + PostOffice.STORAGE_FOLDER);
		String name = uri.getLastPathSegment();
		if (name == null) {
			return null;
		}
		File f = new File(base, name);
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			if (f.getCanonicalPath().startsWith(basePath)) {
				return f;
			}
		} catch (IOException e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
