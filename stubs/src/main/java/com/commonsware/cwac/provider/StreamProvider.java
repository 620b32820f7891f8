/*
 * Stand-in for CommonsWare's StreamProvider, which is not served from a registry: the provider the
 * manifest declares and the static getUriForFile the app calls, handing the work on to the support
 * library's FileProvider (paths from its android.support.FILE_PROVIDER_PATHS meta-data).
 */
package com.commonsware.cwac.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class StreamProvider extends FileProvider {

    private static Context context;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        StreamProvider.context = context.getApplicationContext();
    }

    /** A content Uri for the file, under the given provider authority. */
    public static Uri getUriForFile(String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
