package de.solnebex.appear2media.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.solnebex.appear2media.content.ContentPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * DbHelper stores preview content packages together with their source keys and timestamps in a local SQLite
 * database.
 */
public class DbHelper extends SQLiteOpenHelper {
    public final static long INVALID_TIMESTAMP = -1;
    private static final String TABLE_NAME_PREVIEW_CONTENT_PACKAGE = "PREVIEW_CONTENT_PACKAGE";
    private static final String DATABASE_NAME = "appear2media_plugin.db";
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_CREATE_PREVIEW_CONTENT_PACKAGE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PREVIEW_CONTENT_PACKAGE
                    + " (_id INTEGER PRIMARY KEY, content_package_key TEXT, source_key TEXT, version TEXT, "
                    + "title TEXT, descr TEXT, image_path TEXT, timestamp TEXT)";
    private static final String TABLE_DROP_PREVIEW_CONTENT_PACKAGE = "DROP TABLE IF EXISTS "
            + TABLE_NAME_PREVIEW_CONTENT_PACKAGE;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE_PREVIEW_CONTENT_PACKAGE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, which discards all stored packages
        // instead of migrating them.
        db.execSQL(TABLE_DROP_PREVIEW_CONTENT_PACKAGE);
        this.onCreate(db);
    }

    /**
     * Checks if the given preview content package is already stored inside the db. If not, it will be inserted,
     * otherwise it will be updated.
     */
    public void insertOrUpdatePreviewContentPackage(String contentPackageKey, String sourceKey, ContentPackage entry) {
        SQLiteDatabase dbWrite = getWritableDatabase();

        // A null source key is stored as the empty string, because "source_key = ?" never matches
        // NULL. Every lookup does the same mapping, so null and "" refer to the same row.
        if (sourceKey == null) {
            sourceKey = "";
        }

        /*
         * First check for entries with same key and source key
         */
        int id = -1;
        // Only the first matching row is used. The table has no unique constraint on the key pair,
        // so this lookup is what keeps the pair at one row.
        Cursor cursor =
                dbWrite.rawQuery("SELECT * FROM " + TABLE_NAME_PREVIEW_CONTENT_PACKAGE
                        + " WHERE content_package_key = ? AND source_key = ?", new String[]{contentPackageKey,
                        sourceKey});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column 0 is _id, the first column in the CREATE statement, so SELECT * puts it
                // at index 0.
                id = cursor.getInt(0);
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("content_package_key", contentPackageKey);
        values.put("source_key", sourceKey);
        values.put("version", entry.version);
        values.put("title", entry.title);
        values.put("descr", entry.descr);
        values.put("image_path", entry.imagePath);
        // Every insert or update resets the timestamp to INVALID_TIMESTAMP, so getTimestamp
        // reports "-1" until updateContentPackageTimestamp runs again.
        values.put("timestamp", String.valueOf(INVALID_TIMESTAMP));

        if (id < 0) {
            dbWrite.insert(TABLE_NAME_PREVIEW_CONTENT_PACKAGE, null, values);
        } else {
            dbWrite.update(TABLE_NAME_PREVIEW_CONTENT_PACKAGE, values, "_id = ?", new String[]{String.valueOf(id)});
        }

        // The handle is closed after each call, so every public method opens the database again
        // through the helper.
        dbWrite.close();
    }

    /**
     * Tries to delete the preview content package with the given keys if exists.
     */
    public void deletePreviewContentPackage(String contentPackageKey, String sourceKey) {
        if (sourceKey == null) {
            sourceKey = "";
        }

        SQLiteDatabase dbRead = getReadableDatabase();
        // Deletes every row with this key pair. Nothing happens if none match.
        dbRead.execSQL("DELETE FROM " + TABLE_NAME_PREVIEW_CONTENT_PACKAGE
                + " WHERE content_package_key = ? AND source_key = ?", new String[]{contentPackageKey, sourceKey});
        dbRead.close();
    }

    /**
     * Retrieve the PreviewContentPackage with the given ContentPackage key
     * and source key if stored in the database.
     * 
     * @return a {@link ContentPackage} if found or null.
     */
    public ContentPackage getPreviewContentPackage(String contentPackageKey, String sourceKey) {
        ContentPackage foundContentPackage = null;
        if (sourceKey == null) {
            sourceKey = "";
        }

        SQLiteDatabase dbRead = getReadableDatabase();
        Cursor cursor =
                dbRead.rawQuery("SELECT * FROM " + TABLE_NAME_PREVIEW_CONTENT_PACKAGE
                        + " WHERE content_package_key = ? AND source_key = ?", new String[]{contentPackageKey,
                        sourceKey});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                foundContentPackage = new ContentPackage();
                // Indexes 3 to 6 follow the CREATE column order: version, title, descr,
                // image_path. Adding or reordering columns would shift every index used here.
                foundContentPackage.version = cursor.getString(3);
                foundContentPackage.title = cursor.getString(4);
                foundContentPackage.descr = cursor.getString(5);
                foundContentPackage.imagePath = cursor.getString(6);
            }
            cursor.close();
        }
        dbRead.close();
        return foundContentPackage;
    }

    /**
     * Returns all stored PreviewContentPackages. The returned list
     * contains the preview content package keys, source keys and timestamps.
     * If no PreviewContentPackage has ever been stored an empty
     * list will be returned.
     */
    public List<ContentValues> getAllPreviewContentPackages() {
        List<ContentValues> retList = new ArrayList<ContentValues>();

        SQLiteDatabase dbRead = getReadableDatabase();
        Cursor cursor =
                dbRead.rawQuery("SELECT * FROM " + TABLE_NAME_PREVIEW_CONTENT_PACKAGE, new String[]{});
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop does not
        // run and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();

            values.put("content_package_key", cursor.getString(1));
            values.put("source_key", cursor.getString(2));
            // Column 7 is timestamp. The value is the string from the row, either "-1" or epoch
            // seconds.
            values.put("timestamp", cursor.getString(7));
            retList.add(values);

            cursor.moveToNext();
        }
        cursor.close();
        dbRead.close();

        return retList;
    }

    /**
     * Updates the saved timestamp of the content package with the given
     * content package key and source key. Returns true if everything went
     * fine. Otherwise false
     */
    public boolean updateContentPackageTimestamp(String contentPackageKey, String sourceKey) {
        boolean updateDone = false;
        SQLiteDatabase dbWrite = getWritableDatabase();

        if (sourceKey == null) {
            sourceKey = "";
        }

        /*
         * Get content package row
         */
        int id = -1;
        Cursor cursor =
                dbWrite.rawQuery("SELECT * FROM " + TABLE_NAME_PREVIEW_CONTENT_PACKAGE
                        + " WHERE content_package_key = ? AND source_key = ?", new String[]{contentPackageKey,
                        sourceKey});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }

            // No row matched, so nothing is written and false is returned.
            if (id < 0) {
                cursor.close();
                dbWrite.close();
                return updateDone;
            }

            ContentValues values = new ContentValues();
            values.put("content_package_key", contentPackageKey);
            values.put("source_key", sourceKey);
            // The other columns are copied unchanged from the existing row, so only the timestamp
            // actually changes.
            values.put("version", cursor.getString(3));
            values.put("title", cursor.getString(4));
            values.put("descr", cursor.getString(5));
            values.put("image_path", cursor.getString(6));
            // Seconds since epoch, stored as text. For example, 1700000000123 ms becomes
            // "1700000000".
            values.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            dbWrite.update(TABLE_NAME_PREVIEW_CONTENT_PACKAGE, values, "_id = ?", new String[]{String.valueOf(id)});
            updateDone = true;

            cursor.close();
        }

        dbWrite.close();
        return updateDone;
    }

    /**
     * Returns the timestamp of the selected content package. If no one is
     * found an empty string will be returned. The timestamp is in seconds
     * since epoch, or -1 if it has not been updated yet.
     */
    public String getTimestamp(String contentPackageKey, String sourceKey) {
        // The empty string means no row was found, which is different from "-1" for a row that
        // exists but has never had its timestamp updated.
        String timeStamp = "";
        if (sourceKey == null) {
            sourceKey = "";
        }

        SQLiteDatabase dbRead = getReadableDatabase();
        Cursor cursor =
                dbRead.rawQuery("SELECT * FROM " + TABLE_NAME_PREVIEW_CONTENT_PACKAGE
                        + " WHERE content_package_key = ? AND source_key = ?", new String[]{contentPackageKey,
                        sourceKey});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                timeStamp = cursor.getString(7);
            }
            cursor.close();
        }
        dbRead.close();
        return timeStamp;
    }
}
