/*
 * Gives the version name compiled into the build; the context is not read.
 */
package pl.pw.btool.utils;

import android.content.Context;

import pl.pw.btool.BuildConfig;

public class AppVersion {

    public static String get(Context ctx) {
        return BuildConfig.VERSION_NAME;
    }
}
