package com.jaldelor.hookt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.squareup.picasso.MemoryPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class FileUtils {
    /** Standard public directories on external storage */
    public enum PublicFolder {
        /**
         * Each constant wraps the matching Environment directory name and is resolved by
         * getPublicFolder.
         */
        PICTURES(Environment.DIRECTORY_PICTURES), ALARMS(Environment.DIRECTORY_ALARMS),
        DCIM(Environment.DIRECTORY_DCIM), DOWNLOADS(Environment.DIRECTORY_DOWNLOADS),
        MOVIES(Environment.DIRECTORY_MOVIES), MUSIC(Environment.DIRECTORY_MUSIC),
        NOTIFICATIONS(Environment.DIRECTORY_NOTIFICATIONS), PODCASTS(Environment.DIRECTORY_PODCASTS),
        RINGTONES(Environment.DIRECTORY_RINGTONES);

        private final String dirName;

        PublicFolder(String publicDir) {
            dirName = publicDir;
        }
    }

    /** Ensures there is a file; if a directory, delete it and create file instead */
    public static boolean ensureFileExists(final File filename) throws IOException {
        if (filename.exists()) {
            if (filename.isFile())
                return true;

            // delete() fails on a non-empty directory, in which case false is returned and nothing
            // is created.
            if (!filename.delete())
                return false;
        }

        // filename must have a parent path. Missing parent directories are created before the
        // file.
        File parentDir = filename.getParentFile();
        if (parentDir.exists() || parentDir.mkdirs())
            return filename.createNewFile();

        return false;
    }
    
    /** Ensures that a directory exists; if a file with the same name exists, delete it and create it */
    public static boolean ensureDirExists(final File dirName) {
        if (dirName.exists()) {
            if (dirName.isDirectory())
                return true;

            if (!dirName.delete())
                return false;
        }

        // This returns false if the path cannot be freed or the directories cannot be made.
        return dirName.mkdirs();
    }

    /**
     * Gets a public folder in the app name space
     */
    public static File getPublicFolder(String appName, PublicFolder folder) {
        // The result is the <public dir>/<appName> directory. It is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(folder.dirName), appName);
    }

    /**
     * Returns a new picture file in the application's public directory under DIRECTORY_PICTURES. May 
     * create the file and its parent directories if they do not exist.
     * 
     * @param prefix prefix of the filename
     * @param extension appended to the filename
     * @param ensureExists create the file on disk
     * @throws IOException
     */
    public static File getNewPublicPictureFile(
            String appName, final String prefix, final String extension, final boolean ensureExists)
            throws IOException {
        return getNewFile(getPublicFolder(appName, PublicFolder.PICTURES), prefix, extension, ensureExists);
    }

    /**
     * Returns a new file in the given folder. Will not overwrite existing
     * 
     * @param dir
     *            the folder within which to create the file
     * @param prefix
     *            prefix of the filename, followed by a random part. Can be empty or null
     * @param extension
     *            appended to the filename
     * @param ensureExists
     *            create it on disk, don't just return the potential
     * @return a new File
     * @throws IOException
     */
    public static File getNewFile(final File dir, final String prefix, final String extension, boolean ensureExists)
            throws IOException {
        File filename;
        String localname;
        do {
            // The last 12 hex characters of a 36-character UUID string. The loop tries new names
            // until one does not exist yet.
            final String unique = UUID.randomUUID().toString().substring(24);
            // No dot is inserted. prefix "tmp", random part "5f3a9c2b7d10" and extension "jpg"
            // give "tmp5f3a9c2b7d10jpg", so callers include the dot themselves if they want one.
            localname = String.format(Locale.ENGLISH, "%s%s%s", TextUtils.isEmpty(prefix) ? "" : prefix, unique,
                    extension);
            filename = new File(dir, localname);
        } while (filename.exists());

        if (ensureExists)
            ensureFileExists(filename);

        return filename;
    }
    
    /**
     * Gets this application's external cache directory
     * @return null if the directory could not be created
     */
    public static File getExternalCacheDir(final Context context) {
        File filesDir = context.getExternalFilesDir(null); // may be null
        
        // Without an external files directory, a relative "Android/data/<package>" path is used
        // instead.
        if (filesDir == null) {
            final String filesDirName = String.format(Locale.ENGLISH, "Android/data/%s", context.getPackageName());
            filesDir = new File(filesDirName);
            ensureDirExists(filesDir);
        }

        final File cacheDir = new File(filesDir, "cache");
        ensureDirExists(cacheDir);
        // The result is null only when the cache directory neither exists nor can be created.
        return ensureDirExists(cacheDir) ? cacheDir : null;
    }

	public static File getTempFile(final Context context, final String extension,
			final boolean ensureExists, final boolean onSD) throws IOException {
		File cacheDir = null;
		
		if (onSD) {
			cacheDir = getExternalCacheDir(context);
		} else {
			cacheDir = context.getCacheDir();
		}
		
		// This returns null rather than throwing when the chosen cache directory is unavailable.
		if(cacheDir == null) return null;
		
		return getNewFile(cacheDir, "tmp", extension, ensureExists);
	}
    
	public static Uri getTempFileUri(final Context context, final String extension,
			final boolean ensureExists, final boolean onSD) throws IOException {
		final File file = getTempFile(context, extension, ensureExists, onSD);
		return file == null ? null : Uri.fromFile(file);
	}

	@Nullable
    public static File uriToFile(final Context context, final Uri uri) {
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            return contentUriToFile(context, uri);
        } else {
            return new File(uri.getPath());
        }
    }
    
    /** Converts the contents of the content uri to a local file
     * @param context data rights 
     * @param uri pointer to data
     * @return null if an exception occurred
     */
    @Nullable
    public static File contentUriToFile(final Context context, final Uri uri) {
        try {
            // The image is decoded and re-encoded, so the resulting file is a JPEG at quality 70,
            // not the original bytes. The memory policies keep the bitmap out of Picasso's memory
            // cache.
            final Bitmap picture = PicassoUtil.external(uri).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get();
            // The copy goes to the internal cache (onSD false) under a "tmp" name.
            final File localfile = FileUtils.getTempFile(context, "jpg", true, false);
            
            final FileOutputStream fos = new FileOutputStream(localfile);
            picture.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
            return localfile;            
            
        } catch (final IOException e) {
        	e.printStackTrace();
        }
        
        return null;
    }
}
