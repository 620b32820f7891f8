/*
 * Static helpers shared by the client's screens: they name, download, scale and save image files,
 * format ids, phone numbers and post times, classify and validate invite input, and drive the
 * invite, contact, conversation and photo dialogs. Most user actions follow one path: a dialog
 * listener builds a Bundle, sendMessage hands it to the communication service through the
 * BaseActivityHelper's messengers, and a progress dialog keyed by the same GlobalMessage id is
 * shown. Many methods cast an IBaseActivity to Activity, so callers must pass an object that is
 * both. The only mutable static state is the cached update dialog, and small persistent flags are
 * kept as marker files in private storage.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.activity.BaseActivityHelper;
import com.jaldelor.hookt.activity.ContactProfile;
import com.jaldelor.hookt.activity.Conversation;
import com.jaldelor.hookt.activity.CreateAccount;
import com.jaldelor.hookt.activity.HomeTab;
import com.jaldelor.hookt.activity.IBaseActivity;
import com.jaldelor.hookt.activity.MassInviteList;
import com.jaldelor.hookt.activity.SignIn;
import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.config.airGConstant.InvalidInviteType;
import com.jaldelor.hookt.config.airGConstant.InviteType;
import com.jaldelor.hookt.config.airGConstant.ScreenShapeType;
import com.jaldelor.hookt.config.airGConstant.ViralType;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.integration.SendSMSThread;
import com.jaldelor.hookt.integration.SendSMSThread.ISMSThreadListener;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.AndroidContactProvider;
import com.jaldelor.hookt.provider.AndroidContactProvider.AndroidContactLoadType;
import com.jaldelor.hookt.service.CommunicationService;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.InviteStringExpansion.InviteKeyType;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDate;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGIO;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import com.facebook.android.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AppHelper
{
    /**
     * Cached update dialog reused by showUpdateDialog while the same activity owns it. It is
     * rebuilt when another activity asks, so at most one instance is held at a time.
     */
    private static Dialog sUpdateDialog = null;
    public static final String EXT_JPG = ".jpg";
    public static final String EXT_JPEG = ".jpeg";
    public static final String EXT_GIF = ".gif";
    public static final String EXT_PNG = ".png";
    /**
     * Passed as both the width and the height bound to airGImage.safeDecodePhoto by the two
     * scaling methods.
     */
    private static final int MAX_UPLOAD_SIZE = 512;
    /**
     * Every entry is lowercase on purpose. isValidFileExtension lowercases the file's extension
     * before comparing with equals, so an uppercase entry here could never match.
     */
    private static final String[] EXT_IMAGE = new String[] {
        EXT_JPG,
        EXT_JPEG,
        EXT_GIF,
        EXT_PNG
    };
    
    /**
     * String.format fills %1$s with the IM id. For id "abc" the name is "userpicabc" and the file
     * name is "userpicabc.jpg".
     */
    private static final String MY_PROFILE_PIC_NAME_TEMPLATE = "userpic%1$s";
    private static final String MY_PROFILE_PIC_FILE_NAME_TEMPLATE =  MY_PROFILE_PIC_NAME_TEMPLATE + EXT_JPG;
    /**
     * Same text as the template without its placeholder, so the two must be changed together if
     * the prefix changes.
     */
    public static final String MY_PROFILE_PIC_NAME_PREFIX = "userpic";
    
    /**
     * Indexed by android.text.format.Time.weekDay, which counts from 0 for Sunday, so the order
     * must stay Sunday through Saturday.
     */
    private static final int[] WEEK_DAY_STRING_IDS = new int [] { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };
    
    /**
     * @param fileName String to be checked
     * @return boolean true if <code>fileName</code> has a valid image file extension, false otherwise.
     */
    public static boolean hasValidImageFileExtension(String fileName) {
    	// Accepts .jpg, .jpeg, .gif and .png in any letter case, judged from the last dot.
    	// "IMG.JPG" passes, while "a.png.txt", "photo." and a null name fail.
    	return isValidFileExtension(EXT_IMAGE, fileName);
    }
    
    public static String getMyProfileFilename(String imId) {
    	// String.format renders a null imId as the text "null", giving "userpicnull.jpg", so
    	// callers should check the id first.
    	return String.format(MY_PROFILE_PIC_FILE_NAME_TEMPLATE, imId);
    }
    
    public static String getMyProfileFilenameWithoutExt(String imId) {
    	return String.format(MY_PROFILE_PIC_NAME_TEMPLATE, imId);
    }
    
    /**
     * @param validExtensions String list of valid file extensions
     * @param fileName
     * @return true if the extension of <code>fileName</code> appears in <code>validExtensions</code>
     */
    private static boolean isValidFileExtension(String[] validExtensions, String fileName) {
    	boolean validExt = false;
    	// Null inputs go straight to false before any string work, so callers need no checks of
    	// their own.
    	if ( validExtensions == null || fileName == null ) {
    		// parameters are invalid, do nothing
    		validExt = false;
    	}
    	else {
    		int lastDotIndex = fileName.lastIndexOf('.');
    		// Rejects names with no dot and names ending in a dot, since neither has an extension.
    		// This also keeps the substring below from returning just ".".
    		if (lastDotIndex < 0 || lastDotIndex == fileName.length() - 1) {
    			validExt = false;
    		}
    		else {
	    		// The extension keeps its leading dot, matching the form of the EXT_ constants. It
	    		// is lowercased, so "PHOTO.JpEg" gives ".jpeg".
	    		String fileExt = fileName.substring(lastDotIndex).toLowerCase();
	    		int Ii = 0, numValidExts = validExtensions.length;
	    		// Linear scan that stops at the first match. With the four image extensions, at
	    		// most four comparisons are made.
	    		for (;Ii < numValidExts; ++Ii ) {
	    			if ( fileExt.equals(validExtensions[Ii]) ) {
	    				validExt = true;
	    				break;
	    			}
	    		}
    		}
    	}
    	return validExt;
    }
    
    public static String getImageFileNameWithoutExtension(String fileName) {
    	String fileNameWithoutExtension = null;
    	// Only image names are stripped. Any other name, or null, yields null rather than the
    	// input.
    	if ( hasValidImageFileExtension(fileName) ) {
    		String ext = getFileExtensionWithDot(fileName);
    		if ( ext != null ) {
    			// Cuts the extension's length from the end. "pic.png" has ext ".png" of length 4,
    			// so substring(0, 3) gives "pic", and "a.b.jpg" keeps "a.b".
    			fileNameWithoutExtension = fileName.substring(0, fileName.length() - ext.length());
    		}
    	}
    	return fileNameWithoutExtension;
    }
    
    private static String getFileExtensionWithDot(String fileName) {
    	String fileExtension = null;
    	if ( fileName != null ) {
    		// Uses the same dot rules as isValidFileExtension, so the two agree on which names
    		// have an extension. Here the letter case is kept.
    		int lastDotIndex = fileName.lastIndexOf('.');
    		if (lastDotIndex < 0 || lastDotIndex == fileName.length() - 1) {
    			// invalid file extension
    		}
    		else {
    			fileExtension = fileName.substring(lastDotIndex);
    		}
    	}
    	return fileExtension;
    }
    
    
	/**
	 *
	 * @param imid String
	 * @return String imid with its characters grouped as XX-XXX-XX
	 */
    public static String getFormattedIMId(String imid) {
    	// replaceAll rewrites every run of seven word characters. "abcdefg" becomes "ab-cde-fg",
    	// and shorter text is left as it is. Fourteen characters give "ab-cde-fghi-jkl-mn",
    	// because adjacent matches get no separator between them.
    	return imid == null ? null : imid.replaceAll("(\\w{2})(\\w{3})(\\w{2})", "$1-$2-$3");
    }
    
	/**
	 * Downloads an image and stores it as a .jpg or .png file in <code>directory</code>.
	 * @return URI object of the saved file, null on error.
	 */
	public static URI DownloadImage(HttpClient httpClient, HttpGet request, String directory, String filenameWithoutExt, boolean overwrite) {
		// Stays null unless the download is fully written and the file then exists on disk. The
		// one early non-null return is an existing file the caller chose not to overwrite.
		URI result = null;
		
		if (request == null || directory == null || filenameWithoutExt == null || httpClient == null) {
			// parameter(s) is null. Do nothing
		}
		else {
	        HttpResponse httpResponse = null ;
	        HttpEntity httpEntity = null ;
	        
	        // Execute the image request.
	        try {
	            // Any execute failure is logged and ends the call with null. Nothing needs
	            // releasing at this point because no entity exists yet.
	            httpResponse = httpClient.execute(request);
	        } catch (Exception ex) {
	        	airGLogger.e(ex.toString(), null);
	            return null;
	        }
	    
	        
	        // Extract the response entity.
	        httpEntity = httpResponse.getEntity();
	    
	        // Determine the response code for validation checking.
	        StatusLine statusLine = httpResponse.getStatusLine();
	        // Only HTTP 200 counts as success; any other status, including redirects and partial
	        // content, is handled as an error.
	        int responseCode = statusLine.getStatusCode();
	    
	        // Evaluate the response code.
	        if(responseCode != HttpStatus.SC_OK) {
	        	
	            // Release the entity and log the error.
	            try {
	                // consumeContent releases the connection held by the unread entity, so the
	                // HttpClient can reuse or free it.
	                httpEntity.consumeContent();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
	            airGLogger.e("HTTP " + responseCode + " error", null);
	    
	            return null;
	        }
	        else {
	        	// Get the response content type
	        	String contentType = httpEntity.getContentType().getValue();
	        	// The extension comes from the Content-Type, not from the URL. "image/jpeg" gives
	        	// directory/name.jpg, "image/png" gives directory/name.png, and any other type
	        	// returns null before the disk is touched.
	        	String fileName = directory + '/' + filenameWithoutExt;
	        	
	        	if ( "image/jpeg".equals(contentType) ) {
	        		fileName += EXT_JPG;
	        	}
	        	else if ( "image/png".equals(contentType) ) {
	        		fileName += EXT_PNG;
	        	}
	        	else {
	        		airGLogger.e("Unexpected content type " + contentType, null);
	        		return null;
	        	}
	        		
	        	try {
	        		File curFile = airGFile.getFileFromPath(fileName);
	        		// The existence check comes after the extension is chosen, because the full
	        		// file name depends on the content type.
	        		if ( curFile.exists() ) {
	        			if ( overwrite ) {
	        				// If the old file cannot be deleted, the download is abandoned rather
	        				// than written over it.
	        				if ( !airGFile.deleteFile(curFile) ) {
	        					airGLogger.e("Unable to delete existing file to overwrite", null);
	        					return null;
	        				}
	        			}
	        			else {
	        				// file exists and the caller does not want to overwrite it, return the URI of this file
	        				return curFile.toURI();
	        			}
	        		}
	        	} catch (SecurityException ex) {
	        		// A SecurityException here is only logged. The method still goes on to open
	        		// the output stream, which reports its own failure if access is refused.
	        		airGLogger.e(ex.toString());
	        	}
	        	
	        	FileOutputStream fileOutputStream = null;
	            try {
	                // Opening the stream creates or truncates the file. The directory must already
	                // exist; otherwise FileNotFoundException leads to the entity being released
	                // and null returned.
	                fileOutputStream = new FileOutputStream(fileName);
	            } catch (FileNotFoundException ex) {
	                
	                try {
	                    httpEntity.consumeContent();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	                airGLogger.e(ex.toString(), null);
	                return null;
	            }
	            try {
	            	// writeTo copies the whole response body into the file. The consumeContent
	            	// that follows makes sure the entity is fully read and its connection
	            	// released.
	            	httpEntity.writeTo(fileOutputStream);
	            	try {
						httpEntity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
	            	fileOutputStream.flush() ;
	            	fileOutputStream.close();
	            	// The file is looked up again, so the returned URI reflects what is actually
	            	// on disk.
	            	File newFile = airGFile.getFileFromPath(fileName);
	            	if ( newFile.exists() ) {
	            		result = newFile.toURI();
	            	}
	            } catch (IOException ex) {
	            	// On a write failure the stream is closed through airGIO and the entity is
	            	// released. The result stays null.
	            	airGIO.closeOutputStream(fileOutputStream);
	            	try {
						httpEntity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
	            	airGLogger.e(ex.toString(), null);
	            }
	        }
		}

	    
		return result;
	}
	
	/**
	 * Decodes the image within MAX_UPLOAD_SIZE bounds and saves it as a JPEG in the app cache,
	 * named newImageFileName plus ".jpg". Returns that path, or null on any failure.
	 */
	public static String scaleUploadingImageFile(Context context, String currentUriStr, String newImageFileName) {
		String scaledImagePathStr = null;
		
		try {
			File currentFile = airGFile.getFileFromPath(currentUriStr); 
			// A null file from the lookup skips decoding and leaves the result null. A null bitmap
			// is rejected by SaveBitmapAsCachedFile in the same way.
			if ( currentFile != null ) {
				Bitmap bitmap = airGImage.safeDecodePhoto(currentFile.toURI(), MAX_UPLOAD_SIZE, MAX_UPLOAD_SIZE);
				scaledImagePathStr = SaveBitmapAsCachedFile(context, newImageFileName, bitmap, Bitmap.CompressFormat.JPEG);
			}
		} catch (OutOfMemoryError ex) {
			// Decoding a large photo can exhaust the heap. The error is caught, so the caller gets
			// null instead of the app stopping.
			airGLogger.e("scaleUploadingImageFile " + ex.toString(), null);
		}
		
		return scaledImagePathStr;
	}
	
    /**
     * Does the same decode and JPEG re-save as scaleUploadingImageFile, but into dirPath through
     * SaveBitmapAsFile, which needs a StorageManager, so one is fetched from the context.
     */
    public static String scaleSavePickedImageFile(Context context, String currentUri, String dirPath, String newImageFileName) {
        String scaledImagePathStr = null;
        
        try {
            File currentFile = airGFile.getFileFromPath(currentUri); 
            if ( currentFile != null ) {
                Bitmap bitmap = airGImage.safeDecodePhoto(currentFile.toURI(), MAX_UPLOAD_SIZE, MAX_UPLOAD_SIZE);
                scaledImagePathStr = SaveBitmapAsFile(dirPath, newImageFileName, bitmap, StorageManager.getInstance(context), Bitmap.CompressFormat.JPEG);
            }
        } catch (OutOfMemoryError ex) {
            airGLogger.e("scaleUploadingImageFile " + ex.toString(), null);
        }
        
        return scaledImagePathStr;
    }
    

	/**
	 * Writes the bitmap to <cacheDir>/<fileName><ext> and returns that path. Any null argument, a
	 * format other than PNG or JPEG, a failed compress or an exception gives null. Example:
	 * fileName "up" with JPEG gives "<cacheDir>/up.jpg".
	 */
	public static String SaveBitmapAsCachedFile(Context context, String fileName, Bitmap bitmap, Bitmap.CompressFormat type) {
		String savedFileName = null;
		
		if ( context != null && fileName != null && bitmap != null && type != null ) {
			String ext = null;
			if ( type.equals(Bitmap.CompressFormat.PNG) ) {
				ext = EXT_PNG;
			}
			else if ( type.equals(Bitmap.CompressFormat.JPEG) ) {
				ext = EXT_JPG;
			}
			else {
				// not support other bitmap compression format
				return savedFileName;
			}
			
			savedFileName = context.getCacheDir() + "/" + fileName + ext;
	
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(savedFileName) ;
				// 81 is the quality passed to compress, and PNG ignores it because it is lossless.
				// A false return from compress means the write did not succeed, so the path is
				// dropped.
				if ( bitmap.compress(type, 81, fileOutputStream) ) {
					fileOutputStream.flush() ;
					fileOutputStream.close();
				}
				else {
					savedFileName = null;
				}
			} catch (Exception e) {
				savedFileName = null;
			} finally {
				// Runs on every path, so a stream left open by an exception still gets closed.
				// Closing a FileOutputStream again after the normal close above has no effect.
				airGIO.closeOutputStream(fileOutputStream);
			}
		}
		
		return savedFileName;
	}
	
    /**
     * Follows the same rules as SaveBitmapAsCachedFile with dirPath as the target. dirPath goes
     * through airGFile.normalizeDirectoryPath before "/" is appended, and storageMger must be
     * non-null or nothing is written.
     */
    public static String SaveBitmapAsFile(String dirPath, String fileName, Bitmap bitmap, StorageManager storageMger, Bitmap.CompressFormat type) {
        String savedFileName = null;
        
        if ( dirPath != null && fileName != null && bitmap != null && storageMger != null && type != null ) {
            String ext = null;
            if ( type.equals(Bitmap.CompressFormat.PNG) ) {
                ext = EXT_PNG;
            }
            else if ( type.equals(Bitmap.CompressFormat.JPEG) ) {
                ext = EXT_JPG;
            }
            else {
                // not support other bitmap compression format
                return savedFileName;
            }
            
            savedFileName = airGFile.normalizeDirectoryPath(dirPath) + "/" + fileName + ext;
    
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(savedFileName) ;
                // Uses quality 81 as the cached variant does, so both save paths encode the same
                // bitmap alike.
                if ( bitmap.compress(type, 81, fileOutputStream) ) {
                    fileOutputStream.flush() ;
                    fileOutputStream.close();
                }
                else {
                    savedFileName = null;
                }
            } catch (Exception e) {
                savedFileName = null;
            } finally {
                airGIO.closeOutputStream(fileOutputStream);
            }
        }
        
        return savedFileName;
    }
    
    
    /**
     * Never returns null. A null collection gives an empty array, so loops and dialog item lists
     * built from the result need no null check.
     */
    public static String[] stringCollectionToArray(Collection<String> collection) {
        String[] retValue;
        if(collection == null) {
            retValue = new String[0];
        } else {
            retValue = new String[collection.size()];
            // toArray fills the pre-sized array in place and returns it, in the collection's
            // iteration order.
            retValue = collection.toArray(retValue);
        }
        
        return retValue;
    }
    
	// --------------------------
	// getFormattedPhoneNumber
	// --------------------------
	public static String getFormattedPhoneNumber(Context context, String dbPhoneNumber) {
		// Null input yields the empty string, not null, so the result can be set on a view
		// directly.
		String formattedPhoneNumber = "";
		if (dbPhoneNumber == null) {
			return formattedPhoneNumber;
		} else {
			// Formatting follows PhoneNumberUtils.formatNumber for the device's locale.
			formattedPhoneNumber = PhoneNumberUtils.formatNumber(dbPhoneNumber);
			return formattedPhoneNumber;
		}
	}

	public static String getFormattedPhoneNumber(Context context, String countryCode, String phoneNumber) {
		// If either part is null the result is "". Otherwise a '+' is put in front before
		// formatting, so country "1" with number "5551234567" is formatted as "+15551234567".
		return (countryCode != null && phoneNumber != null) ?  getFormattedPhoneNumber(context, '+' + countryCode + phoneNumber) : "";
	}
	
    /**
     * Records which label formatPostDate picks. DEFAULT means an explicit date string.
     */
    private enum TimeStampFormatType
    {
        DEFAULT,
        TODAY,
        YESTERDAY,
        WEEKDAY
    }
    
    /**
     * Formats a post time as "today", "yesterday", a week day or a date.
     * @param context
     * @param val post time in milliseconds
     * @param timeFormat time format for yesterday's posts, "%H:%M" if null
     * @param dateFormat date format for older posts, "%d-%m-%Y" if null
     * @param setTimeForYesterday append the time to "yesterday"
     * @return the formatted string, null on error
     */
	public static String formatPostDate(Context context, long val, String timeFormat, String dateFormat, boolean setTimeForYesterday) {		
	    // Stays null when context is null or when the previous month's length cannot be found.
	    String result = null;
	    
	    if (context != null) {
    	    // set up the timestamp format logic
    	    Time postTime = new Time(Time.getCurrentTimezone());
    	    postTime.set(val);
    	    
    	    Time nowTime = new Time(Time.getCurrentTimezone());
    	    nowTime.setToNow();
    	    
    	    TimeStampFormatType whichFormat = TimeStampFormatType.DEFAULT;
    	    boolean checkMonthDiff = false;
    	    
    	    // Time.month is 0-based, like Calendar, so the comparisons with Calendar.DECEMBER and
    	    // JANUARY below are consistent.
    	    if ( postTime.year == nowTime.year ) {
    	        if ( postTime.month == nowTime.month ) {
    	            // Within the same month, the day number alone decides. With now on the 10th,
    	            // the 10th is TODAY and the 9th YESTERDAY. The 4th to 8th are WEEKDAY (above
    	            // 10-7=3), and the 3rd or earlier falls to DEFAULT.
    	            if ( postTime.monthDay == nowTime.monthDay ) {
    	                whichFormat = TimeStampFormatType.TODAY;
    	            }
    	            else if ( postTime.monthDay == nowTime.monthDay - 1 ) {
    	                whichFormat = TimeStampFormatType.YESTERDAY;
    	            }
    	            else if ( postTime.monthDay > nowTime.monthDay - 7 ) {
    	                whichFormat = TimeStampFormatType.WEEKDAY;
    	            }
    	        }
    	        else if ( postTime.month == nowTime.month - 1 ) {
    	            // Covers the previous month of the same year. The December-to-January case
    	            // across a year boundary is handled just below.
    	            checkMonthDiff = true;
    	        }
    	    }
    	    else if ( postTime.year == nowTime.year - 1 && postTime.month == Calendar.DECEMBER && nowTime.month == Calendar.JANUARY ) {
    	        checkMonthDiff = true;
    	    }
    	    if ( checkMonthDiff ) {
    	        // the post is from the previous month: compare against the number of days in that month
    	        int postMonthDays = airGDate.getMonthDays(postTime.month, postTime.year);
    	        if ( postMonthDays == -1 ) {
    	            airGLogger.e("Invalid month days for month " + postTime.month + " and year " + postTime.year, null);
    	            return result;
    	        }
    	        if ( postTime.monthDay == postMonthDays && nowTime.monthDay == 1 ) {
    	            whichFormat = TimeStampFormatType.YESTERDAY;
    	        }
    	        else if ( postTime.monthDay > postMonthDays - 7 + nowTime.monthDay ) {
    	            whichFormat = TimeStampFormatType.WEEKDAY;
    	        }
    	    }
    	    
    	    switch ( whichFormat ) {
    	        case TODAY:
    	            // airGString.getStringResource reads the localized label from the app
    	            // resources.
    	            result = airGString.getStringResource(context.getResources(), R.string.today);
    	        break;
    	        case YESTERDAY:
                    result = airGString.getStringResource(context.getResources(), R.string.yesterday);
                    if ( setTimeForYesterday ) {
                        if ( timeFormat == null ) {
                            timeFormat = "%H:%M";
                        }
                        // Time.format takes strftime patterns, so the default "%H:%M" appends a
                        // time such as "14:05" after the yesterday label and a comma.
                        result += ", " + postTime.format(timeFormat);
                    }
                break;
                case WEEKDAY:
                    // weekDay runs 0 to 6 and indexes the Sunday-first id table.
                    result = airGString.getStringResource(context.getResources(), WEEK_DAY_STRING_IDS[postTime.weekDay]);
                break;
                default:
                    if ( dateFormat == null ) {
                        dateFormat = "%d-%m-%Y";
                    }
                    // The default "%d-%m-%Y" renders 8 March 2021 as "08-03-2021".
                    result = postTime.format(dateFormat);
    	    }
	    }

		return result;
	}

	/**
	 * Inflates a menu option view with the given label and icon.
	 * @return the menu option view, tagged with <code>menuOptionItem</code>
	 */
	public static View createMenuOptionView(LayoutInflater inflater, Enum<?> menuOptionItem, int labelId, int iconDrawableId, View.OnClickListener optionClickLisnter) {
		// Inflated with a null parent, so the XML root's layout params are not applied until the
		// view is added to a container.
		View menuOptionView = inflater.inflate(R.layout.menu_option_view, null);
		
		ImageView menuOptionIcon = (ImageView) menuOptionView.findViewById(R.id.menuOptionIcon);
		menuOptionIcon.setImageResource(iconDrawableId);
		
		TextView menuOptionLabel = (TextView) menuOptionView.findViewById(R.id.menuOptionLabel);
		menuOptionLabel.setText(labelId);
		
		// add attributes to facilitate re-use/recycling on multiple menu options
		menuOptionView.setTag(menuOptionItem);
		// One shared listener can serve every option. It reads the enum back with getTag to learn
		// which option was clicked.
		menuOptionView.setOnClickListener(optionClickLisnter);
		
		return menuOptionView;
	}
	
	public static boolean isSystemUserId(String userId) {
		// Input that airGString.isDefined rejects gives false. Otherwise find() accepts a match
		// anywhere in the text unless the pattern itself is anchored. The next three validators
		// follow the same rule with their own patterns.
		return !airGString.isDefined(userId) ? false : airGConstant.SYSTEM_USERID_REGEX.matcher(userId).find();
	}
	
	public static boolean isValidDisplayName(String displayName) {
		return !airGString.isDefined(displayName) ? false : airGConstant.NAME_REGEX.matcher(displayName).find(); 
	}

	public static boolean isValidEmail(String emailAddress) {
		return !airGString.isDefined(emailAddress) ? false : airGConstant.EMAIL_REGEX.matcher(emailAddress).find(); 
	}
	
	public static boolean isValidHooktId(String inviteInput) {
		return !airGString.isDefined(inviteInput) ? false : airGConstant.HOOKT_CODE_REGEX.matcher(inviteInput).find(); 
	}

	/**
	 * check the user input is email address, phone number, or the hookt id number
	 * @param context
	 * @param inviteInput
	 * @return InviteType enum: EMAIL, PHONE_NUMBER, HOOKT_CODE, OTHER
	 */
	public static InviteType checkInviteType(Context context, String inviteInput) {
		// Strict checks in a fixed order. Text matching the email pattern is EMAIL even if it
		// would also pass as a phone number, and HOOKT_CODE is tried last.
		return (isValidEmail(inviteInput)) ? InviteType.EMAIL :
			(airGPhoneNumber.isValidPhoneNumber(context, inviteInput)) ? InviteType.PHONE_NUMBER :
				(isValidHooktId(inviteInput)) ? InviteType.HOOKT_CODE : InviteType.OTHER;
	}
	
	/**
	 * check the possible type of the user input is email address, phone number, or the hookt id number w/o format validation
	 * @param inviteInput
	 * @return InviteType enum: EMAIL, PHONE_NUMBER, HOOKT_CODE, OTHER
	 */
	public static InviteType checkPossibleInviteType(String inviteInput) {
		// Loose guess made before full validation. The phone pattern is tried first, then any "@"
		// means EMAIL, even for "bob@", which isValidEmail might reject. The code pattern comes
		// last, and undefined input is OTHER.
		return !airGString.isDefined(inviteInput) ? InviteType.OTHER :
			(airGConstant.POSSIBLE_PHONE_NUMBER_REGEX_STRING.matcher(inviteInput).find()) ? InviteType.PHONE_NUMBER :
				(inviteInput.indexOf("@") >= 0) ? InviteType.EMAIL :
					isValidHooktId(inviteInput) ? InviteType.HOOKT_CODE : InviteType.OTHER;
	}

	/**
	 * format validation for the input phoneNumberOrEmail on the provided Invite type.
	 * @param context
	 * @param inviteType
	 * @param inviteInput
	 * @return VALID, or the reason the input is invalid
	 */
	public static InvalidInviteType validateInviteType(Context context, InviteType inviteType, String inviteInput) {
		// UNKNOWN_FORMAT remains the result for OTHER and for any type without a case below.
		InvalidInviteType errType = InvalidInviteType.UNKNOWN_FORMAT;
		if (!airGString.isDefined(inviteInput)){
			errType = InvalidInviteType.UNDEFINED_INPUT;
		} else {
			// Input is trimmed and lowercased before all comparisons, so the own-id and own-email
			// checks ignore case and surrounding spaces.
			String inviteTypeString = airGString.trimString(inviteInput).toLowerCase();
			String adjustedInviteTypeString = null;

			switch (inviteType){
			case HOOKT_CODE:
				String imId = SessionPreferences.getUserIMId(context);
				if (imId != null) {
					imId = airGString.trimString(imId).toLowerCase();
					// Entering one's own id is caught before the format check, so a valid own id
					// yields USER_IMID, not VALID.
					if (inviteTypeString.equals(imId)){
						errType = InvalidInviteType.USER_IMID;
						break;
					}
				}
					
				if (isValidHooktId(inviteTypeString)){
					errType = InvalidInviteType.VALID;
				} else {
					errType = InvalidInviteType.IMID_FORMAT;
				}
				break;
			case PHONE_NUMBER:
				String phoneNumber = SessionPreferences.getUserPhoneNumber(context);
				// Normalization happens only when the user's own number is stored. Without it, the
				// raw lowercased input is validated as typed.
				if (phoneNumber != null) {
    				phoneNumber = airGString.trimString(phoneNumber).toLowerCase();
    				phoneNumber = airGPhoneNumber.normalize(context, phoneNumber);
    				adjustedInviteTypeString = airGPhoneNumber.normalize(context, inviteTypeString);
				}
				
				// If normalize returns null for the input, the own-number comparison is skipped
				// and the unnormalized text is validated.
				if (adjustedInviteTypeString !=  null) {
					inviteTypeString = adjustedInviteTypeString;				
					if (inviteTypeString.equals(phoneNumber)) {
						errType = InvalidInviteType.USER_PHONENUMBER;
						break;
					}
				}
				
				if (airGPhoneNumber.isValidPhoneNumber(context, inviteTypeString)){
					errType = InvalidInviteType.VALID;
				} else {
					errType =  InvalidInviteType.PHONENUMBER_FORMAT;
				}
				break;
			case EMAIL:
				String email = SessionPreferences.getUserEmail(context);
				if (email != null) {
					email = airGString.trimString(email).toLowerCase();
					// The own email is matched without regard to case, since both sides were
					// lowercased.
					if (inviteTypeString.equals(email)){
						errType = InvalidInviteType.USER_EMAIL;
						break;
					}
				}
				
				
				if (isValidEmail(inviteTypeString)) {
					errType = InvalidInviteType.VALID;
				} else {
					errType = InvalidInviteType.EMAIL_FORMAT;
				}
				break;
			}
		}
		return errType;
	}
	
	/**
	 * initial email intent to invite email list
	 * @param baseActivity
	 * @param subject
	 * @param message
	 * @param emailAddressList
	 */
	public static void sendInviteEmail(IBaseActivity baseActivity, String subject, String message, ArrayList<String> emailAddressList) {
	    // The cast requires the IBaseActivity implementation to be an Activity; otherwise a
	    // ClassCastException is thrown.
	    Activity context = (Activity) baseActivity;
        boolean invalidList = false;
        String messageBody;
        Pair<String, String> msgInfo;
        
        // The body is wrapped as a pair with the key "default" and expanded by
        // SessionPreferences.expandInvitePair with the SINGLE key type. Only the expanded second
        // element is used.
        msgInfo = new Pair<String, String>("default", message);
        
        airGLogger.d("No server invite strings found. Using default.");
        messageBody = SessionPreferences.expandInvitePair(context, msgInfo, InviteKeyType.SINGLE).second;
        
		// An empty recipient list or an empty expanded body each shows a toast and skips sending.
		// The list check runs first.
		if (emailAddressList == null || emailAddressList.size() == 0) {
			invalidList = true;
			Toast.makeText(context, context.getString(R.string.no_recipients), Toast.LENGTH_LONG).show();
		}
		else if (!airGString.isDefined(messageBody)) {
			invalidList = true;
			Toast.makeText(context, context.getString(R.string.empty_message), Toast.LENGTH_LONG).show();
		}
		
		if (!invalidList) {
			if (!airGString.isDefined(subject)) {
				subject = "";
			}
			
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			String[] toReceiptTmp = null;
			String[] ccReceiptTmp = null;
			// Up to five addresses all go into EXTRA_EMAIL. With more, the first becomes the To
			// address and the rest go into EXTRA_BCC, so seven addresses give one To entry and six
			// BCC entries.
			if (emailAddressList.size() <= 5) {
				toReceiptTmp = stringCollectionToArray(emailAddressList); 
			}
			else {
				toReceiptTmp = new String[1];
				ccReceiptTmp = new String[emailAddressList.size()-1];
				int Ii = 0;
				for (String emailAddress : emailAddressList) {
				    if (Ii == 0) {
						toReceiptTmp[0] = emailAddress;
					}
					else {
						// Ii counts every address, so index Ii-1 fills the BCC array from 0 once
						// the first address has taken the To slot.
						ccReceiptTmp[Ii-1] = emailAddress;
					}
					Ii ++;
				}
			}

			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toReceiptTmp);
			if ( ccReceiptTmp != null ) {
				emailIntent.putExtra(android.content.Intent.EXTRA_BCC, ccReceiptTmp);
			}
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
			Flurry.openEmailApp(emailAddressList.size());
			// Started for a result with R.integer.request_send_email as the request code, so the
			// calling activity can recognise the return in onActivityResult.
			context.startActivityForResult(Intent.createChooser(emailIntent, airGString.getStringResource(context.getResources(), R.string.select_email_app))
					, R.integer.request_send_email);
			// Metrics are sent as soon as the chooser is launched, whether or not the user
			// finishes sending.
			sendEmailInviteUsageData(baseActivity, emailAddressList);
		}					
	}
	
	/**
	 * Return the normalized client version: the version name followed by the build number
	 * @param context
	 * @return string of the normalized client version
	 */
	public static String getNormalizedVersion(Context context) {
		// Joins the version name with the fixed build number, so name "1.0.6" gives "1.0.6.50000".
		return airGConfig.getVersionName(context) + "." + "50000"; 
	}
	
	/**
	 * Return the client version string (e.g., <code>1.0.6 rv:50000</code> when compact,
	 * <code>1.0.6 ( 50000)</code> otherwise)
	 * @param context
	 * @return the version string
	 */
	public static String getVersionString(Context context, boolean deployment) {
		// With deployment true this builds "1.0.6 rv:50000". With false it builds "1.0.6 (
		// 50000)", where the space before 50000 comes from the else branch.
		String versionDesc = "";
		
		versionDesc += airGConfig.getVersionName(context);

		versionDesc += " ";

		if (!deployment) {
			versionDesc += "(";
		}
		
		if(deployment) {
			versionDesc += "rv:";
		} else {
			versionDesc += " ";
		}
		
		versionDesc += "50000";
		
		if (!deployment) {
			versionDesc += ")";
		}
		
		return versionDesc;
	}
	
	public static String getUserAgentString(Context context) {
	    // The three values fill the resource's placeholders in order: the compact version string,
	    // Build.FINGERPRINT, and the default locale such as "en_US".
	    String userAgent = airGString.getStringResource(context.getResources(), R.string.hookt_x_android_y_locale_z
	            , new String[] { getVersionString(context, true), Build.FINGERPRINT, Locale.getDefault().toString() });
	    return userAgent;
	}

	/**
	 * Send outgoing message from UI thread Handler to the other thread's Handler
	 * (e.g., From Communication Service to the Communication Service.ConnectionThread)
	 * 
	 * @param handler
	 * @param msgType
	 * @param data
	 * @return
	 */
	public static boolean forwardMessage(Handler handler, final int msgType, Bundle data) {
		// Shortcut that reports success with the generic response code.
		return forwardMessage(handler, msgType, data, true, R.integer.message_response_code_generic);
	}
	
	/**
	 * Send outgoing message from UI thread Handler to the other thread's Handler
	 * (e.g., From NewMessages(UI thread) to the Communication Service.ConnectionThread, or from ContactsList(UI thread) to Communication Service)
	 * 
	 * @param handler
	 * @param msgType
	 * @param data
	 * @param isSuccess
	 * @param msgResponseCode
	 * @return
	 */
	public static boolean forwardMessage(Handler handler, final int msgType, Bundle data, boolean isSuccess, int msgResponseCode) {
		// All forwarding goes through airGMessage.forward, and its boolean is returned unchanged.
		return airGMessage.forward(handler, msgType, data, isSuccess, msgResponseCode);
	}
	
	/**
	 * Send the outgoing message(typically UI thread) to the incoming hanlder(ConnectionThread of CommunicationService)
	 * 
	 * @param baseActivityHelper
	 * @param msgType
	 * @param data
	 * @return
	 */
	public static Exception sendMessage(final BaseActivityHelper baseActivityHelper, final int msgType, Bundle data) {
		// Sends through the helper's incoming and outgoing messengers, always with success true
		// and the generic response code. Failures come back as a returned Exception instead of
		// being thrown.
		Exception ex = airGMessage.send(baseActivityHelper.getMessengerIn(), baseActivityHelper.getMessengerOut(), msgType, data, true, R.integer.message_response_code_generic);
		return ex;
	}
	
	/**
	 * Send the message to the CommunicationService through a startService intent
	 * @param context
	 * @param dataBundle
	 * @param outgoingMsgType
	 */
	public static void sendIntentMessageToCommService(Context context, Bundle dataBundle, int outgoingMsgType) {
		// Delivered to CommunicationService through startService, so the service is started if it
		// is not running and receives the intent in onStartCommand.
		Intent intent = new Intent(context, CommunicationService.class);
		
		// A caller's Bundle is reused, not copied, so it gains the service_msg_type key as a side
		// effect.
		if ( dataBundle == null ) {
			dataBundle = new Bundle();
		}
					
		dataBundle.putInt("service_msg_type", outgoingMsgType);
		intent.putExtras(dataBundle);				
		intent.setAction("serviceMessageRequest");
		context.startService(intent);
	}


	/**
	 * Invoked when the IM server has disconnected
	 */
	public static void handleSignOutResult(Activity activity, boolean isKickedOut) {
		// Util.clearCookies and Util.deleteLocalStorage run for every activity, including the
		// screens that stay open below.
		airGLogger.d(" _+_+_+__+_+__+_+_+_+ inside handleSignOutResult");
		Util.clearCookies(activity);
		Util.deleteLocalStorage("/data/data/com.jaldelor.hookt/airGames");

		// sign-in, sign-up and home screens stay as they are

		if (activity instanceof Start || activity instanceof SignIn || activity instanceof CreateAccount || activity instanceof HomeTab) {
			// no action, stay in the screen
		} else {
			airGLogger.v(">>>>> " + activity.getClass().getSimpleName() + " handleSignOutResult kickedOut = " + isKickedOut, DebugConfig.DEBUG_TAG_COMM_SERVICE);
			Activity parent = activity.getParent();
			if (parent instanceof HomeTab) {
				// Inside the tab host, the whole HomeTab is finished and Start is launched from it
				// with authError, so the start screen knows whether the user was kicked out.
				activity.getParent().finish();
				Bundle bundle = new Bundle();				
				bundle.putBoolean("authError", isKickedOut);
				BaseActivityHelper.startActivity(activity.getParent(), Start.class, bundle);
	            } else {
	            	airGLogger.v(">>>>> " + activity.getClass().getSimpleName() + " SET result_signed_out " + isKickedOut, DebugConfig.DEBUG_TAG_COMM_SERVICE);
		            Intent intent = new Intent();
		            intent.putExtra("authError", isKickedOut);
		            // Outside the tab host, the activity finishes with R.integer.result_signed_out
		            // and leaves its caller's onActivityResult to react. authError carries the
		            // kick-out flag.
		            activity.setResult(R.integer.result_signed_out, intent);
		            activity.finish();
		    }
		}
	}
	
	public static void handleStartConversationResult(Activity activity, Intent intent) {
        // Same split as handleSignOutResult. A child of HomeTab opens Conversation itself, while
        // any other activity returns the intent as its result and finishes.
        Activity parent = activity.getParent();
        if (parent instanceof HomeTab) {
            Bundle bundle = intent.getExtras();
            
            // Open an existing Session if sessionId is present, otheriwse open the conversation screen with selected participants
            if ( bundle == null ) {
                airGLogger.w("No data to start conversation");
            }
            else {
                String[] participantsContactIds = bundle.getStringArray("contactId");
                String sessionId = bundle.getString("sessionId");
                // At least one of the contactId array or the sessionId must be present. When both
                // are present, Conversation receives both.
                if ( participantsContactIds == null && sessionId == null) {
                    airGLogger.w("No data to start conversation");
                }
                else {
                    // A fresh Bundle carries only the two known keys, so other extras on the
                    // incoming intent are not forwarded.
                    bundle = new Bundle();
                    if ( participantsContactIds != null ) {
                        bundle.putStringArray("contactId", participantsContactIds);
                    }
                    if ( sessionId != null ) {
                        bundle.putString("sessionId", sessionId);
                    }
                    BaseActivityHelper.startActivityForResult(activity, Conversation.class, bundle, R.integer.request_open_conversation);
                }
            }
        } else {
            activity.setResult(R.integer.result_start_conversation, intent);
            activity.finish();
        }
    }
	
	
	/**
	 * Return true if the intent carries a notification newer than the last handled one.
	 * The time of such a notification is saved as the last handled notification time.
	 * @param activity
	 * @param intent
	 * @return
	 */
	public static boolean needHandleNotification(Activity activity, Intent intent) {
	    boolean gotNewNotification = false;
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("imNotificationType")) {
			// A missing notificationTime reads as 0, which is never newer than a stored time of 0
			// or more.
			long inboundNotificationTimeInMS = bundle.getLong("notificationTime");
			long lastHandledNotificationTime = SessionPreferences.getLastHandledNotificationTime(activity);
			if (inboundNotificationTimeInMS > lastHandledNotificationTime) {
				// The int extra is an ordinal into IMNotificationType.values(), so it must be in
				// range and the enum order must match the sender's.
				airGConstant.IMNotificationType imNotificationType = airGConstant.IMNotificationType.values()[bundle.getInt("imNotificationType")]; 
				if (!imNotificationType.equals(airGConstant.IMNotificationType.NONE)) {
					//---- save the handled notification info on the shared preference, so next time we will not handle it again
					boolean prefSetDone = SessionPreferences.setLastHandledNotificationTime(activity, inboundNotificationTimeInMS);
					airGLogger.v("--- needHandleNotification prefSetDone=" + prefSetDone);
					gotNewNotification = true;
				}
			}
		}
		return gotNewNotification;
	}
	
	
	/**
	 *  Defaults to SCREEN_TYPE_WIDE if the display size is unknown
	 * @param activity
	 * @return ScreentShapeType: 
	 * <code>SCREEN_TYPE_SQUARE</code>: for a side ratio less than 1.2,
	 * <code>SCREEN_TYPE_REGULAR</code>: for a side ratio up to 1.55,
	 *  <code>SCREEN_TYPE_WIDE</code>: for a side ratio more than 1.55
	 */
	public static ScreenShapeType getScreenShape(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Pixel sizes follow the current orientation. The ratio below divides the longer side by
		// the shorter, so rotation does not change the result.
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		ScreenShapeType screenType = ScreenShapeType.SCREEN_TYPE_WIDE; 
		// Zero or negative sizes keep the WIDE default.
		if (displayMetrics.heightPixels > 0 && displayMetrics.widthPixels > 0) {
			float higherToLowerRatio;
			if (displayMetrics.heightPixels < displayMetrics.widthPixels) {
				higherToLowerRatio = displayMetrics.widthPixels * 1.0f / displayMetrics.heightPixels;
			} else {
				higherToLowerRatio = displayMetrics.heightPixels * 1.0f  / displayMetrics.widthPixels;
			}
			// Example: 480x800 gives 1.667 and stays WIDE, 480x640 gives 1.333 and is REGULAR, and
			// 600x640 gives 1.067 and is SQUARE. Exactly 1.55 still counts as REGULAR.
			if (higherToLowerRatio < 1.2f) {
				screenType = ScreenShapeType.SCREEN_TYPE_SQUARE;
			} else if (higherToLowerRatio <= 1.55f) {
				screenType = ScreenShapeType.SCREEN_TYPE_REGULAR;
			} 
		}
		return screenType;
	}
	
	  /**
     * Open the StartChat (Mass Invite) screen
     */
    public static void openMassInviteScreen(Activity activity, InviteType inviteType) {
        final String inviteTypeStr = "inviteType";
        Bundle bundle = new Bundle();
        // The receiver gets the enum as an ordinal, so reordering InviteType would change what
        // existing callers mean.
        bundle.putInt(inviteTypeStr, inviteType.ordinal());
        BaseActivityHelper.startActivityForResult(activity, MassInviteList.class, bundle, R.integer.request_mass_invite);
    }
    
	public static void processFailedAddIMContact(final IBaseActivity baseActivity, final ISMSThreadListener listener, final Bundle bundle, int responseCode) {
		int messageResId = R.string.error;
		int contentResId = R.string.cant_add_friend_retry_later;
		int iconResId = -1;
		OnClickListener okAction = null;
		// The cast needs the IBaseActivity to be an Activity, as elsewhere in this class.
		final Activity activity = (Activity) baseActivity;
		String displayName = bundle.getString("displayName");
		// The defaults give a generic error dialog; each case only overrides the title and body
		// ids.
		switch (responseCode) {
		default:
			// There is no break after the log, so unknown codes fall through into the generic case
			// and show the default retry-later dialog.
			airGLogger.w("Unhandled response code: " + responseCode, null);
		case R.integer.message_response_code_generic:
			break;
		case R.integer.message_response_code_account_is_self:
			messageResId = R.string.oops;
			contentResId = R.string.cant_add_self;
			iconResId = R.string.close;
			break;
		case R.integer.message_response_code_account_exists:
			messageResId = R.string.add_friend;
			contentResId = R.string.x_already_friend;
			// The already-friend dialog is built here, and the method returns before reaching the
			// shared dialog at the end.
			airGDialog.buildSimpleDialog(activity, messageResId, null, contentResId, new String[] {displayName}, true, true);
			return;
		case R.integer.message_response_code_account_not_exists:
			// A not-found account turns into an invite offer, using the original add-friend input
			// stored under addFriendData.
			openInviteDialogForFailedAddFriend(baseActivity, listener, bundle.getString("addFriendData"));
			return;
		case R.integer.message_response_code_data_invalid: 
			messageResId = R.string.cannot_add;
			contentResId = R.string.enter_friend_info;
			iconResId = R.string.close;
			break;
		case R.integer.message_response_code_limit_warning_reached:
		case R.integer.message_response_code_limit_max_reached:
			// handled separately by validateMaxContactsAdded
			return;
		case R.integer.message_response_code_background_queued:
			Toast.makeText(activity, "TODO: test for add a contact as a background task", Toast.LENGTH_SHORT).show();
			break;
		}
		// Reached only by the cases that break. The progress dialog for BG_APP_MSG_ADD_IM_CONTACT
		// is hidden before the error dialog appears, with displayName filling the body
		// placeholder.
		baseActivity.getBaseActivityHelper().hideProgressDialog(GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT);
		airGDialog.buildDialog(activity, messageResId, null, contentResId, new String[] {displayName}, iconResId, okAction, true, false, true);
	}
	
    /**
     * Simply shows a Dialog Alert if the contact limit is approaching or has been reached
     * @param responseCode
     */
	public static void validateMaxContactsAdded(final IBaseActivity baseActivity, int responseCode) {
	    int titleResId = 0;
	    int bodyResId = 0;
	    final Activity activity = (Activity)baseActivity;
	    
	    // Only the two limit codes produce a dialog; every other code returns without showing
	    // anything.
	    switch(responseCode) {
	    case R.integer.message_response_code_limit_warning_reached: 
	        titleResId = R.string.friend_limit_title_warning;
	        bodyResId = R.string.friend_limit_warning;
	        break;
	    case R.integer.message_response_code_limit_max_reached: 
	        titleResId = R.string.friend_limit_title_reached;
	        bodyResId = R.string.friend_limit_reached;
	        break;
	    default:
	        return; // unimplemented response code
	    }
	    
	    airGDialog.buildSimpleDialog(activity,
	            titleResId,
	            bodyResId,
	            true, 
                true);
	}	
	
	
	protected static void openInviteDialogForFailedAddFriend(final IBaseActivity baseActivity, final ISMSThreadListener listener, final String inviteInputString) {
		final Activity activity = (Activity) baseActivity;
		int inviteTitle = R.string.send_invite;
		int invitePromptMessage = R.string.creds_not_hookt_invite_now;
		int inviteButtonLabel = R.string.invite;
		OnClickListener inviteListner = null;
		// The loose classifier is used here, so "bob@" counts as EMAIL and is offered an invite
		// without strict validation.
		InviteType inputTypeTmp = checkPossibleInviteType(inviteInputString);
		switch (inputTypeTmp) {
		case PHONE_NUMBER:
			Flurry.addFriendFailedStartInvite();
			inviteListner = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<AndroidContact> contactList = new ArrayList<AndroidContact>();
					// A throwaway contact with id "-1" and an empty name wraps the typed number,
					// so buildSendSMSInviteDialog can treat it like a picked contact.
					AndroidContact contact = new AndroidContact("-1", "");
					contact.addPhone(inviteInputString);
					contactList.add(contact);
					// show is true and bulkInvite is false, so the single-invite SMS text is used
					// and the dialog appears at once.
					AppHelper.buildSendSMSInviteDialog(baseActivity, listener, contactList, true, false);
				}
			};
			break;
		case EMAIL:
			Flurry.addFriendFailedStartInvite();
			inviteListner = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    AppHelper.sendIndividualInviteEmail(baseActivity, inviteInputString);
				}
			};

			break;

		case HOOKT_CODE:
			// For a code or unrecognised input no invite is offered: the button label is -1 and
			// the listener stays null, and only the message changes.
			invitePromptMessage = R.string.confirm_imid_correctness;
			inviteButtonLabel = -1; 
			break;
		default:
			inviteTitle = R.string.cannot_add;
			invitePromptMessage = R.string.enter_friend_info;
			inviteButtonLabel = -1; 
			break;
		}
		// buildDialog receives the title, message and button chosen above. The listener is null
		// except for phone and email input.
		airGDialog.buildDialog(activity, inviteTitle, invitePromptMessage, inviteButtonLabel, inviteListner, true, false, true);					
	}

	/**
	 * Open dialog for invitation through SMS.
	 * @param baseActivity
	 * @param listener
	 * @param androidContactsList
	 * @param show
	 * @param bulkInvite
	 */
	public static AlertDialog buildSendSMSInviteDialog(final IBaseActivity baseActivity, final ISMSThreadListener listener, ArrayList<AndroidContact> androidContactsList, boolean show, boolean bulkInvite) {
		Activity context = (Activity) baseActivity;
		// A null or empty contact list shows a no-recipients toast and returns null without
		// building a dialog.
		if(androidContactsList == null || androidContactsList.size() == 0) {
			Toast.makeText(context, R.string.no_recipients, Toast.LENGTH_LONG).show();
			return null;
		}

		AlertDialog returnDialog;
		
		final ArrayList<String> phoneNumList = new ArrayList<String>();
		ArrayList<String> multiChoiceItemList = new ArrayList<String>();

		// Every defined phone of every contact becomes its own row, "name\nphone". A contact with
		// two numbers plus another with one give three rows, with indices 0 and 1 belonging to the
		// first contact.
		for (Iterator<AndroidContact> iterator = androidContactsList.iterator(); iterator.hasNext();) {
			AndroidContact aContact = iterator.next();
			ArrayList<String> phoneList = aContact.getPhoneList();
			for(String aPhone : phoneList) {
			    if(airGString.isDefined(aPhone)) {
    				phoneNumList.add(aPhone);
    				// getDisplayName gets the default display name as the fallback for contacts
    				// without a name.
    				multiChoiceItemList.add(new String(
    				    aContact.getDisplayName(airGConstant.getDefaultDisplayName(context)) + "\n" + aPhone));
			    }
			}
		}

		// If no contact has a defined phone, both lists are empty and a fixed-text toast replaces
		// the dialog.
		if (phoneNumList.size() == 0 || multiChoiceItemList.size() == 0) {
			Toast.makeText(context, "No recipients to send", Toast.LENGTH_LONG).show();
			return null;
		}
		// a built-in flags array of the chosen item group
		final boolean[] optionArray = new boolean[phoneNumList.size()];

		// All rows start checked. The dialog uses this array as its initial state, the
		// multi-choice listener updates it, and the send listener reads it, so index i always
		// stands for phoneNumList.get(i).
		for(int ii = 0; ii < optionArray.length; ii ++) {
			optionArray[ii] = true;
		}


		// start build the message body dialog
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
		View layout = inflater.inflate(R.layout.mass_sms_body, null);

		// pass layout/content View to AlertDialog
		final EditText smsBody = (EditText)layout.findViewById(R.id.mass_sms_msg_txt);

		// The pair's second element is the body shown for editing. Its first element identifies
		// the invite text and travels with the edited body to SendSMSThread.
		final Pair<String, String> smsInvite = getSmsInviteBody(context, bulkInvite);
		smsBody.setText(smsInvite.second);
		
		OnClickListener sendClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button sends.
				if (which == AlertDialog.BUTTON_POSITIVE) {
					ArrayList<String> selectedList = new ArrayList<String>();
					for (int Ii=0;Ii < optionArray.length;Ii ++) {
						if (optionArray[Ii]) {
							selectedList.add(phoneNumList.get(Ii));
						}
					}

					// If every row is unchecked, Send just closes the dialog.
					if (selectedList.size() == 0) {
						// nothing selected, do nothing
					}
					else {
						String userMessage = smsBody.getText().toString();
						// The user's edited text replaces the stored body but keeps the original
						// string id.
						final Pair<String, String> finalizedSmsInvite = new Pair<String, String>(smsInvite.first, userMessage);
						// The progress dialog is keyed by MSG_SMS_SEND_DONE and shown before the
						// thread starts, so it is already up when the thread reports completion.
						baseActivity.getBaseActivityHelper().showProgressDialog(R.string.sending_sms, GlobalMessage.MSG_SMS_SEND_DONE);
						SendSMSThread newSendingThread = new SendSMSThread(baseActivity.getBaseActivityHelper(), listener, selectedList, finalizedSmsInvite);
						newSendingThread.start();						
					}
				}
			}
		};					

		OnMultiChoiceClickListener mclItemClickListener = new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// which is the row index, matching the index into phoneNumList and optionArray.
				optionArray[which] = isChecked;
			}
		};
	
		Builder dlgBuilder = new AlertDialog.Builder(context)
		.setMultiChoiceItems(stringCollectionToArray(multiChoiceItemList), optionArray, mclItemClickListener)
		.setPositiveButton(R.string.send, sendClickListener);

		dlgBuilder.setTitle(R.string.sms_invite);
		dlgBuilder.create();
		// Set before the create call below, so the returned dialog logs Flurry.cancelDialog when
		// it is cancelled.
		dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Flurry.cancelDialog();
            }
		    
		});
		
		
		returnDialog = dlgBuilder.create();
		// setView on the created dialog places the editable body in the dialog with no spacing
		// around it.
		returnDialog.setView(layout, 0, 0, 0, 0);
		// Logged whenever the dialog is built, whether or not it is shown.
		Flurry.openSMSApp();
		// With show false, the caller gets the dialog unshown and decides when to display it.
		if(show) {
		    returnDialog.show();
		}

		return returnDialog;
	}
	
	static void sendEmailInviteUsageData(IBaseActivity baseActivity, ArrayList<String> emailAddrList) {
	    // A null or empty list sends nothing.
	    if(emailAddrList == null || emailAddrList.size() == 0) {
	        return;
	    }
        ArrayList<String> userHashList = new ArrayList<String>();
	    
        for(String emailAddr : emailAddrList) {
            // Each address is hashed by computeUserHash with a null first argument; only the
            // hashes go into the list.
            userHashList.add(airGString.computeUserHash(null, emailAddr));
        }
        sendViralMetrics(baseActivity.getBaseActivityHelper(), ViralType.EMAIL, userHashList, null);
	}
	
    public static void sendSMSInviteUsageData(BaseActivityHelper baseActivityHelper, ArrayList<String> selectedList, String smsInviteAppName) {
        if(selectedList == null || selectedList.size() == 0) {
            return;
        }
        
        Context context = baseActivityHelper.getActivity();
        ArrayList<String> userHashList = new ArrayList<String>();
        
        
        for(String aPhoneNumber : selectedList) {
            // Numbers are normalized, those that fail are skipped, and a leading "+" is removed
            // before hashing, so "+15551234567" is hashed as "15551234567".
            aPhoneNumber = airGPhoneNumber.normalize(context, aPhoneNumber);
            if(aPhoneNumber == null) {
                continue;
            }
            
            if(aPhoneNumber.indexOf("+") == 0) {
                aPhoneNumber = aPhoneNumber.substring(1, aPhoneNumber.length());
            }
            userHashList.add(airGString.computeUserHash(null, aPhoneNumber));
        }
        // smsInviteAppName is passed on as the invite string name for the viral record.
        sendViralMetrics(baseActivityHelper, ViralType.SMS, userHashList, smsInviteAppName);
    }

    
    public static void sendFaceBookUsageData(BaseActivityHelper baseActivityHelper) {
        // Facebook shares carry no hash list and no string id.
        sendViralMetrics(baseActivityHelper, ViralType.FACEBOOK, null, null);
    }
    
    /**
     * Sends the hashes of all users referred by this user
     * @param baseActivityHelper
     * @param viralType
     * @param viralDataHashList
     * @param inviteStringName
     */
    private static void sendViralMetrics(BaseActivityHelper baseActivityHelper, ViralType viralType, ArrayList<String> viralDataHashList, String inviteStringName) {
        // Without a helper there is no messenger to send through, so nothing is sent.
        if(baseActivityHelper != null) {
            Bundle bundle = new Bundle();
        
            // The enum name is lowercased, so ViralType.SMS is sent as "sms".
            final String viralTypeStr = viralType.name().toLowerCase();
            bundle.putString("viralType", viralTypeStr);
            // A null list is stored as it is; the Facebook path passes null.
            bundle.putStringArrayList("viralHashData", viralDataHashList);
            if(airGString.isDefined(inviteStringName)) {
                bundle.putString("viralStringId", inviteStringName);
            }
		
            sendMessage(baseActivityHelper, GlobalMessage.BG_APP_MSG_SEND_VIRAL_USAGE_DATA, bundle);
        }
    }
	
	/**
	 * Returns the saved SMS invitation (string id and body) for a bulk or single invite.
	 * @param context
	 * @param isBulkInvite
	 * @return
	 */
	public static Pair<String, String> getSmsInviteBody(Context context, boolean isBulkInvite) {
	    Pair<String, String> smsInviteInfo = null;
		
		// Bulk invites read the BULK key type and single invites the SINGLE one. The pair comes
		// straight from SessionPreferences.
		smsInviteInfo = SessionPreferences.getSMSInviteString(context, isBulkInvite ? InviteKeyType.BULK : InviteKeyType.SINGLE);
		
		return smsInviteInfo;
	}
	
	
	/**
	 * Opens an email app to invite a single email address
	 * @param baseActivity
	 * @param emailAddress
	 */
	static void sendIndividualInviteEmail(IBaseActivity baseActivity, String emailAddress) {
		Activity activity = (Activity) baseActivity;
		Resources resources = activity.getResources();
		// Unlike sendInviteEmail, this starts the chooser without a request code, so no result
		// comes back. The body is the share invite string rather than an expanded template.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, airGString.getStringResource(resources, R.string.email_invite_subject));
		
		
		emailIntent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				SessionPreferences.getShareInviteString(activity).second);
		// Counted as one recipient for the email-app event.
		Flurry.openEmailApp(1);
		activity.startActivity(Intent.createChooser(emailIntent, airGString.getStringResource(resources, R.string.select_email_app)));
		ArrayList<String> emailList = new ArrayList<String>();
		emailList.add(emailAddress);
		sendEmailInviteUsageData(baseActivity, emailList);
	}
	
	/**
	 * 
	 * @param context should be an implementation of IBaseActivity
	 * @param contact
	 */
	public static void handleAndroidContactClicked(final Context context, final AndroidContact contact) {
		// The invite flow runs only when the user taps Invite, while the popup event is logged as
		// soon as the dialog is built.
		OnClickListener inviteClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handleInviteNonHooktContact(context, contact);
			}
		};
		airGDialog.buildDialog(context, -1, R.string.friend_not_hookt_invite_now, R.string.invite, inviteClickListener, true, false, true);
		logFlurryInvitePopup(contact);
	}

	private static void handleInviteNonHooktContact(final Context context, final AndroidContact androidContact) {
		// The context must also implement IBaseActivity; any other context is logged and nothing
		// is sent.
		if(!(context instanceof IBaseActivity)) {
		    airGLogger.e("Incorrect context: %s", context.getClass().getName());
		} else {
		    final IBaseActivity baseActivity = (IBaseActivity)context;
    		final ISMSThreadListener listener = new SmsSendListener(context, baseActivity) {
    			// Not called: SendSMSThread reports through the ISMSThreadListener methods of SmsSendListener.
    			public void onThreadCompleted(int successCount, Iterator<?> semiProcessedListIterator) {
    				String responseString = "";
    				Resources resources = context.getResources();
    
    				// A positive count is the number sent. A count of 1 names the first contact,
    				// and a count of 3 names the first and "2 others" through msg_sent_to_x_and_y.
    				// A count of zero leaves the text empty.
    				if(successCount == 1) {
    					// The iterator must yield AndroidContact objects, because each element is
    					// cast when read.
    					responseString = airGString.getStringResource(resources, R.string.msg_sent_to_x, new String[] { ((AndroidContact) semiProcessedListIterator.next()).getDisplayName("")});
    				} else if(successCount > 1) {
    					responseString = airGString.getStringResource(resources, R.string.msg_sent_to_x_and_y, new String[] { ((AndroidContact) semiProcessedListIterator.next()).getDisplayName(""), airGString.getStringResource(resources, R.string.others, new String[] { (successCount-1) + "" }) });
    				} else {
    					// non positive count: report the recipients that failed
    					int actionString = R.string.cant_send_msg_to_x;
    					
    					// A negative count is the number of failures. The names of the contacts
    					// left in the iterator are joined with ", ", and with more than one
    					// failure the "others" phrase is added through msg_sent_to_x_and_y.
    					if(successCount != 0) {
    					    
    						String errorNameInfo = ((AndroidContact) semiProcessedListIterator.next()).getDisplayName("");
    						// at least one error name is listed
    						while(semiProcessedListIterator.hasNext()) {
    							errorNameInfo = new StringBuffer(errorNameInfo).append(", ").append(((AndroidContact) semiProcessedListIterator.next()).getDisplayName("")).toString();
    						}
    
    						successCount = Math.abs(successCount);
    						if(successCount > 1) {
    							String errorSubjectInfo = airGString.getStringResource(resources, R.string.others, new String[] { (successCount-1) + "" });
    
    							actionString = R.string.cant_send_msg_to_x_and_y;
    							errorNameInfo = airGString.getStringResource(resources, R.string.msg_sent_to_x_and_y, new String[] { errorNameInfo, errorSubjectInfo });
    						}
    
    						responseString = airGString.getStringResource(resources, actionString, new String[] { errorNameInfo });
    					}
    				}
    				
    				Toast.makeText(context, responseString, Toast.LENGTH_LONG).show();
    			}
    		};
    
    		// A contact with both channels gets a choice dialog. Otherwise phone is tried before
    		// email, and a contact with neither only gets a toast.
    		if (androidContact.getEmailList().size() > 0 && androidContact.getPhoneList().size() > 0) {
    	    	openInviteChooseDialogForSingleContact(baseActivity, listener, androidContact);
    	    }
    	    else if (androidContact.getPhoneList().size() > 0) {
    	    	inviteAndroidContact(baseActivity, listener, androidContact, InviteType.PHONE_NUMBER);
    	    }
    	    else if (androidContact.getEmailList().size() > 0) {
    	    	// Email invites need no SMS listener, so null is passed.
    	    	inviteAndroidContact(baseActivity, null, androidContact, InviteType.EMAIL);
    	    }
    	    else {
    	    	Toast.makeText(context, R.string.email_phone_not_found, Toast.LENGTH_LONG).show();
    	    }
		}
	}
	
	private static void logFlurryInvitePopup(AndroidContact androidContact) {
		// Covers the same three cases as handleInviteNonHooktContact, so the logged popup type
		// matches the flow the user will get. A contact with neither channel logs nothing.
		if (androidContact.getEmailList().size() > 0 && androidContact.getPhoneList().size() > 0) {
			Flurry.individualInviteChoicePopup();
    	}
    	else if (androidContact.getEmailList().size() > 0) {
    		Flurry.indivisualEmailInvitePopup();
    	}
    	else if (androidContact.getPhoneList().size() > 0) {
    		Flurry.indivisualSMSInvitePopup();
    	}
	}

	/**
	 *
	 * @param baseActivity
	 * @param androidContact contains a valid email address or phone number
	 */
	public static void inviteAndroidContact(IBaseActivity baseActivity, ISMSThreadListener listener, AndroidContact androidContact, InviteType inviteType) {
	    Activity activity = (Activity) baseActivity;
		// Types other than EMAIL and PHONE_NUMBER do nothing.
		if (inviteType.equals(InviteType.EMAIL)) {
			// All of the contact's email addresses are passed. With more than five,
			// sendInviteEmail puts every address after the first in BCC.
			sendInviteEmail(
				baseActivity,
				activity.getString(R.string.email_invite_subject),
				airGString.getStringResource(activity.getResources(), R.string.email_invite_body),
		        androidContact.getEmailList()
			);
		} 
		else if (inviteType.equals(InviteType.PHONE_NUMBER)) {
		    ArrayList<AndroidContact> selectAndroidContactList = new ArrayList<AndroidContact>();
			selectAndroidContactList.add(androidContact);
			// A one-contact list, so each of its phone numbers becomes a row in the SMS dialog,
			// which is shown at once as a single invite.
			buildSendSMSInviteDialog(baseActivity, listener, selectAndroidContactList, true, false); 
		}
	}
	
	
	/**
	 * Lets the user choose between an email and an SMS invite
	 * @param baseActivity
	 * @param listener
	 * @param androidContact
	 */
	public static void openInviteChooseDialogForSingleContact(final IBaseActivity baseActivity, final ISMSThreadListener listener, final AndroidContact androidContact) {
	    Activity context = (Activity) baseActivity;
		// Item order matters: in the listener below, index 0 is email and every other index is
		// SMS.
		final String[] items = new String [] { context.getString(R.string.email), context.getString(R.string.send_sms_invite) };
		Resources res = context.getResources();
		// The platform's unknownName string is the fallback for a contact without a display name.
		String defaultName = airGString.getStringResource(res, android.R.string.unknownName);
		String displayName = androidContact.getDisplayName(defaultName);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(airGString.getStringResource(res, R.string.invite_x_noparentheses, new String[]{displayName}));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The email choice passes a null listener, since no SMS thread is involved.
				if (item == 0)
					inviteAndroidContact(baseActivity, null, androidContact, InviteType.EMAIL);
				else
					inviteAndroidContact(baseActivity, listener, androidContact, InviteType.PHONE_NUMBER);
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Flurry.cancelDialog();   
            }
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	
	/**
	 * check on the input string, and display error message as intended
	 * @param baseActivity
	 * @param inviteInputString
	 * @return true if the input string has issue, false if input string is no issue
	 */
	public static boolean showAddFriendInputErrorDialog(IBaseActivity baseActivity, String inviteInputString) {
		// Starts true, so every result except VALID shows a dialog.
		boolean hasError = true;
		Activity context = (Activity) baseActivity;
		 
		// The loose classifier decides which strict check runs. "bob@" goes to the email check
		// and, if isValidEmail rejects it, comes back as EMAIL_FORMAT.
		InviteType inputType = AppHelper.checkPossibleInviteType(inviteInputString);
		int messageResId = 0;
		int contentResId = 0;
		switch (AppHelper.validateInviteType(context, inputType, inviteInputString)) {
			case VALID:
				hasError = false;
				break;
			// All three own-account cases share the can't-add-self message.
			case USER_PHONENUMBER:
			case USER_EMAIL:
			case USER_IMID:
				messageResId = R.string.oops;
				contentResId = R.string.cant_add_self;
				break;
			case PHONENUMBER_FORMAT:
				messageResId = R.string.invalid_phone_number;
				contentResId = R.string.check_phone_number;
				break;
			case EMAIL_FORMAT:
				messageResId = R.string.invalid_email_address;
				contentResId = R.string.confirm_email_correctness;
				break;
			case IMID_FORMAT:
				messageResId = R.string.invalid_imid;
				contentResId = R.string.confirm_imid_correctness;
				break;
			// UNDEFINED_INPUT and UNKNOWN_FORMAT end up here.
			default:
				messageResId = R.string.cannot_add;
				contentResId = R.string.enter_friend_info;
				break;
		}
		
		if (hasError) {
			airGDialog.buildSimpleDialog(context, messageResId, contentResId, true, true);
		}
		return hasError;
	}
	
	/**
	 * Lets the user choose between SMS and email to invite friends
	 * @param baseActivity
	 */
    public static void handleTellAFriendButtonClick(IBaseActivity baseActivity) {
        // The list order fixes the indices used below: 0 is SMS and 1 is email.
        int[] items = new int[]{R.string.send_sms_invite, R.string.email};
        final Activity activity = (Activity) baseActivity;
        String hooktCode = SessionPreferences.getUserIMId(activity);        
        // The user's own IM id must be known before inviting; without it, only a toast is shown.
        if (hooktCode == null || hooktCode.length() == 0) {
            airGLogger.e("Got HooktID: %s", hooktCode != null? hooktCode : "<null>");
            Toast.makeText(activity, R.string.cannot_get_user_hookt_id, Toast.LENGTH_SHORT).show();
        } else {
            DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0://SMS
                            Flurry.tellFriendSMS();
                            Bundle bundle = new Bundle();
                            // Both choices open MassInviteList with the InviteType ordinal, as
                            // openMassInviteScreen does.
                            bundle.putInt("inviteType", InviteType.PHONE_NUMBER.ordinal());
                            BaseActivityHelper.startActivityForResult(activity, MassInviteList.class, bundle, R.integer.request_mass_invite);
                            break;
    
                        case 1://Email
                            Flurry.tellFriendEmail();
                            bundle = new Bundle();
                            bundle.putInt("inviteType", InviteType.EMAIL.ordinal());
                            BaseActivityHelper.startActivityForResult(activity, MassInviteList.class, bundle, R.integer.request_mass_invite);
                            break;
                    }
                }
            };
            airGDialog.buildListDialog(activity, R.string.invite_friends, items, listner, true, true);
        } 
    }

    /**
     * Shows a simple dialog to the user that they cannot add more participants to a conversation
     * @param activity
     */
	public static void showGroupChatFullDialog(Activity activity) {
		airGDialog.buildSimpleDialog(activity, R.string.group_chat_full, R.string.cannot_add_participant, true, true);				
	}
	
	/**
     * called when the update message is received from server
     * @param activity
     */
    public static void showUpdateDialog(final Activity activity) {
        // A dialog is bound to the activity context that built it. A new one is therefore built
        // the first time and whenever another activity asks, while the same activity reuses the
        // cached one.
        if (sUpdateDialog == null || !sUpdateDialog.getOwnerActivity().equals(activity)) {
            OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // "Get it now" opens the download link from resources with ACTION_VIEW.
                    BaseActivityHelper.startActionActivity(activity, 
                            Intent.ACTION_VIEW, 
                            Uri.parse(airGString.getStringResource(activity.getResources(), R.string.download_hookt_url)), 
                            null);
                }
            };
            
            sUpdateDialog = airGDialog.buildDialog(activity, 
                    R.string.update_available, R.string.download_hookt, R.string.get_it_now, listener, 
                    R.string.no_thanks, true, false, false);
            // Recording the owner lets the next call compare it with the asking activity.
            sUpdateDialog.setOwnerActivity(activity);
        }
        // Avoids showing the dialog a second time while it is already up when the update message
        // arrives again.
        if (!sUpdateDialog.isShowing()) {
            sUpdateDialog.show();
        }
    }

    public static HashMap<String, AndroidContact> getAndroidContacts(
    		Context context, 
    		boolean excludeExistingFriends, 
    		boolean starredOnly) {

        // Loads every contact type. The null fallback below guarantees a non-null map, so callers
        // can iterate at once.
        HashMap<String, AndroidContact> androidContactsHash = AndroidContactProvider.quickLoadContacts(context, excludeExistingFriends, AndroidContactLoadType.ALL, starredOnly);
        
        if (androidContactsHash == null) {
        	androidContactsHash = new HashMap<String, AndroidContact>();
        }
        
        return androidContactsHash;
    }
 
    /**
     * Returns the session name from the IMSession table if available.  Otherwise
     * builds it from the names of the active participants.
     * @param context
     * @param sessionId
     * @return
     */
    public static String getIMSessionName(final Context context, String sessionId) {
    	IMSessionsDataHelper dataHelper = IMSessionsDataHelper.getInstance(context);
		// A stored conversation name wins. Participant names are joined only when it is missing or
		// blank.
		String imSessionName = dataHelper.getConversationName(sessionId); 
		
		if(!airGString.isDefined(imSessionName)) {
        	imSessionName = "";
        	// A null session id leaves the name empty.
        	if (sessionId == null) {
        		
        	} else {
        		Cursor curContact = dataHelper.getParticipants(sessionId);
        		if (curContact != null) {
        			if (curContact.moveToFirst()) {
        				Resources resources = context.getResources();
        				ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(context);
        				int contactIdIndex = curContact.getColumnIndex("contactId");
        				int displayNameIndex = curContact.getColumnIndex("displayName");
        				do {
        					String contactId = curContact.getString(contactIdIndex);
        					// Each participant's name is looked up in the contact table. A found
        					// row gives the derived name, an empty result falls back to the
        					// participant row's displayName column, and a null cursor leaves the
        					// name null.
        					Cursor contactCursor = contactDataHelper.getContactById(contactId);
        					String contactName = null;
        					if (contactCursor != null) {
        						if (contactCursor.moveToFirst()) {
        							contactName = contactDataHelper.getDerivedName(contactCursor);
        						}
        						else {
        							contactName = curContact.getString(displayNameIndex);
        						}
        						airGCursor.CloseCursor(contactCursor);
        					}
        					// A name that is still missing becomes the platform unknownName
        					// string.
        					if (contactName == null) {
        						contactName = airGString.getStringResource(resources, android.R.string.unknownName);
        					}
        					// Only active participants are listed, joined with ", ", so active Ann
        					// and Bob give "Ann, Bob". Inactive participants are still looked up
        					// but then skipped.
        					if (dataHelper.isParticipantActive(curContact)) {
        						if (airGString.isDefined(imSessionName)) {
        							imSessionName += ", ";		
        						}
        						imSessionName += contactName;
        					}
        				} while (curContact.moveToNext());
        			}
        			// The participants cursor is closed whether or not it had rows.
        			airGCursor.CloseCursor(curContact);
        		}
        	}
        }
        
        return imSessionName;
    }	
    
	public static void showDeleteContactFailedToast(Context context, String displayName) {
		Resources resources = context.getResources();
		
		String toastText = "";
		
		// A null name gives the generic can't-remove text; otherwise the name fills the
		// cant_remove_x placeholder.
		if(displayName == null) {
			toastText = new StringBuffer(toastText)
			.append(airGString.getStringResource(resources, R.string.cant_remove_contact)).toString();
		} else {
			toastText = new StringBuffer(toastText)
			.append(airGString.getStringResource(resources, R.string.cant_remove_x, new String[]{displayName})).toString();
		}
		
		Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Alerts the user that they can delete a conversation.  
     * @param context
     * @param baseActivityHelper
     * @param sessionId
     * @param sessionName
     * @param isGroupChat
     */
	public static void deleteConversation(Context context, final BaseActivityHelper baseActivityHelper, final String sessionId, final String sessionName, boolean isGroupChat) {
		String dialogTitle = sessionName;
		Resources resources = context.getResources();
		// Group chats get the generic group title instead of the session name. A null name becomes
		// "", so the dialog title is never null.
		if (isGroupChat) {
			dialogTitle = airGString.getStringResource(resources, R.string.group_chat); 
		} 
		if (dialogTitle == null) {
			dialogTitle = "";
		}
		
        DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	Bundle bundle = new Bundle();
            	ArrayList<String> deleteList = new ArrayList<String>();
            	deleteList.add(sessionId);
                // The service expects a list under sessionId, here holding a single id.
                bundle.putStringArrayList("sessionId", deleteList);
                AppHelper.sendMessage(baseActivityHelper, GlobalMessage.BG_APP_MSG_DELETE_IM, bundle);
                
                // The progress dialog is keyed by BG_APP_MSG_DELETE_IM, so the reply to that
                // message id can close it.
                baseActivityHelper.showProgressDialog(R.string.deleting_chat, GlobalMessage.BG_APP_MSG_DELETE_IM);	
            }
        };
        
		CharSequence[] items = new CharSequence[]{airGString.getStringResource(resources, R.string.delete_conversation)};
		airGDialog.buildListDialog(context, dialogTitle, items, listner, true, true);
	}    
	
	public static void deleteContact(Context context, final BaseActivityHelper baseActivityHelper, String contactId, String displayName, boolean isBlocked) {
		// A missing name falls back to unknownName, so the progress text always contains a name.
		if(!airGString.isDefined(displayName)) {
			displayName = airGString.getStringResource(context.getResources(), android.R.string.unknownName);
		}
		
		final Bundle bundle = new Bundle();
		bundle.putString("contactId", contactId);
		bundle.putString("displayName", displayName);
		// removeAndBlock is always true.
		bundle.putBoolean("removeAndBlock", true);
		final int outgoingServiceMessageId = GlobalMessage.BG_APP_MSG_DELETE_IM_CONTACT;
	    final int progressResId = R.string.removing_x;

		sendMessage(baseActivityHelper, outgoingServiceMessageId, bundle);                
		// The message is sent first, then the progress dialog keyed by the same message id is
		// shown, with removing_x filled with the name.
		baseActivityHelper.showProgressDialog(airGString.getStringResource(context.getResources(), progressResId, new String[]{displayName}), outgoingServiceMessageId);
		
	}
    
    /**
     * Should only be called from the contacts list after longpress, not at the settings level
     * @param activity
     * @param baseHelper
     * @param contactId
     * @param displayName
     * @param isBlocked
     */
    public static void handleContactLongClick(final Activity activity, final BaseActivityHelper baseHelper, final String contactId, String displayName, final boolean isBlocked) {
         
        Resources resources = activity.getResources();
        // This fallback name is used for the dialog title and for all follow-up dialogs.
        if (!airGString.isDefined(displayName)) {
            displayName = airGString.getStringResource(resources, android.R.string.unknownName);
        }
        final int[] items;
        // A blocked contact's list has four entries, without start chat or block; other contacts
        // have five. The same tapped index therefore means different actions: index 1 is unblock
        // for a blocked contact and start chat otherwise.
        if (isBlocked) {
            items = new int[]{R.string.view_profile, R.string.unblock_friend, R.string.delete, R.string.rename_friend};
        } else {
            items = new int[]{R.string.view_profile, R.string.start_chat, R.string.block_friend, R.string.delete, R.string.rename_friend};        		        		
        }
        
        final String display = displayName;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int itemId = -1 ;
                
                int ii ;
                // Maps the tapped position to its string id. A position outside the list leaves
                // -1, which matches no case.
                for (ii = 0; ii<items.length; ++ii) {
                    if (item == ii) {
                        itemId = items[ii];
                        break;
                    }
                }

                switch (itemId) {
                    case R.string.view_profile:
                        Bundle profileData = new Bundle();
                        profileData.putString("contactId", contactId);
                        BaseActivityHelper.startActivity(activity, ContactProfile.class, profileData);
                        break;
                    case R.string.start_chat:
                        startChat(activity, contactId, display, baseHelper, isBlocked);
                        break;
                    case R.string.block_friend:
                        String[] deleteSelfOrContacts = activity.getResources().getStringArray(R.array.block_friend_messages);
                        
                        // Built from the first two block_friend_messages entries and the name. The
                        // title comes from block_x with {#name} replaced.
                        String alertMessage = deleteSelfOrContacts[0] + "\n\n" + deleteSelfOrContacts[1] + " " + display + "."; 
                        
                        showConfirmDialog(activity, baseHelper, contactId, activity.getString(R.string.block_x).replace("{#name}", display), display 
                                , alertMessage 
                                , R.integer.message_type_profile_block);
                        // Block and delete stop here and wait for the confirm dialog.
                        return;
                    case R.string.unblock_friend:
                        setContactBlockedState(contactId, display, baseHelper, false, false);
                        break;
                    case R.string.delete:
                        deleteSelfOrContacts = activity.getResources().getStringArray(R.array.delete_friend_messages);
                        
                        // Uses four entries of delete_friend_messages, with the name placed
                        // between the second and third.
                        alertMessage = deleteSelfOrContacts[0] + "\n" + deleteSelfOrContacts[1] + " " + display + " " + deleteSelfOrContacts[2] 
                                + "\n\n" + deleteSelfOrContacts[3]; 
                        
                        showConfirmDialog(activity, baseHelper, contactId, activity.getString(R.string.delete_x).replace("{#name}", display), display 
                                , alertMessage 
                                , R.integer.message_type_profile_delete);
                        return;
                    case R.string.rename_friend:
                        
                        setContactDisplayName(activity, baseHelper, contactId, display);
                        return;
                }
            }
        };
        
        airGDialog.buildListDialog(activity, displayName, items, listener, true, true);
    }
    
    /**
     * Asks to confirm blocking (R.integer.message_type_profile_block) or removing
     * (R.integer.message_type_profile_delete) a friend; OK sends that request.
     */
    private static void showConfirmDialog(final Activity activity, final BaseActivityHelper baseHelper, final String contactId,
            String title, final String displayName, String message, final int messageType) {
        OnClickListener okListener = new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Any messageType other than the block one deletes the contact.
                if (messageType == R.integer.message_type_profile_block) {
                    setContactBlockedState(contactId, displayName, baseHelper, true, false);
                } else {
                    deleteContact(activity, baseHelper, contactId, displayName, true);
                }
            }
        };
        airGDialog.buildTwoButtonDialog(activity, title, message, activity.getString(android.R.string.ok), okListener,
                activity.getString(android.R.string.cancel), null, true, true, true);
    }
    
	
	
    static void setContactDisplayName(final Context context, final BaseActivityHelper baseHelper, final String contactId, final String contactName) {
    	
		DialogInterface.OnClickListener renameClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
            	// On bad input, validateRenameContact shows its own error dialog and returns null,
            	// so nothing is sent.
            	String newName = validateRenameContact(context, (Dialog) dialog);
				// An unchanged name sends nothing and shows no progress dialog.
				if ( newName != null && !newName.equals(contactName) ) {
					sendRenameContactMessage(baseHelper, newName, contactId);
					baseHelper.showProgressDialog(R.string.renaming_friend, GlobalMessage.BG_APP_MSG_UPDATE_CONTACT);
				}
            }
		};
    	
		// Caps-words person-name input. The 24 passed here is the same maximum that
		// validateRenameContact uses in its length message.
		Dialog renameDialog = airGDialog.buildInputDialog(context, R.string.rename_friend, -1, -1, InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 24, R.string.done, renameClickListener, true, false, true);
    	EditText renameNameInput = (EditText) renameDialog.findViewById(R.id.inputDialogInputField);
    	// Prefilled with the current name, with the cursor placed after its last character.
    	renameNameInput.setText(contactName);
    	renameNameInput.setSelection(renameNameInput.getText().length() );
    }
    
	private static String validateRenameContact(Context context, Dialog dialog) {
		String validUserText = null;
		
		if (dialog == null) {
			return validUserText;
		}
		
    	EditText renameNameInput = (EditText) dialog.findViewById(R.id.inputDialogInputField);
    	if (renameNameInput == null) {
    		// can't verify what the user entered. Return. 
    		return validUserText;
    	}
    	// The name is trimmed before validation, so leading and trailing spaces never count.
    	String renameName = airGString.trimString(renameNameInput.getText().toString());

    	// NAME_REGEX alone decides acceptance; the 2 and 24 bounds below only pick which error
    	// text to show. For example, "A" gets the length message, while a three-letter name the
    	// pattern rejects gets the characters message.
    	if (!AppHelper.isValidDisplayName(renameName)) {
    		int minNameLen = 2;
    		int maxNameLen = 24;
    		int nameLen = renameName.length();
    		
    		if (nameLen > maxNameLen || nameLen < minNameLen) {
    			airGDialog.buildSimpleDialog(context, R.string.invalid_nickname, R.string.display_name_validation_length, new String[]{String.valueOf(minNameLen), String.valueOf(maxNameLen)}, true, true);
    		} else {
    			airGDialog.buildSimpleDialog(context, R.string.invalid_nickname, R.string.display_name_validation_chars, true, true);
    		}
    	} else {
    		validUserText = renameName;
    	}
    	
    	return validUserText;
    }

	private static void sendRenameContactMessage(final BaseActivityHelper baseHelper, String userInput, String contactId) {
		if (userInput != null) {
			Bundle messageBundle = new Bundle();
			// The name is trimmed once more before it goes under the display key.
			messageBundle.putString("display", userInput.trim());
			messageBundle.putString("contactId", contactId);
			sendMessage(baseHelper, GlobalMessage.BG_APP_MSG_UPDATE_CONTACT, messageBundle);
		}
	}
	
    public static void startChat(Activity activity, final String contactId, final String displayName, final BaseActivityHelper baseHelper, boolean blocked) {
        // A blocked contact must be unblocked first. The unblock request carries
        // startChatAfterUnblock, so the chat can follow.
        if (blocked) {
            OnClickListener unblockBtnAction = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do actual unblock procedure
                    setContactBlockedState(contactId, displayName, baseHelper, false, true);
                }
            };
            
            Dialog dlg = airGDialog.buildDialog(activity, -1, R.string.unblock_friend_before_chat, android.R.string.ok, unblockBtnAction, android.R.string.cancel, true, false, false);
            dlg.setTitle(displayName);
            dlg.show();
        } else {
            // else go into session with contact
            Intent intent = new Intent();
            // Contact ids travel as a one-element array under contactId, the shape
            // handleStartConversationResult reads.
            intent.putExtra("contactId", new String[] { contactId });
            handleStartConversationResult(activity, intent);
        }
    }

    /**
     * Call this method when the user intends to block or unblock the specific contact
     * @param contactId
     * @param block
     * @param startChat
     */
    static void setContactBlockedState(String contactId, String displayName, BaseActivityHelper baseHelper, boolean block, boolean startChat) {
        int message = 0;
        
        if (block) {
            message = GlobalMessage.BG_APP_MSG_BLOCK_CONTACT;
        } else {
            message = GlobalMessage.BG_APP_MSG_UNBLOCK_CONTACT;
        }
        // The progress dialog is keyed by the same message id that is sent below.
        baseHelper.showProgressDialog(block ? R.string.blocking_friend : R.string.unblocking_friend, message);
        
        Bundle bundle = new Bundle();
        bundle.putString("contactId", contactId);
        bundle.putString("displayName", displayName);
        
        // The flag is added only when asked for, so its absence means no chat afterwards.
        if(startChat) {
            bundle.putBoolean("startChatAfterUnblock", true);
        }
        
        sendMessage(baseHelper, message, bundle);
    }
    
    public static void startCameraActivityForResult(Activity caller, String filePath) {
        File capturedImageFile = airGFile.getFileFromPath(filePath); 
        Uri capturedImageUri = Uri.fromFile(capturedImageFile);
        final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the photo to filePath. The gallery picker uses
        // the same request code, so the request code alone does not tell the two sources apart.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
        String title = airGString.getStringResource(caller.getResources(), R.string.take_photo);
        Intent chooserIntent = Intent.createChooser(cameraIntent, title);
        caller.startActivityForResult(chooserIntent, R.integer.request_select_or_take_image);
    }
    
    public static void startPickGalleryPhotoActivityForResult(Activity caller) {
        // Picks from MediaStore's internal-storage image collection.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, 
                android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        String title = airGString.getStringResource(caller.getResources(), R.string.gallery);
        Intent chooserIntent = Intent.createChooser(galleryIntent, title);
        caller.startActivityForResult(chooserIntent, R.integer.request_select_or_take_image);
    }
    
    
    public static void startGetPhotoActivityForResult(Activity caller, int dialogTitle, String filePath) {
    	// Without mounted storage, neither camera nor gallery is offered, and a popup explains
    	// why.
    	if(!StorageManager.isStorageMounted()) {
    		showNoSDFeaturePopup(caller);
            return;
    	}

        // The camera is offered only when the device has one and a target path exists.
        if (airGAndroidOS.deviceHasCamera(caller) && (filePath != null)) {
            int[] items = new int[]{R.string.take_photo, R.string.gallery};
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: //Take Photo
                            startCameraActivityForResult(caller, filePath);
                            break;
                            
                        case 1:
                            startPickGalleryPhotoActivityForResult(caller);
                            break;
                            
                        default:
                            airGLogger.d("default");
                            break;
                    }
                }
            };
            airGDialog.buildListDialog(caller, dialogTitle, items, listener, true, true);
        } else {
            // Cannot use camera so go directly to the SDCard
            startPickGalleryPhotoActivityForResult(caller);
        }
    }

	public static void saveToGallery(Context _context, String path, String picName, String date, boolean deleteSource) {
		// Both overloads run the insert on a new thread, off the caller's thread.
		new Thread(new MediaScannerUpdater(_context, path, picName, date, deleteSource)).start();
	}
	
	public static void saveToGallery(Context _context, Bitmap bm, String picName, String date) {
		new Thread(new MediaScannerUpdater(_context, bm, picName, date)).start();
	}
	
    /**
     * Runnable that inserts one image into MediaStore from either a file path or a bitmap. As a
     * scanner client it also scans mPath once connected and disconnects when the scan completes.
     */
    private static class MediaScannerUpdater implements Runnable, MediaScannerConnectionClient {
        private MediaScannerConnection mScannerConn;
        private Context mContext;
        private StorageManager mStorageMgr;
        private String mPath;
        private String mName;
        private String mDescription;
        private Bitmap mBmp;
        private boolean mDeleteAfterSave;
        
        /**
         * Shared by both public constructors, each of which then sets exactly one of mPath and
         * mBmp.
         */
        private MediaScannerUpdater(Context ctx, String name, String description) {
            mContext = ctx;
            mName = name;
            mDescription = description;
            mStorageMgr = StorageManager.getInstance(mContext);
        }
        
        public MediaScannerUpdater(Context ctx, String path, String name, String description, boolean deleteAfterScan) {
            this(ctx, name, description);
            mPath = path;
            mBmp = null;
            mDeleteAfterSave = deleteAfterScan;
        }
        
        public MediaScannerUpdater(Context ctx, Bitmap bmp, String name, String description) {
            this(ctx, name, description);
            mPath = null;
            // mDeleteAfterSave stays false for bitmaps, so nothing is deleted on this path.
            mBmp = bmp;
        }
        
        public void onMediaScannerConnected() {
            // Scans the source path with a generic image MIME type.
            mScannerConn.scanFile(mPath, "image/*");
        }

        public void onScanCompleted(String path, Uri uri) {
            mScannerConn.disconnect();
        }

        public void run() {
            try {
                // && binds tighter than ||, so this throws when both or neither of path and bitmap
                // are set. The catch below logs it.
                if(mPath == null && mBmp == null || mPath != null && mBmp != null) {
                    throw new IllegalStateException("Only one of 'path' or 'bitmap' must be specified");
                }
                
                String res;
                if(mPath != null) {
                    res = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), mPath, mName, mDescription);
                    if(mDeleteAfterSave) {
                        // The source is deleted through the StorageManager after insertImage
                        // returns, whether or not it produced a URI.
                        mStorageMgr.safeDelete(mPath);
                    }
                } else {
                    res = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), mBmp, mName, mDescription);
                }
                airGLogger.i("Image svaed to %s", res);
            } catch(Throwable t) {
                // Any Throwable, including the state check above, is logged with the image name
                // and message instead of ending the thread with an uncaught error.
                airGLogger.e("Failed to add '%s' to the Gallery: %s", mName, t.getMessage());
            }       
            mScannerConn = new MediaScannerConnection(mContext, this);
        }
    }
    
    public static void showNoSDFeaturePopup(Context context) {
        // Same dialog shape as showNoSDPopup; only the body text differs.
        airGDialog.buildDialog(context, 
                R.string.no_sdcard_found,
                R.string.no_sd_this_unavailable,
                android.R.string.ok, 
                false, 
                true);
    }
    
    public static void showNoSDToast(Context context) {
        Toast.makeText(context, 
                R.string.no_sdcard_found, 
                Toast.LENGTH_LONG).show();
    }
    
    public static void showNoSDPopup(Context context) {
    	airGDialog.buildDialog(context, 
    			R.string.no_sdcard_found,
    			R.string.no_sd_features_unavailable,
    			android.R.string.ok, 
    			false, 
    			true);
    }
	
	public static void startGetCropActivityForResult(Activity caller, String filePath) {
  }

    public static void loadFindFriendsScreenData(Context context, Bundle tabData) {
        // special background data query for this option
        if (AndroidContactProvider.hasStarredNonHooktMobileFriends(context)) {
            // Only the first matching check sets flags. A starred match also sets the general
            // flags, so starred mobile friends produce four true keys. Flags are never written as
            // false, so unset keys read as false.
            airGLogger.v("---- hasStarredNoneHooktMobileFriends = true", DebugConfig.DEBUG_TAG_FIND_FRIEND);
            tabData.putBoolean("hasStarredNonHooktMobileFriends", true);
            tabData.putBoolean("hasStarredNonHooktFriends", true);
            tabData.putBoolean("hasNonHooktFriends", true);
            tabData.putBoolean("hasNonHooktMobileFriends", true);
        }
        else if (AndroidContactProvider.hasStarredNonHooktEmailFriends(context)){
            airGLogger.v("---- hasStarredNoneHooktEmailFriends = true", DebugConfig.DEBUG_TAG_FIND_FRIEND);
            tabData.putBoolean("hasStarredNonHooktEmailFriends", true);
            tabData.putBoolean("hasStarredNonHooktFriends", true);
            tabData.putBoolean("hasNonHooktFriends", true);
            tabData.putBoolean("hasNonHooktEmailFriends", true);
        }
        else if (AndroidContactProvider.hasNonHooktMobileFriends(context)) {
            airGLogger.v("---- hasNoneHooktMobileFriends = true", DebugConfig.DEBUG_TAG_FIND_FRIEND);
            tabData.putBoolean("hasNonHooktFriends", true);
            tabData.putBoolean("hasNonHooktMobileFriends", true);
        }
        else if (AndroidContactProvider.hasNonHooktEmailFriends(context)) {
            airGLogger.v("---- hasNoneHooktEmailFriends = true", DebugConfig.DEBUG_TAG_FIND_FRIEND);
            tabData.putBoolean("hasNonHooktFriends", true);
            tabData.putBoolean("hasNonHooktEmailFriends", true);
        }
    }
	
    public static boolean userProfilePhotoExists(Context context) {
        boolean exists = false;
        String profilePhotoUri = SessionPreferences.getUserProfilePhotoUri(context);
        if ( profilePhotoUri != null ) {
            // URI.create throws IllegalArgumentException for a malformed stored value, so the
            // saved string must be a valid URI.
            URI profilePhotoFile = URI.create(profilePhotoUri);

            if (profilePhotoFile != null) {
                // getPath is null for an opaque URI, which then counts as missing.
                String filename = profilePhotoFile.getPath();
                if(filename != null) {
                    File file = new File(filename);
                    exists = file.exists();
                }
            }
        }
        
        return exists;
    }
    
    public static boolean contactProfilePhotoExists(Context context, String userUri) {
        boolean exists = false;
        if (userUri != null) {
            if (!userUri.startsWith("content://")) {
                // This is a local file
                try {
                    File file = airGFile.getFileFromPath(userUri);
                    exists = file.exists();
                } catch (Exception e) {
                    airGLogger.e(e);
                }
            }
            else {
                // content URIs are assumed to exist
                exists = true;
            }
        }
        
        return exists;
    }
    
    //---------------------
    // printIntentExtra
    //---------------------
    public static void printIntentExtra(Intent intent, Context context, boolean logToInternalDebugFile) {    	
    	// Print intent action name  			    	
    	Bundle bundleExtra = intent.getExtras();

	    // Logs every extra of the intent, together with the action name, to the debug log and,
	    // when asked, also to the internal debug file.
	    if ( bundleExtra != null ) {
	    	airGLogger.d("+++++++ PRINT INTENT EXTRA *START*, intent actionName = " + intent.getAction(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
	    	if (logToInternalDebugFile) {
	    		airGLogger.logToInternalDebugFile(context, "+++++++ PRINT INTENT EXTRA *START*, intent actionName = " + intent.getAction());
	    	}
	    	for (String key : bundleExtra.keySet()) {
	    		Object value = bundleExtra.get(key);
	    		// String.valueOf turns null values into "null" and arrays into their default
	    		// object text.
	    		String valueStr = String.valueOf(value);
	    		airGLogger.d("+++    INTNT EXTRA: key=" + key + " value=" + valueStr, DebugConfig.DEBUG_TAG_COMM_SERVICE);
	    		if (logToInternalDebugFile) {
	    			airGLogger.logToInternalDebugFile(context, "NetworkStateReceiver onReceive: key=" + key + " value=" + valueStr);
	    		}
	    	}
	    	airGLogger.d("+++++++ PRINT INTENT EXTRA *END* +++++++++++", DebugConfig.DEBUG_TAG_COMM_SERVICE);
	    	if (logToInternalDebugFile) {
	    		airGLogger.logToInternalDebugFile(context, "+++++++ PRINT INTENT EXTRA *END* +++++++++++");
	    	}

	    }
	    else {
	    	airGLogger.d(" intent actionName = " + intent.getAction() + " has no EXTRA", DebugConfig.DEBUG_TAG_COMM_SERVICE);
	    	if (logToInternalDebugFile) {
	    		airGLogger.logToInternalDebugFile(context, " intent actionName = " + intent.getAction() + " has no EXTRA"); 
	    	}
	    }	
	}
    
	//-----------------------
	// hasAcccountData
	//-----------------------
	public static boolean hasAcccountData(Context context) {
		AccountData autoAccData = DevicePreferences.getAccountData(context);
		// The stored account data must both exist and report itself complete.
		boolean hasData = autoAccData != null && autoAccData.isComplete();
		return hasData;
	}

	/**
	 * Marker file in the app's private files directory. Only its presence matters, never its
	 * content.
	 */
	private static final String USED_ONCE_FILE_NAME = "usedonce";
	//-----------------
	// createUsageFile
	//-----------------
	public static void createUsageFile(Context context) {
		// Writes the marker once; later calls find it and do nothing.
		if(!hasBeenUsedAtLeastOnce(context)) {
			try {
				FileOutputStream fos = context.openFileOutput(USED_ONCE_FILE_NAME, Context.MODE_PRIVATE);
				fos.write("used".getBytes());
				fos.close();
			}
			catch (Exception e) {
				airGLogger.e(e);
			}
		}
	}
	
	//------------------------
	// hasBeenUsedAtLeastOnce
	//------------------------
	public static boolean hasBeenUsedAtLeastOnce(Context context) {
		boolean found = false;
		
		try {
			// Looks for the marker by name in Context.fileList instead of opening it.
			String[] fileNameList = context.fileList();
			
			if(fileNameList != null) {
				for(String fileName : fileNameList) {
					if(USED_ONCE_FILE_NAME.equals(fileName)) {
						found = true;
						break;
					}
				}
			} // else some IO error happened
		}
		catch (Exception e) {
			airGLogger.e(e);
		}
		
		return found;
	}
	
	/**
	 * Second marker, present from rememberSignedOut until forgetSignedOut.
	 */
	private static final String SIGN_OUT_FILE_NAME = "signedout";
	//-----------------------
	// rememberSignedOut
	//-----------------------
	public static void rememberSignedOut(Context context) {
		if(!hasSignedOut(context)) {
			try {
				FileOutputStream fos = context.openFileOutput(SIGN_OUT_FILE_NAME, Context.MODE_PRIVATE);
				fos.write("signout".getBytes());
				fos.close();
			}
			catch (Exception e) {
				airGLogger.e(e);
			}
		}
	}
	
	//-----------------------
	// forgetSignedOut
	//-----------------------
	public static void forgetSignedOut(Context context) {
		// deleteFile returns false when the marker is absent, and that is not treated as an error.
		context.deleteFile(SIGN_OUT_FILE_NAME);
	}
	
	//------------------------
	// hasSignedOut
	//------------------------
	public static boolean hasSignedOut(Context context) {
		boolean found = false;
		
		try {
			String[] fileNameList = context.fileList();
			
			if(fileNameList != null) {
				for(String fileName : fileNameList) {
					if(SIGN_OUT_FILE_NAME.equals(fileName)) {
						found = true;
						break;
					}
				}
			} // else some IO error happened
		}
		catch (Exception e) {
			airGLogger.e(e);
		}
		
		return found;
	}
	
	//------------------------
	// copyToClipboard
	//------------------------
	public static void copyToClipboard(Context context, String toCopy) {
		// Uses the older android.text.ClipboardManager, whose setText places plain text on the
		// clipboard.
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(toCopy);
	}
}
