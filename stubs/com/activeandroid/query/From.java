/*
 * Stand-in for ActiveAndroid, which no registry here serves: a SELECT over one model's table in
 * the small ORM in com.activeandroid. Values are bound as parameters.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    /** Adds a clause; several are joined with AND. */
    public From where(String clause, Object... args) {
        where.append(where.length() == 0 ? "" : " AND ").append('(').append(clause).append(')');
        for (Object arg : args) {
            arguments.add(sqlArgument(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = query(null)) {
            while (cursor.moveToNext()) {
                models.add((T) Model.fromCursor(type, cursor));
            }
        }
        return models;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        try (Cursor cursor = query("1")) {
            return cursor.moveToFirst() ? (T) Model.fromCursor(type, cursor) : null;
        }
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(Model.getDatabase(), Model.tableName(type), selection(),
                arguments.toArray(new String[0]));
    }

    private Cursor query(String limit) {
        return Model.getDatabase().query(Model.tableName(type), null, selection(), arguments.toArray(new String[0]),
                null, null, orderBy, limit);
    }

    private String selection() {
        return where.length() == 0 ? null : where.toString();
    }

    static String sqlArgument(Object arg) {
        return String.valueOf(Model.toSql(arg));
    }
}
