/*
 * Stand-in for ActiveAndroid, which no registry here serves: the start of a query in the small
 * ORM in com.activeandroid.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
