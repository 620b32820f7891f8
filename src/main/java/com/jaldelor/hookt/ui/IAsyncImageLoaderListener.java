package com.jaldelor.hookt.ui;

import android.graphics.Bitmap;

/**
 * listener interface for completion results of an async
 * img load
 */
public interface IAsyncImageLoaderListener {
    /**
     *
     * @param userObject the user object associated with the load
     * @param img the result image
     */
    void imageLoaded(Object userObject, Bitmap img);
}
