// Stand-in for the Sprinkles library, which no registry here serves (see README.md, stubs/).
package se.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.annotations.AutoIncrement;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Key;
import se.emilsjolander.sprinkles.annotations.Table;

/**
 * A row of the table named by the subclass's @Table. Its @Column fields, private ones too, are the
 * row's columns, and the @Key field identifies the row.
 */
public abstract class Model {

    /**
     * Updates the row with this @Key, or inserts a new one. An @AutoIncrement key that is still 0
     * is left to the database and takes the new row id.
     */
    public void save() {
        try {
            ContentValues values = new ContentValues();
            Field key = null;
            for (Field field : columns(getClass())) {
                if (field.isAnnotationPresent(Key.class)) {
                    key = field;
                    if (field.isAnnotationPresent(AutoIncrement.class) && field.getLong(this) == 0) {
                        continue;
                    }
                }
                Object value = field.get(this);
                String name = field.getAnnotation(Column.class).value();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else {
                    values.put(name, value.toString());
                }
            }
            String table = table(getClass());
            if (key != null && values.containsKey(key.getAnnotation(Column.class).value())
                    && Sprinkles.database.update(table, values, keyWhere(key), keyArgs(key)) > 0) {
                return;
            }
            long rowId = Sprinkles.database.insertOrThrow(table, null, values);
            if (key != null && key.isAnnotationPresent(AutoIncrement.class)) {
                key.setLong(this, rowId);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the row with this @Key.
     */
    public void delete() {
        try {
            for (Field field : columns(getClass())) {
                if (field.isAnnotationPresent(Key.class)) {
                    Sprinkles.database.delete(table(getClass()), keyWhere(field), keyArgs(field));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills the @Column fields from the cursor's current row; columns it lacks are left alone.
     */
    void load(Cursor cursor) throws IllegalAccessException {
        for (Field field : columns(getClass())) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).value());
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == long.class) {
                field.setLong(this, cursor.getLong(index));
            } else if (type == int.class) {
                field.setInt(this, cursor.getInt(index));
            } else {
                field.set(this, cursor.getString(index));
            }
        }
    }

    private String keyWhere(Field key) {
        return key.getAnnotation(Column.class).value() + " = ?";
    }

    private String[] keyArgs(Field key) throws IllegalAccessException {
        return new String[] {String.valueOf(key.get(this))};
    }

    static String table(Class<?> type) {
        return type.getAnnotation(Table.class).value();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
