package de.velverex.virustotaluplink;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import se.emilsjolander.sprinkles.Sprinkles;

/**
 * Opens the database that VirusTotalFile records are kept in before any screen or the service
 * starts.
 */
public class ScannerApplication extends Application
{
    private static final String CREATE_FILES = "CREATE TABLE Files ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, name TEXT, size INTEGER, uploaded INTEGER, "
            + "md5 TEXT, sha1 TEXT, sha256 TEXT, positives INTEGER, total INTEGER, report TEXT, state INTEGER)";

    @Override
    public void onCreate()
    {
        super.onCreate();
        SQLiteOpenHelper helper = new SQLiteOpenHelper(this, "files.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_FILES);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        Sprinkles.init(helper.getWritableDatabase());
    }
}
