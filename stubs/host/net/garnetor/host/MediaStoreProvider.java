/*
 * Stand-in for the phone's photo store (the MediaStore provider, authority "media"), which
 * Robolectric does not have. Backed by SQLite; images live as JPEG files under the external
 * Pictures folder. Thumbnails are never made: their table stays empty. Like a slow device, it can
 * hold back the reads of background threads (pauseReads), letting them through one at a time
 * (allowReads), so that a test can look at the screen while a scan runs.
 */
package net.garnetor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;
    /** The last process's store, closed when a new one starts. */
    private static SQLiteOpenHelper sLast;
    private static volatile Semaphore sReads;

    /** From now on each read from a background thread waits until allowReads lets it through. */
    public static void pauseReads() {
        sReads = new Semaphore(0);
    }

    /** Lets n background reads through. */
    public static void allowReads(int n) {
        sReads.release(n);
    }

    /** Ends the pause: background reads go through at once again. */
    public static void resumeReads() {
        Semaphore reads = sReads;
        sReads = null;
        reads.release(Integer.MAX_VALUE / 2);
    }

    @Override public boolean onCreate() {
        if (sLast != null) sLast.close();
        sReads = null;
        mHelper = new SQLiteOpenHelper(getContext(), "host_media_store", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, datetaken INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, orientation INTEGER DEFAULT 0,"
                        + " description TEXT, is_pending INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER,"
                        + " _data TEXT, kind INTEGER)");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sLast = mHelper;
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
    }

    /** Narrows the selection to the row of a ".../media/#" uri. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(last);
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        Semaphore reads = sReads;
        if (reads != null && Looper.myLooper() != Looper.getMainLooper()) {
            reads.acquireUninterruptibly();
        }
        Cursor c = mHelper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try {
            File file = File.createTempFile("IMG_", ".jpg", dir);
            v.put("_data", file.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        long now = System.currentTimeMillis();
        if (!v.containsKey("datetaken")) v.put("datetaken", now);
        if (!v.containsKey("date_added")) v.put("date_added", now / 1000);
        if (!v.containsKey("title")) v.put("title", v.getAsString("_display_name"));
        long id = mHelper.getWritableDatabase().insert("images", null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) {
        int n = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        String w = where(uri, selection);
        try (Cursor c = mHelper.getReadableDatabase().query(table(uri), new String[] {"_data"},
                w, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        }
        int n = mHelper.getWritableDatabase().delete(table(uri), w, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
