/*
 * Keeps the app's files in one namespace directory, either on external storage or in the app
 * cache, and resolves named subdirectories inside it. The first getDirectory call mounts storage:
 * mountStorage finds or creates the tree and fills mDirectoryPaths, which the temp, delete,
 * profile and save helpers then read. updateStorageState runs from a broadcast receiver, on mount
 * and before each save, and switches to cache storage once external media is not mounted. The
 * static saveFile does the byte copy that every save path ends in.
 */
package com.jaldelor.hookt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGIO;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class StorageManager
{
    /**
     * Names accepted by getDirectory; the gallery key is created on disk under the name held in
     * mGalleryDir, not under its own name.
     */
    public static final String DIRECTORY_TEMP = ".tmp";
    public static final String DIRECTORY_DOWNLOAD = "download";
    public static final String DIRECTORY_PROFILE = "profile";
    public static final String DIRECTORY_MESSAGE = "msg";
    public static final String DIRECTORY_GALLERY = "__gallery__";
    
    /**
     * Created by startWatchingStorage and used by stopWatchingStorage to unregister.
     */
    private BroadcastReceiver mStorageReceiver;

    private static final String MEDIA_SCAN_DISABLER = ".nomedia";

    private static final String SAVED_PREFIX_UNKNOWN = "unknown";
    private static final String SAVED_PREFIX_CAMERA = "camera";
    private static final String SAVED_PREFIX_LIBRARY = "library";
    private static final String SAVED_PREFIX_DRAWING = "drawing";
    
    private static final String NO_FILENAME_PART_SESSION = "nosession";

    /**
     * Subdirectories created under the namespace root; download is not in this list because it
     * resolves to the device storage root.
     */
    private ArrayList<String> mDirectories = null;
    /**
     * Key to absolute path; filled only by mountStorage and cleared at its start, and a key stays
     * absent if its directory could not be created.
     */
    private HashMap<String, String> mDirectoryPaths = null;
    /**
     * Set once mountStorage finishes, even if nothing could be created, so getDirectory does not
     * mount again.
     */
    private boolean mStorageMounted = false;
    /**
     * Latched: updateStorageState sets it to true and nothing sets it back to false.
     */
    private boolean mUseCacheStorage = false;

    private Context mContext = null;
    /**
     * Name of the root directory under device storage; mountStorage also matches it as a regular
     * expression.
     */
    private static final String NAMESPACE = airGConfig.getSDCardStorageDir();
    private String mGalleryDir;

    public StorageManager(Context context)
    {
        mContext = context;
        mGalleryDir = airGString.getStringResource(mContext.getResources(), R.string.hookt_gallery);
        mDirectories = new ArrayList<String>();
        mDirectories.add(DIRECTORY_MESSAGE);
        mDirectories.add(DIRECTORY_PROFILE);
        mDirectories.add(DIRECTORY_TEMP);
        mDirectories.add(DIRECTORY_GALLERY);

        mDirectoryPaths = new HashMap<String, String>();
    }

    public boolean isUsingCacheStorage()
    {
        return mUseCacheStorage;
    }

    public boolean isStorageMounted()
    {
        return mStorageMounted;
    }

    /**
     * Returns null for a null or unknown name, or when that directory could not be created; mounts
     * lazily on the first call.
     */
    public String getDirectory(String name)
    {
        if (name == null)
        {
            return null;
        }

        if (!mDirectories.contains(name) && !name.equals(DIRECTORY_DOWNLOAD))
        {
            return null;
        }

        if (!isStorageMounted())
        {
            mountStorage();
        }

        if (!mDirectoryPaths.containsKey(name))
        {
            return null;
        }

        return mDirectoryPaths.get(name);
    }

    /**
     * If the temp directory is unavailable, new File(null) throws and the catch returns null;
     * failures inside createTempFile also return null.
     */
    public File getTempFile(String prefix, String suffix)
    {
        try
        {
            return File.createTempFile(prefix, suffix, new File(getDirectory(DIRECTORY_TEMP)));
        }
        catch (Exception e)
        {
            airGLogger.e(e);
            return null;
        }
    }

    public File getTempFile()
    {
        // The suffix has no leading dot, so names end in "tmp" directly after the generated
        // digits.
        return getTempFile("hookt", "tmp");
    }

    public boolean isTempFile(File file)
    {
        return isTempFile(file.getAbsolutePath());
    }

    /**
     * The comparison ignores case and the temp path ends with "/", so a sibling such as ".tmpX"
     * does not match; this requires the temp directory to have been created.
     */
    public boolean isTempFile(String path)
    {
        String tmpPath = getDirectory(DIRECTORY_TEMP);
        return path.toLowerCase().startsWith(tmpPath.toLowerCase());
    }

    public boolean safeDeleteTempFile(File file)
    {
        String absPath = getDirectory(DIRECTORY_TEMP);
        return safeDelete(file, absPath);
    }

    public boolean safeDeleteTempFile(String absPath)
    {
        return safeDeleteTempFile(new File(absPath));
    }

    /**
     * Deletes only paths that start, ignoring case, with absPath, which defaults to the namespace
     * root; returns false when the file is outside that prefix or when delete fails, for example
     * on a non-empty directory.
     */
    public boolean safeDelete(File file, String absPath)
    {
        if (absPath == null)
        {
            absPath = getStorageDirectory();
        }

        // only allow deleting from our files directory!
        if (!file.getAbsolutePath().toLowerCase().startsWith(absPath.toLowerCase()))
        {
            airGLogger.w("Not deleting non-hookt file %s", file.getAbsolutePath());
            return false;
        }

        try
        {
            return file.delete();
        }
        catch (Exception e)
        {
            airGLogger.e(e);
        }

        return false;
    }

    public boolean safeDelete(File file)
    {
        return safeDelete(file, null);
    }

    public boolean safeDelete(String absPath)
    {
        return safeDelete(new File(absPath), null);
    }

    /**
     * Empties the named directory but keeps the directory itself; returns false for an unknown
     * name or one that was never created.
     */
    public boolean purgeDirectory(String name)
    {
        String messageDirectoryPath = getDirectory(name);

        if (messageDirectoryPath == null)
        {
            return false;
        }

        return airGFile.deleteDirectoryContents(messageDirectoryPath);
    }

    /**
     * Synchronized on the same lock as mountStorage, so the flag cannot change partway through a
     * mount.
     */
    private synchronized void updateStorageState()
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            mUseCacheStorage = true;
        }
    }

    /**
     * Checks the state once right away, because the receiver only fires on later mount or removal
     * events.
     */
    public void startWatchingStorage()
    {
        mStorageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateStorageState();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mContext.registerReceiver(mStorageReceiver, filter);

        updateStorageState();
    }

    /**
     * Must follow startWatchingStorage, which creates the receiver being unregistered.
     */
    public void stopWatchingStorage()
    {
        mContext.unregisterReceiver(mStorageReceiver);
    }

    /**
     * For example, a device root "/sdcard" and namespace "ns" give "/sdcard/ns/", with a trailing
     * slash that callers append names to.
     */
    private String getStorageDirectory()
    {
        return getDeviceStorageDirectory().getAbsolutePath() + "/" + NAMESPACE + "/";
    }

    private File getDeviceStorageDirectory()
    {
        return mUseCacheStorage ? mContext.getCacheDir() : Environment.getExternalStorageDirectory();
    }

    /**
     * Steps: refresh the cache flag, list the device root, then either reuse the namespace root
     * and create only the missing subdirectories or create the root and all subdirectories,
     * ensuring ".nomedia" in the root each time. Returns early once mounted, so a later switch to
     * cache storage does not rebuild the paths.
     */
    public synchronized void mountStorage()
    {
        updateStorageState();

        if (isStorageMounted())
        {
            return;
        }

        mDirectoryPaths.clear();

        File storageDirectory = getDeviceStorageDirectory();

        String[] storageDirectoryFiles = storageDirectory.list();

        // Find if root directory exists
        int l = (storageDirectoryFiles == null ? 0 : storageDirectoryFiles.length);
        // The root counts as existing only if the whole entry name matches NAMESPACE.
        boolean foundRootDirectory = false;

        for (int i = 0; i < l; i++)
        {
            if (storageDirectoryFiles[i].matches("^" + NAMESPACE + "$"))
            {
                foundRootDirectory = true;
                break;
            }
        }

        boolean addDownloadDirectoryPath = false;
        String absPath = getStorageDirectory();

        // Use the existing root directory, or create it if we didn't find it
        if (foundRootDirectory)
        {
            // The root already exists, so record what is present and create only what is missing.
            File appPath = airGFile.getFileFromPath(absPath);

            // media scanning disabler
            if (!mkNoMediaFile(appPath))
            {
                airGLogger.w("Failed to create media scan disabler in %s", appPath.getPath());
            }

            String[] existingDirectories = appPath.list();
            int count = existingDirectories.length;

            String directoryName = null;
            String dirPath = null;

            HashMap<String, Boolean> foundDirectories = new HashMap<String, Boolean>();

            for (int i = 0; i < count; i++)
            {
                dirPath = existingDirectories[i];

                if (dirPath != null)
                {
                    if (mDirectories.contains(dirPath))
                    {
                        // Add to our map of existing stuff
                        foundDirectories.put(dirPath, true);
                    }
                    else if (dirPath.equalsIgnoreCase(mGalleryDir)) 
                    {
                        foundDirectories.put(DIRECTORY_GALLERY, true);
                    }
                }
            }

            count = mDirectories.size();

            for (int i = 0; i < count; i++)
            {
                directoryName = mDirectories.get(i);

                if (directoryName != null)
                {
                    
                    // Translates the gallery key into its on-disk name; other keys are used as
                    // they are.
                    dirPath = directoryName.equalsIgnoreCase(DIRECTORY_GALLERY) ? mGalleryDir : directoryName;

                    // Existing directories are recorded without calling mkDir, because mkdirs
                    // returns false for a directory that already exists.
                    if (foundDirectories.containsKey(directoryName))
                    {
                        // A path recorded for a directory that already existed ends with "/", as
                        // does a path recorded for a newly created one.
                        mDirectoryPaths.put(directoryName, absPath + dirPath + "/");
                    }
                    else
                    {
                        File directoryPath = airGFile.getFileFromPath(absPath + dirPath + "/");

                        // A failed creation leaves the key unmapped, so getDirectory returns null
                        // for that name.
                        if (mkDir(directoryPath))
                        {
                            mDirectoryPaths.put(directoryName, directoryPath.getAbsolutePath() + "/");
                        }
                    }
                }
            }

            addDownloadDirectoryPath = true;
        }
        else
        {
            // The root is missing, so create it and then every subdirectory; if the root cannot be
            // made, nothing is recorded.
            File appPath = airGFile.getFileFromPath(absPath);

            if (mkDir(appPath))
            {
                int count = mDirectories.size();
                String directoryName = null;
                String dirPath = null;

                // media scanning disabler
                if (!mkNoMediaFile(appPath))
                {
                    airGLogger.w("Failed to create media scan disabler in %s", appPath.getPath());
                }

                for (int i = 0; i < count; i++)
                {
                    directoryName = mDirectories.get(i);

                    if (directoryName != null)
                    {
                        dirPath = directoryName.equalsIgnoreCase(DIRECTORY_GALLERY) ? mGalleryDir : directoryName;

                        File directoryPath = airGFile.getFileFromPath(absPath + "/" + dirPath + "/");

                        if (mkDir(directoryPath))
                        {
                            mDirectoryPaths.put(directoryName, directoryPath.getAbsolutePath() + "/");
                        }
                    }
                }

                addDownloadDirectoryPath = true;
            }
        }

        if (addDownloadDirectoryPath)
        {
            // Download maps to the device storage root itself, not to the namespace, and has no
            // trailing slash; it is added only when the root existed or was created.
            mDirectoryPaths.put(DIRECTORY_DOWNLOAD, storageDirectory.getAbsolutePath());
        }

        mStorageMounted = true;
    }

    /**
     * Accepts only an entry named exactly ".nomedia".
     */
    private static final FilenameFilter sNOMEDIA_FILTER = new FilenameFilter()
    {
        public boolean accept(File dir, String name)
        {
            return MEDIA_SCAN_DISABLER.equals(name);
        }
    };

    /**
     * Returns false both on error and when the directory already existed, since mkdirs reports
     * only new creation.
     */
    private boolean mkDir(File dirPath)
    {
        boolean done = false;

        try
        {
            if (dirPath.mkdirs())
            {
                done = true;
            }
        }
        catch (Exception e)
        {
            airGLogger.e(e.getMessage());
        }

        return done;
    }

    /**
     * Returns true if ".nomedia" is already present; otherwise creates it, and createNewFile
     * reports false if something appeared in the meantime.
     */
    private boolean mkNoMediaFile(File inDir)
    {
        File[] fileList = inDir.listFiles(sNOMEDIA_FILTER);

        if (fileList.length > 0)
        {
            return true;
        }

        File nomedia = new File(inDir.getAbsolutePath() + "/" + MEDIA_SCAN_DISABLER);

        try
        {
            airGLogger.d("creating %s", nomedia.getAbsolutePath());
            return nomedia.createNewFile();
        }
        catch (IOException e)
        {
            airGLogger.e("Unable to create media scan disabler file %s", nomedia.getAbsolutePath());
            return false;
        }
    }

    /**
     * Returns a file URI string such as "file:/.../myProfilePic.jpg" only when that file exists;
     * otherwise returns null.
     */
    public String getProfileImageUri()
    {
        String profileImageDirectory = getDirectory(DIRECTORY_PROFILE);

        if (profileImageDirectory == null)
        {
            return null;
        }

        File file = airGFile.getFileFromPath(profileImageDirectory + "myProfilePic.jpg");

        if (!file.exists())
        {
            return null;
        }

        return file.toURI().toString();
    }

    /**
     * The contact's image is looked up as id plus ".jpg" in the profile directory.
     */
    public String getContactProfileImageUri(String id)
    {
        if (id == null)
        {
            return null;
        }

        String profileImageDirectory = getDirectory(DIRECTORY_PROFILE);

        if (profileImageDirectory == null)
        {
            return null;
        }

        File file = airGFile.getFileFromPath(profileImageDirectory + id + ".jpg");

        if (!file.exists())
        {
            return null;
        }

        return file.toURI().toString();
    }
    
    public boolean deleteProfileImage()
    {
        String profileImageDirectory = getDirectory(DIRECTORY_PROFILE);

        if (profileImageDirectory == null)
        {
            return false;
        }

        return airGFile.deleteFile(profileImageDirectory + "myProfilePic.jpg");
    }

    public boolean deleteContactProfileImage(String id)
    {
        if (id == null)
        {
            return false;
        }

        String profileImageDirectory = getDirectory(DIRECTORY_PROFILE);

        if (profileImageDirectory == null)
        {
            return false;
        }

        return airGFile.deleteFile(profileImageDirectory + id + ".jpg");
    }

    /**
     * Overwrites any previous picture because replaceExisting is true; the extension comes from
     * the source path.
     */
    public String saveProfileImage(String fromUrl)
    {
        if (fromUrl == null)
        {
            return null;
        }

        return saveFile(fromUrl, DIRECTORY_PROFILE, "myProfilePic", false, true);
    }

    /**
     * Passes no file name, so the destination is the download directory itself and the static
     * saveFile adds the source's name; an existing file of that name is kept and its URI is
     * returned.
     */
    public String saveDownloadFile(String fromUrl)
    {
        if (fromUrl == null)
        {
            return null;
        }

        return saveFile(fromUrl, DIRECTORY_DOWNLOAD, null, false, false);
    }

    public String saveMessageFile(String fromUrl, String fromFilenameMorePart, Conversation.StorageSourceType source)
    {
        if (fromUrl == null)
        {
            return null;
        }

        return saveFile(fromUrl, DIRECTORY_MESSAGE, getSaveMessageFileName(fromFilenameMorePart, source), false, false);
    }

    /**
     * For example, CAMERA, "abc" and a clock of 1000 ms give "camera_abc_1000", and a null part
     * gives "camera_nosession_1000"; saveFile appends the extension later.
     */
    public String getSaveMessageFileName(String fromFilenameMorePart, Conversation.StorageSourceType source)
    {
        String newFileName = null;

        switch (source)
        {
        case CAMERA:
            newFileName = SAVED_PREFIX_CAMERA;
            break;
        case LIBRARY:
            newFileName = SAVED_PREFIX_LIBRARY;
            break;
        case DRAWING:
            newFileName = SAVED_PREFIX_DRAWING;
            break;
        default:
            airGLogger.w("Unhandled StorageSourceType: " + source.toString(), null);
            newFileName = SAVED_PREFIX_UNKNOWN;
        }

        newFileName += "_";
        newFileName += (fromFilenameMorePart == null ? NO_FILENAME_PART_SESSION : fromFilenameMorePart);
        newFileName += "_";
        newFileName += System.currentTimeMillis();

        return newFileName;
    }

    /**
     * Resolves the target directory by name, adds newFileName plus the source extension when a
     * name is given, then delegates the copy.
     */
    private String saveFile(String fromUrl, String destinationDir, String newFileName, boolean removeSource, boolean replaceExisting)
    {
        updateStorageState();

        if (fromUrl == null || destinationDir == null)
        {
            return null;
        }

        String toUrl = getDirectory(destinationDir);

        if (toUrl == null)
        {
            return null;
        }

        if (newFileName != null)
        {
            toUrl = airGFile.normalizeDirectoryPath(toUrl) + newFileName;

            String ext = airGFile.getFileExtension(fromUrl);

            if (ext != null)
            {
                toUrl = toUrl + ext;
            }
        }

        return saveFile(fromUrl, toUrl, removeSource, replaceExisting);
    }

    /**
     * The index is one past the last '/', so 0 means there is no slash and length means a trailing
     * slash; both are rejected. For example, "/a/b.jpg" gives 3 and the name "b.jpg".
     */
    public static String saveFileToFolder(String fromUrl, String folder )
    {
        
        int slashPosition = fromUrl.lastIndexOf('/')+1;
        String fileUrl = null;
        if ( slashPosition > 0 && slashPosition < fromUrl.length() )
        {
            String imgFileName = fromUrl.substring(slashPosition);
            String toUrl = airGFile.normalizeDirectoryPath(folder); 
            String targetFileName = toUrl+imgFileName;
            fileUrl = saveFile( fromUrl, targetFileName, false, false );
        }
        else
        {
            airGLogger.e("Invalid source file name ");
        }


        return fileUrl;
    }

    /**
     * Copies fromUrl to toUrl and returns the destination as a file URI string, or null on any
     * failure. A directory destination gets the source's file name appended. An existing file is
     * returned untouched unless replaceExisting is true, in which case it is deleted first. The
     * source is deleted only after the copy is confirmed.
     */
    public static String saveFile(String fromUrl, String toUrl, boolean removeSource, boolean replaceExisting)
    {
        if (fromUrl == null || toUrl == null)
        {
            airGLogger.e("Invalid destination path");
            return null;
        }

        File sourceFile = airGFile.getFileFromPath(fromUrl);

        if (sourceFile == null || !sourceFile.exists())
        {
            airGLogger.e("Invalid source file");
            return null;
        }

        File destinationFile = airGFile.getFileFromPath(toUrl);

        if (destinationFile == null)
        {
            airGLogger.e("Could not create destination file");
            return null;
        }

        if (destinationFile.isDirectory())
        {
            String fileName = airGFile.getFileName(fromUrl);

            if (fileName == null || fileName.length() == 0)
            {
                airGLogger.e("Could not get file name");
                return null;
            }

            destinationFile = airGFile.getFileFromPath(airGFile.normalizeDirectoryPath(toUrl) + fileName);
        }

        if (destinationFile.exists())
        {
            if (!replaceExisting)
            {
                return destinationFile.toURI().toString();
            }

            if (!airGFile.deleteFile(destinationFile))
            {
                airGLogger.e("Could not delete old file");
                return null;
            }
        }

        FileOutputStream destinationStream = null;
        FileInputStream source = null;

        try
        {
            // If either stream fails to open, both are closed and nothing is copied.
            destinationStream = new FileOutputStream(destinationFile);
            source = new FileInputStream(sourceFile);
        }
        catch (Exception e)
        {
            airGLogger.e(e);
            airGIO.closeOutputStream(destinationStream);
            airGIO.closeInputStream(source);
            return null;
        }

        // write the source stream to the destination
        int bytesRead = 0;
        byte[] buffer = new byte[BUFFER_SIZE];

        try
        {
            do
            {
                // read returns -1 at end of stream; zero-length reads write nothing and the loop
                // continues.
                bytesRead = source.read(buffer);

                if (bytesRead > 0)
                {
                    destinationStream.write(buffer, 0, bytesRead);
                }
            }
            while (bytesRead != -1);

            destinationStream.flush();
        }
        catch (Exception ex)
        {
            airGLogger.e(ex);
            // Closes the output before deleting, so the partial copy can be removed.
            airGIO.closeOutputStream(destinationStream);
            airGFile.deleteFile(destinationFile);
            return null;
        }
        finally
        {
            airGIO.closeOutputStream(destinationStream);
            airGIO.closeInputStream(source);
        }

        // Existence is checked with a fresh File before the source is removed, so the source
        // survives if the copy cannot be found.
        destinationFile = airGFile.getFileFromPath(destinationFile.getAbsolutePath());

        if (!destinationFile.exists())
        {
            airGLogger.e("Saved file does not exist");
            return null;
        }

        if (removeSource)
        {
            airGFile.deleteFile(sourceFile);
        }

        return destinationFile.toURI().toString();
    }

    /**
     * Read chunk size in bytes for the copy loop.
     */
    private static final int BUFFER_SIZE = 10240;
}
