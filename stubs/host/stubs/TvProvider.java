// Stand-in for Android's TV provider (TvContract's authority "android.media.tv"), which
// Robolectric lacks: the channels table in an in-memory SQLite database, registered under
// Robolectric by Host.install.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Serves the channels table from an in-memory SQLite database, whatever URI the caller passes.
 */
public class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, input_id TEXT,"
                + " display_name TEXT, display_number TEXT, original_network_id INTEGER,"
                + " transport_stream_id INTEGER, service_id INTEGER, service_type TEXT,"
                + " internal_provider_data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike Android's TV provider, a single-channel or programs URI still reads the whole
        // channels table here.
        return db.query("channels", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return TvContract.Channels.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(TvContract.Channels.CONTENT_URI, db.insert("channels", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("channels", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("channels", values, selection, selectionArgs);
    }
}
