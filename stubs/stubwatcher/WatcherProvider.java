// Stand-in for the companion watcher app's provider (content://jp.zallatro.futabawatcher.provider/crawl)
// that DrawerWatcherFragment reads: the crawl rows live in an in-memory SQLite table, queried in the
// given sort order and deleted by the given selection. Tests and the start command register it.
package stubwatcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class WatcherProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE crawl (strKey TEXT, intThreadActive INTEGER, strThreadTitle TEXT, strThreadRes TEXT,"
            + " strThreadUrl TEXT, strThreadImageCat TEXT, strThreadImageThumb TEXT, strKeywordExtract TEXT,"
            + " strBoardKey TEXT, strBoardName TEXT, strBoardUrl TEXT, datUpdate INTEGER, datInsert INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("crawl", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("crawl", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("crawl", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("crawl", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/crawl";
    }
}
