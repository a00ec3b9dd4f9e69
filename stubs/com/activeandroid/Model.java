/*
 * Stand-in for ActiveAndroid, which no registry here serves: a small ORM over
 * android.database.sqlite with the members this project calls. Tables come from the @Table and
 * @Column annotations of the models that the manifest's AA_MODELS meta-data names; every save and
 * delete notifies the model's content URI, so cursor loaders reload.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Model {
    private static Context context;
    private static SQLiteDatabase database;

    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    public final void save() {
        ContentValues values = new ContentValues();
        for (Field field : columnFields(getClass())) {
            values.putObject(field.getAnnotation(Column.class).name(), toSql(read(field, this)));
        }
        if (mId == null) {
            // If the insert fails, insertOrThrow throws SQLException here, whereas ActiveAndroid
            // calls insert, which returns -1, and stores that -1 as the id.
            mId = database.insertOrThrow(tableName(getClass()), null, values);
        } else {
            database.update(tableName(getClass()), values, idName(getClass()) + " = ?", new String[]{mId.toString()});
        }
        notifyChange(getClass());
    }

    public final void delete() {
        database.delete(tableName(getClass()), idName(getClass()) + " = ?", new String[]{String.valueOf(mId)});
        notifyChange(getClass());
    }

    public static void delete(Class<? extends Model> type, long id) {
        Model model = load(type, id);
        if (model != null) {
            model.delete();
        }
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(idName(type) + " = ?", id).executeSingle();
    }

    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    // ---- what the rest of the stand-in shares ----

    /** Opens the database and creates the tables of the AA_MODELS classes. */
    public static void initialize(Context appContext) {
        context = appContext;
        final List<Class<? extends Model>> models = new ArrayList<>();
        try {
            // Without AA_MODELS this stub throws; ActiveAndroid instead scans the application's
            // classes for Model subclasses when that meta-data is absent.
            String names = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("AA_MODELS");
            for (String name : names.split(",")) {
                models.add(Class.forName(name.trim()).asSubclass(Model.class));
            }
        } catch (Exception e) {
            throw new IllegalStateException("AA_MODELS meta-data must name the model classes", e);
        }
        // The database name and version 1 are fixed here, and onUpgrade below does nothing;
        // ActiveAndroid reads AA_DB_NAME and AA_DB_VERSION from the meta-data and runs the SQL
        // scripts in assets/migrations on upgrade.
        database = new SQLiteOpenHelper(appContext, "Application.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<? extends Model> model : models) {
                    createTable(db, model);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static void dispose() {
        database.close();
        database = null;
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static Context getContext() {
        return context;
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    public static String idName(Class<?> type) {
        return type.getAnnotation(Table.class).id();
    }

    public static void notifyChange(Class<? extends Model> type) {
        context.getContentResolver().notifyChange(ContentProvider.createUri(type, null), null);
    }

    /** The value as SQLite stores it: booleans as 0/1, dates as epoch milliseconds, models as ids. */
    public static Object toSql(Object value) {
        if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Model) return ((Model) value).getId();
        return value;
    }

    /** Builds a model from the current row of a cursor over all of its table's columns. */
    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            // Every call builds a new instance; ActiveAndroid first reuses the object its entity
            // cache holds for that id, so two loads of one row give two distinct objects here.
            T model = type.getDeclaredConstructor().newInstance();
            ((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow(idName(type)));
            for (Field field : columnFields(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                if (!cursor.isNull(index)) {
                    field.set(model, fromSql(field.getType(), cursor, index));
                } else if (!field.getType().isPrimitive()) {
                    field.set(model, null);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e);
        }
    }

    private static Object fromSql(Class<?> type, Cursor cursor, int index) {
        if (type == String.class) return cursor.getString(index);
        if (type == Integer.class || type == int.class) return cursor.getInt(index);
        if (type == Long.class || type == long.class) return cursor.getLong(index);
        if (type == Float.class || type == float.class) return cursor.getFloat(index);
        if (type == Double.class || type == double.class) return cursor.getDouble(index);
        if (type == Boolean.class || type == boolean.class) return cursor.getInt(index) != 0;
        if (type == Date.class) return new Date(cursor.getLong(index));
        if (Model.class.isAssignableFrom(type)) return load(type.asSubclass(Model.class), cursor.getLong(index));
        // Enums, byte arrays and types with a registered TypeSerializer fail here, though
        // ActiveAndroid maps them.
        throw new IllegalArgumentException("Unsupported column type " + type);
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == Float.class || type == float.class || type == Double.class || type == double.class) return "REAL";
        return "INTEGER";
    }

    private static void createTable(SQLiteDatabase db, Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                .append(" (").append(idName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> indexes = new ArrayList<>();
        for (Field field : columnFields(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            if (column.notNull()) sql.append(" NOT NULL");
            if (column.unique()) sql.append(" UNIQUE");
            if (Model.class.isAssignableFrom(field.getType())) {
                sql.append(" REFERENCES ").append(tableName(field.getType())).append('(').append(idName(field.getType()))
                        .append(") ON DELETE ").append(column.onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
            }
            if (column.index()) indexes.add(column.name());
        }
        db.execSQL(sql.append(')').toString());
        for (String name : indexes) {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_" + tableName(type) + "_" + name + " ON " + tableName(type) + " (" + name + ")");
        }
    }

    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object read(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
