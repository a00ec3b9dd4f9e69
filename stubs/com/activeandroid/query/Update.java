/*
 * Stand-in for ActiveAndroid, which no registry here serves: an UPDATE of one model's table in
 * the small ORM in com.activeandroid. Values are bound as parameters.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private String where;
    private final List<Object> arguments = new ArrayList<>();

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String set, Object... args) {
        this.set = set;
        addArguments(args);
        return this;
    }

    public Update where(String where, Object... args) {
        this.where = where;
        addArguments(args);
        return this;
    }

    public void execute() {
        Model.getDatabase().execSQL("UPDATE " + Model.tableName(type) + " SET " + set
                + (where == null ? "" : " WHERE " + where), arguments.toArray());
        Model.notifyChange(type);
    }

    private void addArguments(Object[] args) {
        for (Object arg : args) {
            arguments.add(From.sqlArgument(arg));
        }
    }
}
