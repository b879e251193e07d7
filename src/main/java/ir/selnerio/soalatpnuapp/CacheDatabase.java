/*
 * Stores strings in a single SQLite key/value table and looks them up by exact key. getValue and
 * putValue use the key as given. getCachedValue and putCachedValue build their key from two parts
 * plus the pairs of a JSON object, so a read must pass the same parts and an equivalent object.
 * Every access holds databaseLock and closes the database before returning.
 */
package ir.selnerio.soalatpnuapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheDatabase extends SQLiteOpenHelper {
    /**
     * Guards each open-query-close sequence, so no method here closes the database while another
     * method of this class is using it.
     */
    final Object databaseLock = new Object();

    public CacheDatabase(Context context) {
        super(context, "SoalatPNU", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cache ( " +
                "pkey VARCHAR(200) PRIMARY KEY, " +
                "pval TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {
        // Any version change drops the table, so all cached values are discarded rather than
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS cache");
        onCreate(db);
    }

    public String getValue(String key) {
        synchronized (databaseLock) {
            String ret = null;
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("cache",
                    new String[]{"pval"},
                    " pkey = ?",
                    new String[]{key},
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(0);
                }
                cursor.close();
            }
            // The database is closed after every call and reopened by the next getReadableDatabase
            // or getWritableDatabase.
            db.close();
            return ret;
        }
    }

    public String getCachedValue(String key1, String key2, JSONObject obj) {
        synchronized (databaseLock) {
            String ret = null;
            StringBuilder builder = new StringBuilder();
            // Pairs are appended in the order obj.keys() yields them. An entry whose getString
            // throws is left out of the key.
            Iterator<String> keys1 = obj.keys();
            while (keys1.hasNext()) {
                String key = keys1.next();
                try {
                    String val = obj.getString(key);
                    builder.append("&");
                    builder.append(key);
                    builder.append("=");
                    builder.append(val);
                } catch (JSONException e) {
                }
            }

            // Example: key1 "courses", key2 "list" and {"page":"1"} give "courses-list-&page=1".
            // An empty object gives "courses-list-".
            String key = key1 + "-" + key2 + "-" + builder;

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("cache",
                    new String[]{"pval"},
                    " pkey = ?",
                    new String[]{key},
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(0);
                }
                cursor.close();
            }
            db.close();
            return ret;
        }

    }

    public void putValue(String key, String val) {
        // A null value returns early without touching the stored row, so putValue cannot clear a
        // key.
        if (val == null) {
            return;
        }
        synchronized (databaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("pkey", key);
            values.put("pval", val);
            // replace inserts the row or overwrites the one with the same pkey, keeping one value
            // per key.
            db.replace("cache", null, values);
            db.close();
        }
    }

    public void putCachedValue(String key1, String key2, JSONObject obj, String val) {
        synchronized (databaseLock) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> keys1 = obj.keys();
            while (keys1.hasNext()) {
                String key = keys1.next();
                try {
                    String val2 = obj.getString(key);
                    builder.append("&");
                    builder.append(key);
                    builder.append("=");
                    builder.append(val2);
                } catch (JSONException e) {
                }
            }

            // This key must be built exactly as getCachedValue builds it, or the stored value is
            // never found. Unlike putValue, a null val is stored here as NULL and reads back as
            // null.
            String key = key1 + "-" + key2 + "-" + builder;
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("pkey", key);
            values.put("pval", val);
            db.replace("cache", null, values);
            db.close();
        }
    }

    /**
     * defaultVal is returned both when the key is missing and when its stored value is NULL.
     */
    public String getValueOrDefault(String key, String defaultVal) {
        String ret = getValue(key);
        if (ret == null) {
            return defaultVal;
        } else {
            return ret;
        }
    }

}
