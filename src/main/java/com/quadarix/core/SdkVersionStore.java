/*
 * Saves the SDK version name and code into a private SharedPreferences file. The write runs on a
 * single background executor, created on the first save.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.SharedPreferences;

final class SdkVersionStore {

    static SingleThreadExecutor executor;

    static void saveSdkVersion( Context context, String sdkVersion, int sdkVersionCode){

        if( executor == null ){
            executor = new SingleThreadExecutor();
        }

        executor.execute( () -> writeSdkVersion(context, sdkVersion, sdkVersionCode));
    }

    private static void writeSdkVersion( Context context, String sdkVersion, int sdkVersionCode){
        SharedPreferences prefs = context.getSharedPreferences( "com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString( "MISDKVersion", sdkVersion);
        edit.putInt( "MISDKVersionCode", sdkVersionCode);
        // apply commits to memory at once and writes to disk in the background, so the task
        // finishes before the data is persisted.
        edit.apply();
    }
}
