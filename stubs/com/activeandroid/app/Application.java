/*
 * Stand-in for ActiveAndroid, which no registry here serves: the application class of the small
 * ORM in com.activeandroid; it opens the database when the application starts.
 */
package com.activeandroid.app;

import com.activeandroid.Model;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Model.initialize(this);
    }

    @Override
    public void onTerminate() {
        Model.dispose();
        super.onTerminate();
    }
}
