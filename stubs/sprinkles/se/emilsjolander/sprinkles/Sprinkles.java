// Stand-in for the Sprinkles library, which no registry here serves (see README.md, stubs/).
package se.emilsjolander.sprinkles;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the database that Model and Query work on. The app opens it, with its own schema, at
 * start-up.
 */
public final class Sprinkles {

    static SQLiteDatabase database;

    private Sprinkles() {
    }

    public static void init(SQLiteDatabase db) {
        database = db;
    }
}
