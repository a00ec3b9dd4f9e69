/*
 * Gates debug and verbose logging on a static level that starts at INFO and can be lowered once,
 * at class load, from the first line of a file named epx.debug.level in external storage.
 */
package com.fenrozo.epx.scanning.internal;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Debug {
    public static int debugLevel = Log.INFO;

    public static void debug(String tag, String message) {
        // DEBUG ranks below INFO, so with the default level these messages are dropped.
        if (debugLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message, Throwable t) {
        if (debugLevel <= Log.DEBUG) {
            Log.d(tag, message, t);
        }
    }

    static {
        setDefaultDebugLevel();
    }

    public static void setDefaultDebugLevel() {
        File path = Environment.getExternalStorageDirectory();
        File file = new File(path, "epx.debug.level");
        FileReader fileReader;
        try {
            fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line = bufferedReader.readLine();
            // Closed at once: an empty file gives a null line, which throws below.
            bufferedReader.close();
            Log.d("Debug", "Got line " + line);
            // String.matches needs the whole line to match: "2" sets VERBOSE, "debug" sets DEBUG,
            // and anything else such as "info" leaves the level as it was.
            if (line.matches("verbose|VERBOSE|2")) {
                Log.d("Debug", "Setting debug level to VERBOSE");
                debugLevel = Log.VERBOSE;
            }
            if (line.matches("debug|DEBUG|3")) {
                Log.d("Debug", "Setting debug level to DEBUG");
                debugLevel = Log.DEBUG;
            }
        } catch (Exception e) {
            // A missing or unreadable file also lands here and leaves the current level untouched.
            ;
        }
    }

    public static void verbose(String tag, String message) {
        if (debugLevel <= Log.VERBOSE) {
            Log.d(tag, message);
        }
    }

    public static void verbose(String tag, String message, Throwable t) {
        if (debugLevel <= Log.VERBOSE) {
            Log.d(tag, message, t);
        }
    }
}
