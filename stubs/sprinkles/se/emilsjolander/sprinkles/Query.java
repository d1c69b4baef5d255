// Stand-in for the Sprinkles library, which no registry here serves (see README.md, stubs/).
package se.emilsjolander.sprinkles;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads rows back into models. Arguments are bound as SQL parameters.
 */
public final class Query<T extends Model> {

    private final Class<T> type;
    private final String sql;
    private final String[] args;

    private Query(Class<T> type, String sql, Object... args) {
        this.type = type;
        this.sql = sql;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
    }

    /**
     * Every row of the model's table.
     */
    public static <T extends Model> Query<T> all(Class<T> type) {
        return new Query<>(type, "SELECT * FROM " + Model.table(type));
    }

    /**
     * The first row that the query returns, or null.
     */
    public static <T extends Model> T one(Class<T> type, String sql, Object... args) {
        Result<T> rows = new Query<>(type, sql, args).get();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Result<T> get() {
        Result<T> rows = new Result<>();
        Cursor cursor = Sprinkles.database.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                T row = type.newInstance();
                row.load(cursor);
                rows.add(row);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    public static class Result<T> extends ArrayList<T> {
        public List<T> asList() {
            return this;
        }
    }
}
