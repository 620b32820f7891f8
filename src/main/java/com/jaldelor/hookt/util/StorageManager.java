/*
 * Manages an app folder tree on external storage: a namespace folder directly under the device
 * storage root holds message, profile, temp and gallery subfolders, and their absolute paths are
 * cached in a map. The shared instance builds that map in initialize(), creating missing folders
 * and a .nomedia marker. A broadcast receiver clears the initialized flag on media mount, removal
 * or eject, so the next getDirectory call rebuilds the map. Save methods resolve a logical folder
 * key through getDirectory, build a target name, and hand off to the static saveFile, which copies
 * bytes and returns a file URI. Deletion helpers delete only paths that start with an expected
 * folder.
 */
package com.jaldelor.hookt.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.Conversation;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.service.CommunicationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class StorageManager {
	/**
	 * Coarse categories derived from Environment.getExternalStorageState(); only Writable counts
	 * as mounted in this class.
	 */
	public static enum ExternalStorageState {Writable, ReadOnly, UsbStorage, Unavailable}
	
	/**
	 * Name of the app folder directly under the external storage root; initialize also uses it as
	 * a whole-string regular expression when scanning the root listing.
	 */
	public static final String NAMESPACE = airGConfig.getSDCardStorageDir();
	
	/**
	 * Logical folder keys passed to getDirectory; all but DIRECTORY_GALLERY are also the on-disk
	 * folder names, and DIRECTORY_DOWNLOAD is not in mDirectories but maps to the storage root
	 * itself.
	 */
	public static final String DIRECTORY_MESSAGE  = "msg";
	public static final String DIRECTORY_PROFILE  = "profile";
	public static final String DIRECTORY_GALLERY  = "__gallery__"; // maps to the localized gallery directory name
	public static final String DIRECTORY_DOWNLOAD = "download";
	public static final String DIRECTORY_TEMP     = ".tmp";
	
	/**
	 * Name prefixes used by getSaveMessageFileName, one per capture source.
	 */
	private static final String SAVED_PREFIX_LIBRARY = "library";
	private static final String SAVED_PREFIX_CAMERA = "camera";
	private static final String SAVED_PREFIX_DRAWING = "drawing";
	private static final String SAVED_PREFIX_UNKNOWN = "unknown";
	
	private static StorageManager sInstance = null;
	
	/**
	 * Copy buffer for saveFile: 10 * 1024 = 10240 bytes per read.
	 */
	private static final int BUFFER_SIZE = 10 * 1024;
	
	/**
	 * An empty file with this name keeps the media scanner from indexing the folder; mkNoMediaFile
	 * places one in the namespace folder.
	 */
	private static final String MEDIA_SCAN_DISABLER = ".nomedia";
	/**
	 * Used in generated message file names in place of a null session id.
	 */
	private static final String NO_FILENAME_PART_SESSION = "nosession";
	
	/**
	 * Accepts only the exact marker name, so listFiles with this filter returns at most that one
	 * entry.
	 */
	private static final FilenameFilter sNOMEDIA_FILTER = new FilenameFilter() {				
		@Override
		public boolean accept(File dir, String filename) {
			return MEDIA_SCAN_DISABLER.equals(filename);
		}
	};
	
	/**
	 * Localized on-disk name of the gallery folder, read from a string resource; the
	 * DIRECTORY_GALLERY key maps to it.
	 */
	private String mGalleryDir;
	/**
	 * Logical subfolder keys that initialize registers or creates; download is not in this list.
	 */
	private ArrayList<String> mDirectories           = null;
	/**
	 * Maps each logical key to an absolute path ending in '/', except download, which holds the
	 * storage root path with no trailing slash; cleared and rebuilt by initialize.
	 */
	private HashMap<String, String> mDirectoryPaths = null;
	private BroadcastReceiver mStorageReceiver      = null;
	/**
	 * volatile, so a write by the receiver is visible to threads that read the flag in
	 * getDirectory.
	 */
	private volatile boolean mInitialized      		= false;
	/**
	 * Application context, so the singleton does not hold an Activity; the receiver is also
	 * registered on it.
	 */
	private Context mContext                        = null;
	
	/**
	 * Creates the shared instance on the first call and registers the storage receiver; later
	 * calls ignore the context argument.
	 */
	public static StorageManager getInstance(Context context){
		if (sInstance == null){
			sInstance = new StorageManager(context);
			sInstance.initialize();
			sInstance.startWatchingStorage();
		}
		
		return sInstance;
	}
	
	/**
	 * Builds the folder list and an empty path map, then attempts initialization; if storage is
	 * not writable, mInitialized stays false and getDirectory retries later.
	 */
	private StorageManager(Context context) {
		mContext = context.getApplicationContext();

		mGalleryDir = airGString.getStringResource(mContext.getResources(), R.string.hookt_gallery);
		
		mDirectories = new ArrayList<String>();
		mDirectories.add(DIRECTORY_MESSAGE);
		mDirectories.add(DIRECTORY_PROFILE);
		mDirectories.add(DIRECTORY_TEMP);
		mDirectories.add(DIRECTORY_GALLERY);
		
		mDirectoryPaths = new HashMap<String, String>();
		
		mInitialized = false;
		
		initialize();
	}
	
	/**
	 * True only for MEDIA_MOUNTED; read-only storage or storage shared over USB counts as not
	 * mounted.
	 */
	public static boolean isStorageMounted(){
		return (ExternalStorageState.Writable == getExternalStorageState());
	}
	
	/**
	 * Any platform state other than mounted, shared or mounted-read-only, such as removed or
	 * unmounted, becomes Unavailable.
	 */
	public static ExternalStorageState getExternalStorageState() {
		ExternalStorageState externalStorageState;
		
		String storageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) 
			externalStorageState = ExternalStorageState.Writable;
		else if (Environment.MEDIA_SHARED.equals(storageState)) 
			externalStorageState = ExternalStorageState.UsbStorage;
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) 
			externalStorageState = ExternalStorageState.ReadOnly;
		else
			externalStorageState = ExternalStorageState.Unavailable;
			
		return externalStorageState;
	}
	
	/**
	 * Returns the cached path for a logical key. The result is null when the key is null or
	 * unknown, when its folder could not be created, or when storage is not writable. If the cache
	 * was invalidated, initialize runs first, so the result reflects the current mount. Example:
	 * after a mount, getDirectory("msg") gives "<root>/<NAMESPACE>/msg/".
	 */
	public String getDirectory(String which){
		String result = null;
		if (which != null){
			if (mInitialized == false)
				initialize();
			
			if (mInitialized) {					
				// Download is accepted separately because it is not in mDirectories; containsKey
				// yields null for folders that mkDir failed to create.
				if ((mDirectories.contains(which) || which.equals(DIRECTORY_DOWNLOAD)) && mDirectoryPaths.containsKey(which)){
					result = mDirectoryPaths.get(which);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Creates a uniquely named empty file in the temp folder. Any failure returns null, including
	 * an unavailable temp folder, since new File((String) null) throws a NullPointerException that
	 * is caught here.
	 */
	public File getTempFile(String prefix, String suffix){
		File result = null;
		try {
			result = File.createTempFile(prefix, suffix, new File(getDirectory(DIRECTORY_TEMP)));
		}
		catch(Exception e) {
			airGLogger.e(e);
		}
		
		return result;
	}
	
	public File getTempFile(){
		// createTempFile uses the suffix as given, so these names end in "tmp" rather than ".tmp".
		return getTempFile("hookt", "tmp");
	}
	
	/**
	 * Case-insensitive prefix test against the temp folder path; returns false when storage is
	 * unavailable. path must be non-null.
	 */
	public boolean isTempFile(String path){
		final String tempDir = getDirectory(StorageManager.DIRECTORY_TEMP);
		
		if (tempDir == null)
			return false;
		
		return path.toLowerCase().startsWith(tempDir.toLowerCase());
	}
	
	/**
	 * Deletes only files under the temp folder; if the temp path is null, safeDelete falls back to
	 * the whole namespace folder.
	 */
	public boolean safeDeleteTempFile(File file){
		final String tempDir = getDirectory(StorageManager.DIRECTORY_TEMP);
		return safeDelete(file, tempDir);
	}
	
	public boolean safeDeleteTempFile(String path) {
		return safeDeleteTempFile(new File(path));
	}
	
	/**
	 * Deletes nothing outside actualDirectory and logs a warning instead; the check is a
	 * case-insensitive string prefix test on the absolute path. Returns true only when File.delete
	 * succeeds, which fails for non-empty folders. A null actualDirectory means the namespace root
	 * "<root>/<NAMESPACE>/".
	 */
	public boolean safeDelete(File file, String actualDirectory) {
		boolean success = false;
		
		// if not specified, use the app storage directory
		if (actualDirectory == null)
		{
		    actualDirectory = this.getStorageDirectory();
		}
		
		if (!(file.getAbsolutePath().toLowerCase().startsWith(actualDirectory.toLowerCase()))) {
		    airGLogger.w("Not deleting non-hookt file %s", file.getAbsolutePath());
		} else {
			try {
				success = file.delete();
			}
			catch(Exception e) {
				airGLogger.e(e);
			}
		}
		
		return success;
	}
	
	public boolean safeDelete(File file) {
	    return safeDelete(file, null);
	}
	
	public boolean safeDelete(String filePath) {
	    return safeDelete(new File(filePath), null);
	}
	
	/**
	 * Resolves the key first, so an unknown key or unavailable storage returns false without
	 * touching the disk.
	 */
	public boolean purgeDirectory(String directoryName) {
		boolean result = false;
		final String directoryPath = getDirectory(directoryName);
		if (directoryPath != null) {
			result = airGFile.deleteDirectoryContents(directoryPath);
		}
		
		return result;
	}
	
	/**
	 * Registers at most one receiver; repeated calls do nothing until stopWatchingStorage clears
	 * the field.
	 */
	public void startWatchingStorage(){		
		if (mStorageReceiver == null){
			mStorageReceiver = new BroadcastReceiver(){
				// Each of the three media events invalidates the cache, so the next getDirectory
				// call rebuilds paths against the new mount. Only a mount also starts
				// CommunicationService with the "storageMounted" action.
				@Override
				public void onReceive(Context context, Intent intent) {
					// invalidate our data
					mInitialized = false;
					
					if (intent != null) {
						final String action = intent.getAction();

						if (Intent.ACTION_MEDIA_MOUNTED.equals(action)){
							// pass to the service
							final Intent msgIntent = new Intent(context, CommunicationService.class);
							msgIntent.setAction("storageMounted");
	
							context.startService(msgIntent);
						}
					}
				}};
			
			final IntentFilter intentFilter = new IntentFilter();
			// Media broadcasts carry a file: URI as data, and an IntentFilter with no data scheme
			// would match none of them.
			intentFilter.addDataScheme("file");
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			
			mContext.registerReceiver(mStorageReceiver, intentFilter);
		}
	}
	
	/**
	 * Clearing the field lets startWatchingStorage register again, and the null check keeps
	 * unregisterReceiver from running twice on the same receiver.
	 */
	public void stopWatchingStorage(){
		if (mStorageReceiver != null){
			mContext.unregisterReceiver(mStorageReceiver);
			mStorageReceiver = null;
		}
	}
	
	/**
	 * Namespace path with a trailing slash: root "/x" gives "/x/<NAMESPACE>/".
	 */
	private String getStorageDirectory(){
		return new StringBuilder()
			.append(getDeviceStorageDirectory().getAbsolutePath())
			.append('/')
			.append(NAMESPACE)
			.append('/')
			.toString();
	}
	
	private File getDeviceStorageDirectory(){
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * When storage is writable and the cache is invalid, rebuilds mDirectoryPaths from scratch and
	 * marks it valid. When storage is not writable, it only clears the flag, and getDirectory
	 * ignores the map while the flag is false.
	 */
	protected synchronized void initialize(){
		// first, make sure storage is mounted
		if (!isStorageMounted()){
			mInitialized = false;
			return;
		}
		
		if (!mInitialized) {
			mDirectoryPaths.clear();
			
			boolean addDownloadDir = false;
			final File deviceStorageDirectory = getDeviceStorageDirectory();
			
			// namespace directory is found underneath the device storage directory
			// get the list of all the 1st-tier directories based on the device storage directory
			final String[] storageDirectoryFiles = deviceStorageDirectory.list();
			final int len = (storageDirectoryFiles == null ? 0 : storageDirectoryFiles.length);
			
			boolean airGDirectoryFound = false;
			for (int i = 0; i < len; ++i) {
				if (storageDirectoryFiles[i].matches("^" + NAMESPACE + "$")) {
					airGDirectoryFound = true;
					break;
				}
			}
			
			HashMap<String, Boolean> found;
			
			int fileCount = 0;
			int dirCount = 0;
			
			String directoryName;
			String directoryRelativePath;
			
			final String storageDirectory = getStorageDirectory();
			
			// namespace directory exists: register existing subdirectories, create missing ones
			if (airGDirectoryFound) {
				   File namespaceDir = airGFile.getFileFromPath(storageDirectory);
				   // The .nomedia marker is checked on every rebuild; a failure to create it is
				   // only logged.
				   if (mkNoMediaFile(namespaceDir) == false){
				       airGLogger.w("Failed to create media scan disabler in %s", namespaceDir.getPath());
				   }
				   
				final String[] files = namespaceDir.list();
				
				fileCount = files.length;
				found = new HashMap<String, Boolean>();
				// First pass records which expected subfolders exist. The gallery folder is
				// matched case-insensitively against its localized name and recorded under
				// DIRECTORY_GALLERY.
				for (int i = 0; i < fileCount; ++i) {
					directoryName = files[i];
					if (directoryName != null) {
						if (mDirectories.contains(directoryName))
							found.put(directoryName, true);
						else if (directoryName.equalsIgnoreCase(mGalleryDir))
							found.put(DIRECTORY_GALLERY, true);
					}
				}
				
				dirCount = mDirectories.size();
				// Second pass caches existing folders directly and creates missing ones; a folder
				// whose mkdirs fails stays out of the map, so getDirectory returns null for it.
				// Example: if only "msg" exists, it is cached and profile, .tmp and the gallery
				// folder are created.
				for (int i = 0; i < dirCount; ++i) {
					directoryRelativePath = directoryName = mDirectories.get(i);
					if (directoryName != null) {
						if (directoryName.equalsIgnoreCase(DIRECTORY_GALLERY))
							directoryRelativePath = mGalleryDir;
						
						if (found.containsKey(directoryName)) {
							// already exists
							mDirectoryPaths.put(directoryName, new StringBuilder(storageDirectory).append(directoryRelativePath).append("/").toString());
						}
						else {							    
								File dir = airGFile.getFileFromPath(new StringBuilder(storageDirectory).append(directoryRelativePath).append("/").toString());
								if (mkDir(dir))
									mDirectoryPaths.put(directoryName, dir.getAbsolutePath() + "/");
						}
					}
				}
				
				// Download maps to the storage root whenever the namespace folder was found or
				// created.
				addDownloadDir = true;
			}
			else {
				// namespace directory does not exist - create it
				File storageDirFile = airGFile.getFileFromPath(storageDirectory);
				// Subfolders are attempted only if the namespace folder itself was created;
				// otherwise the map stays empty but mInitialized still becomes true, so every key
				// resolves to null until the next media event.
				if (mkDir(storageDirFile)) {
					dirCount = mDirectories.size();
					
					if (mkNoMediaFile(storageDirFile) == false){
					    airGLogger.w("Failed to create media scan disabler in %s", storageDirFile.getPath());
					}
					
					for (int i = 0; i < dirCount; ++i) {
						directoryRelativePath = directoryName = mDirectories.get(i);
						if (directoryName != null) {
							if (directoryName.equalsIgnoreCase(DIRECTORY_GALLERY))
								directoryRelativePath = mGalleryDir;

							File dir = airGFile.getFileFromPath(new StringBuilder(storageDirectory).append("/").append(directoryRelativePath).append("/").toString());
							if (mkDir(dir)) 
								mDirectoryPaths.put(directoryName, dir.getAbsolutePath() + "/");
						}
					}
					
					addDownloadDir = true;
				}
			}
			
			if (addDownloadDir)
				mDirectoryPaths.put(DIRECTORY_DOWNLOAD, deviceStorageDirectory.getAbsolutePath());
			
			mInitialized = true;
		}
	}
	
	/**
	 * mkdirs returns false when the folder already exists or cannot be created; any exception also
	 * yields false.
	 */
	private boolean mkDir(File dir) {
		boolean result = false;
		
		try {
			result = dir.mkdirs();
		}
		catch(Exception e) {
			airGLogger.e(e.getMessage());
			result = false;
		}
		
		return result;
	}
	
   /**
    * Creates the marker only if none is present; returns true if it already existed or was just
    * created.
    */
   private boolean mkNoMediaFile(File directory) {
       boolean succeeded = false;

       final File[] files = directory.listFiles(sNOMEDIA_FILTER);
       if (files.length <= 0) {
           File nomedia = new File(new StringBuilder(directory.getAbsolutePath()).append("/").append(MEDIA_SCAN_DISABLER).toString());
           try {
               airGLogger.d("creating %s", nomedia.getAbsolutePath());
               succeeded = nomedia.createNewFile();
           }
           catch (IOException e) {
               airGLogger.e("Unable to create media scan disabler file %s", nomedia.getAbsolutePath());
           }
       }
       else {
           succeeded = true;
       }

       return succeeded;
   }
	
	/**
	 * file: URI of the profile image named by AppHelper for username, or null when the profile
	 * folder is unavailable or the file is missing.
	 */
	public String getProfileImageUri(String username){
		String result = null;
		
		final String profileImageDirectory = getDirectory(StorageManager.DIRECTORY_PROFILE);
		if (profileImageDirectory == null) {
			airGLogger.v(" profileImageDirectory is NULL ");
		} else {
			final File file = airGFile.getFileFromPath(new StringBuilder(profileImageDirectory).append(AppHelper.getMyProfileFilename(username)).toString());
			if (file.exists())
				result = file.toURI().toString();
		}
		
		return result;
	}
	
	/**
	 * The user's own photo under the fixed name myProfilePic.jpg, or null when it does not exist.
	 */
	public String getProfileImageUri() {
		final String profileImageDirectory = getDirectory(DIRECTORY_PROFILE);
		if (profileImageDirectory == null)
			return null;
		final File file = airGFile.getFileFromPath(profileImageDirectory + "myProfilePic.jpg");
		if (!file.exists())
			return null;
		return file.toURI().toString();
	}
	
    /**
     * Contact images live at "<profile dir><userName>.jpg"; the URI is returned only if that file
     * exists.
     */
    public String getContactProfileImageUri(String userName) {
        String result = null;

        if (userName != null) {
            final String rootPath = getDirectory(StorageManager.DIRECTORY_PROFILE);
            if (rootPath != null) {
                final File profileImage = airGFile.getFileFromPath(new StringBuilder(rootPath).append(userName)
                    .append(".jpg").toString());

                if (profileImage.exists()) {
                    result = profileImage.toURI().toString();
                }
            }
        }

        return result;
    }
	
    /**
     * Deletes the same "<userName>.jpg" path; returns false for a null name or an unavailable
     * profile folder.
     */
    public boolean deleteContactProfileImage(String userName) {
        boolean result = false;
        if (userName != null) {
            final String rootPath = getDirectory(StorageManager.DIRECTORY_PROFILE);
            if (rootPath != null) {
                result = airGFile.deleteFile(new StringBuilder(rootPath).append(userName).append(".jpg")
                    .toString());
            }
        }
        return result;
    }
    
    /**
     * Unlike getContactProfileImageUri, returns a plain path rather than a URI and does not check
     * that the file exists.
     */
    public String getContactProfilePhotoUri(String userName) {
        String result = null;

        if (userName != null) {
            final String rootPath = getDirectory(StorageManager.DIRECTORY_PROFILE);
            if (rootPath != null) {
                result = new StringBuilder(rootPath).append(userName).append(".jpg").toString();
            }
        }

        return result;
    }
	
	/**
	 * The true argument reaches saveFile as overwrite, so an existing profile image with the same
	 * name is deleted and replaced.
	 */
	public String saveProfileImage(String sourceFilePath, String username){
		String result = null;
		
		if (sourceFilePath != null)
			result = saveFile(sourceFilePath, StorageManager.DIRECTORY_PROFILE, AppHelper.getMyProfileFilenameWithoutExt(username), false, true);
		
		return result;
	}
	
	/**
	 * With a null name, the destination is the download path, the storage root, so the static
	 * saveFile keeps the source file name; an existing file is returned unchanged.
	 */
	public String saveDownloadFile(String sourceFilePath){
		String result = null;
		
		if (sourceFilePath != null)
			result = saveFile(sourceFilePath, StorageManager.DIRECTORY_DOWNLOAD, null, false, false);
		
		return result;
	}

	public String saveMessageFile(String sourceFilePath, String sessionId, Conversation.StorageSourceType sourceType){
		String result = null;
		
		if (sourceFilePath != null)
			result = saveFile(sourceFilePath, StorageManager.DIRECTORY_MESSAGE, getSaveMessageFileName(sessionId, sourceType), false, false);
		
		return result;
	}
	
    /**
     * This function provides a default implementation for the file naming convention for a new file to save to a session.
     * @return the filename without extension
     */
    public static String getSaveMessageFileName (final String sessionId, final Conversation.StorageSourceType sourceType) {
        // Builds "<source>_<session>_<millis>": CAMERA with session "s1" at millis 1000 gives
        // "camera_s1_1000", and a null session gives "camera_nosession_1000". sourceType must be
        // non-null, because a switch on a null enum throws a NullPointerException.
        String result = "";

        // append the capture source
        switch (sourceType) {
            case LIBRARY:
                result += SAVED_PREFIX_LIBRARY;
                break;

            case CAMERA:
                result += SAVED_PREFIX_CAMERA;
                break;

            case DRAWING:
                result += SAVED_PREFIX_DRAWING;
                break;

            // Any other enum constant is logged and gets the unknown prefix.
            default:
                airGLogger.w("Unhandled StorageSourceType: " + sourceType.toString(), null);
                result += SAVED_PREFIX_UNKNOWN;
        }

        // delimiter
        result += "_";

        // append session id
        result += sessionId == null ? NO_FILENAME_PART_SESSION : sessionId;

        // delimiter
        result += "_";

        // append time stamp
        result += System.currentTimeMillis();

        return result;
    }

	/**
	 * Turns a logical key and an optional base name into a destination path. A null base name
	 * passes the folder itself, so the static saveFile keeps the source name. Returns null if
	 * either argument is null or the key does not resolve.
	 */
	private String saveFile(String sourceFilePath, String destinationDirectory, String destinationFileNameWithNoExt, boolean moveFile, boolean deleteOld){
		String result = null;
		String normalizedDirPath;
		
		if (sourceFilePath != null && destinationDirectory != null){
			normalizedDirPath = getDirectory(destinationDirectory);
			if (normalizedDirPath != null){
				// Cached paths end in '/', whether the directory already existed or was created;
				// the path is still normalized before the name is appended.
				if (destinationFileNameWithNoExt != null) {
					normalizedDirPath = airGFile.normalizeDirectoryPath(normalizedDirPath);
					normalizedDirPath = new StringBuilder(normalizedDirPath).append(destinationFileNameWithNoExt).toString();

					// The extension is appended with no separator added here; a null extension
					// leaves the name without one.
					final String ext = airGFile.getFileExtension(sourceFilePath);
					if (ext != null)
						normalizedDirPath = new StringBuilder(normalizedDirPath).append(ext).toString();
				}
				
				result = saveFile(sourceFilePath, normalizedDirPath, moveFile, deleteOld);
			}
		}
		
		return result;
	}
	
	/**
	 * Copies a file into a folder under its own name, without moving it or overwriting. Returns
	 * the new file's URI, the existing file's URI, or null. The source must contain a '/' that is
	 * not its last character: "/a/b.jpg" gives "b.jpg", while "b.jpg" or "/a/" is rejected and
	 * logged.
	 */
	public static String saveFileToFolder(String sourFilePath, String folderPathStr) 
	{
	    // getting the file name from the full path string
	    int slashPos = sourFilePath.lastIndexOf( '/' );
	    
	    String filePathStr = null;
	    
	    if ( 0 <= slashPos && 
	         slashPos < sourFilePath.length() - 1 ) 
	    {
	        String fileName = sourFilePath.substring( slashPos + 1 );
	        
	        String picFolderPathStr = airGFile.normalizeDirectoryPath( folderPathStr ); 
	        
	        filePathStr = picFolderPathStr + fileName;
	        
	        filePathStr = saveFile( sourFilePath, filePathStr, false, false );
	        
	        if ( filePathStr == null ) 
	        {
	        	filePathStr = null;
	        }
	    }
	    else
	    {
	    	airGLogger.e( "Invalid source file name "  );
	    }
	    
	    return filePathStr;
	}
	
	/**
	 * Copies the source to the destination and returns the destination's file URI, or null on any
	 * failure. If the destination is an existing folder, the source file name is appended. An
	 * existing target is returned as-is unless overwrite is true; then it is deleted first, and a
	 * failed delete aborts. moveFile deletes the source only after the copy is confirmed to exist.
	 */
	public static String saveFile(String sourceFilePath, String destinationFilePath, boolean moveFile, boolean overwrite){
		String result = null;

		if (sourceFilePath != null) {
			if (destinationFilePath != null) {
				File sourceFile = airGFile.getFileFromPath(sourceFilePath);
				if (sourceFile != null && sourceFile.exists()) {
					File destinationFile = airGFile.getFileFromPath(destinationFilePath);
					if (destinationFile == null){
						 airGLogger.e("Could not create destination file");
					} else {
						// if the desired destination path is a folder folder then use source file name
						if ( destinationFile.isDirectory() )
						{
							// use the source file name
							String justFileName = airGFile.getFileName( sourceFilePath );
							
							if ( justFileName == null ||
								 justFileName.length( ) == 0 )
							{
						        airGLogger.e("Could not get file name");
						        return null;
							}
							else
							{
								 destinationFilePath = airGFile.normalizeDirectoryPath( destinationFilePath ) + justFileName;
								 destinationFile = airGFile.getFileFromPath( destinationFilePath );
							}
						}
						
						if (destinationFile.exists()) {
							if (!overwrite)
								return destinationFile.toURI().toString();
							else {
								if (!airGFile.deleteFile(destinationFile)) {
									airGLogger.e("Could not delete old file");
									return null;
								}
							}
						}
						
						FileOutputStream outputStream = null;
						FileInputStream inputStream   = null;
						
						try {
							// The output stream is opened first; if either open fails, both
							// streams are closed and null is returned.
							outputStream = new FileOutputStream(destinationFile);
							inputStream = new FileInputStream(sourceFile);
						}
						catch(Exception e) {
							airGLogger.e(e);
							airGIO.closeOutputStream(outputStream);
							airGIO.closeInputStream(inputStream);
							return null;
						}
						
						byte[] bytes = new byte[BUFFER_SIZE];
						
						try {
							int bytesRead = 0;
							do {
								// read returns -1 at end of stream; a read of zero bytes writes
								// nothing and the loop continues.
								bytesRead = inputStream.read(bytes);
								if (bytesRead > 0){
									outputStream.write(bytes, 0, bytesRead);
								}
							} while(bytesRead != -1);

							outputStream.flush();
						} catch (Exception e) {
							// On a read or write error, the partial destination is deleted so no
							// truncated file remains; the finally block still closes both streams.
							airGLogger.e(e);
							// copy failed
							airGIO.closeOutputStream(outputStream);
							airGFile.deleteFile(destinationFile);
							return null;
						} finally {
							airGIO.closeOutputStream(outputStream);
							airGIO.closeInputStream(inputStream);
						}
						
						// Re-resolves the path and checks that it exists before reporting success
						// or deleting the source for a move.
						destinationFile = airGFile.getFileFromPath(destinationFilePath);
						if (destinationFile.exists()){
							if (moveFile)
								airGFile.deleteFile(sourceFile);

							result = destinationFile.toURI().toString();							
						}
						else
							airGLogger.e("Saved file does not exist");
					}
				}
				else
					airGLogger.e("Invalid source file");
			}
			else
				airGLogger.e("Invalid destination path");
		}
		
		return result;
	}
} // %class: StorageManager
