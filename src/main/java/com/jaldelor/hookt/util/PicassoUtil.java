/*
 * Keeps two Picasso instances built once by init. The messages accessors use their own instance.
 * posts, contacts, drawable and external all share the misc instance and its cache. init must run
 * before any accessor, since until then the getters return null.
 */
package com.jaldelor.hookt.util;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class PicassoUtil {
    private static boolean initialized = false;
    private static Picasso messages;
    private static Picasso misc;
    
    public static synchronized void init(Context context) {
        // Repeated calls return early, so the instances are built only once.
        if(initialized) {
            return;
        }
    
        misc = new Picasso.Builder(context).debugging(false)
                .build();

        messages = new Picasso.Builder(context).debugging(false)
                .build();

        initialized = true;
    }
    
    /**
     * Synchronized like init, so a caller on another thread sees the instances that init assigned.
     */
    public static synchronized Picasso posts() {
        return misc;
    }
    
    public static synchronized RequestCreator posts(Uri uri) {
        return posts().load(uri);
    }
    
    public static synchronized RequestCreator posts(int drawableResourceId) {
        return posts().load(drawableResourceId);
    }
    
    public static synchronized Picasso contacts() {
        return misc;
    }
    
    public static synchronized RequestCreator contacts(Uri uri) {
        return contacts().load(uri);
    }
    
    public static synchronized RequestCreator contacts(int drawableResourceId) {
        return contacts().load(drawableResourceId);
    }
    
    public static synchronized Picasso messages() {
        return messages;
    }
    
    public static synchronized RequestCreator messages(Uri uri) {
        return messages().load(uri);
    }
    
    public static synchronized RequestCreator messages(int drawableResourceId) {
        return messages().load(drawableResourceId);
    }
    
    public static synchronized Picasso drawable() {
        return misc;
    }
    
    public static synchronized RequestCreator drawable(int drawableResourceId) {
        return drawable().load(drawableResourceId);
    }
    
    /**
     * Uses misc directly instead of going through an accessor.
     */
    public static synchronized RequestCreator external(Uri uri) {
        return misc.load(uri);
    }
}
