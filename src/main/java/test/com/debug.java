/*
 * Thin static wrappers over android.util.Log: d and e without a tag log under "debug", and every
 * tagged form passes its tag straight through; ii and ee log exactly as i and e do.
 */
package test.com;

import android.util.Log;

/**
 * Log helpers: the one-argument forms log under the tag "debug", ii and ee are the info and error
 * forms that the APDU exchange uses.
 */
public class debug {
    static final String TAG = "debug";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void ii(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void ee(String tag, String msg) {
        Log.e(tag, msg);
    }
}
