/*
 * Extends the server API callback with onInsert, which receives a Uri.
 */
package com.jaldelor.hookt.serverapi;

import android.net.Uri;

public interface ISendMessageCallback extends IServerAPICallback {
    @SuppressWarnings("javadoc")
    void onInsert(Uri uri);
}
