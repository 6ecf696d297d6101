/*
 * A read-only content provider that opens the downloaded update APK for the installer. It rebuilds
 * the file path from the "identity" string in the "papiago_updates" preferences and the app's
 * external Downloads directory. Query, insert, delete and update do nothing and return null or 0.
 */
package nl.elnofen.papiago;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves content://<package>.updates/apk, the file that UpdateController.download() wrote, to the installer. */
public final class UpdateProvider extends ContentProvider {
    /**
     * Keeps no state, so there is nothing to set up.
     */
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The release identity is "version_code:sha256"; download() names the file by its version_code.
        String identity = getContext().getSharedPreferences("papiago_updates", Context.MODE_PRIVATE).getString("identity", "");
        File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Fails for any path other than /apk, when no identity is stored (the empty default), or
        // when external storage gives no directory.
        if (!"/apk".equals(uri.getPath()) || identity.isEmpty() || directory == null) throw new FileNotFoundException(uri.toString());
        // For example, identity "25:<hash>" gives papiago-update-25.apk.
        File apk = new File(directory, "papiago-update-" + identity.split(":")[0] + ".apk");
        // The requested mode is ignored: the file is always opened read-only, and a missing file
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The same APK MIME type is returned for every uri.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
