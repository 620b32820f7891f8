package com.jaldelor.hookt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.dialog.IconListDialog;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.util.ActivityResultReceiver;
import com.jaldelor.hookt.activity.util.ActivityResultToken;
import com.jaldelor.hookt.util.FileUtils;
import com.commonsware.cwac.provider.StreamProvider;

import java.io.File;
import java.io.IOException;

/**
 * Picks a photo from the Gallery or Camera
 */
public final class PhotoPicker {

   private static final String LOGTAG = "PhotoPicker";
   /**
    * These must match the item positions in the chooser arrays: take_photo is first and gallery is
    * second. Reordering the arrays means changing these values.
    */
   private static final int FROM_CAMERA = 0;
   private static final int FROM_GALLERY = 1;

   /**
    * Subdirectory passed to FileUtils.getNewPublicPictureFile for camera output.
    */
   private static final String PHOTOS_DIR = "hookt";

   /**
    * Displays a dialog asking user to take a photo or select photo from gallery.
    *
    * @param titleId     The title of the dialog
    */
   public static ActivityResultToken start(Activity activity, int requestCode, int titleId)
   {
      return start(ActivityResultToken.getReceiver(activity), requestCode, titleId, false, false);
   }

   /**
    * Displays a dialog asking user to take a photo or select photo from gallery.
    *
    * @param titleId     The title of the dialog
    */
   public static ActivityResultToken start(Fragment fragment, int requestCode, int titleId)
   {
      return start(ActivityResultToken.getReceiver(fragment), requestCode, titleId, false, false);
   }

   /**
    * Displays a dialog asking user to take a photo or select photo from gallery.
    *
    * @param titleId     The title of the dialog
    * @param forceCamera Whether or not should definitely use the camera.
    * @param usrFontCam  Whether or not must use the front camera. If this is set and no front-camera available
    *                    and forcing the camera - will still return back camera.
    */
   public static ActivityResultToken start(Activity activity, int requestCode, int titleId, boolean forceCamera,
                                    boolean usrFontCam)
   {
      return start(ActivityResultToken.getReceiver(activity), requestCode, titleId, forceCamera, usrFontCam);
   }

   /**
    * Displays a dialog asking user to take a photo or select photo from gallery.
    *
    * @param titleId     The title of the dialog
    * @param forceCamera Whether or not should definitely use the camera.
    * @param usrFontCam  Whether or not must use the front camera. If this is set and no front-camera available
    *                    and forcing the camera - will still return back camera.
    */
   public static ActivityResultToken start(Fragment fragment, int requestCode, int titleId, boolean forceCamera,
                                           boolean usrFontCam)
   {
      return start(ActivityResultToken.getReceiver(fragment), requestCode, titleId, forceCamera, usrFontCam);
   }

   /**
    * The token is returned at once and completes later through tryCompletion. A forced camera on a
    * device without one shows an alert and cancels. With no camera the gallery opens directly.
    * Otherwise the user chooses.
    */
   private static ActivityResultToken start(final ActivityResultReceiver receiver, final int requestCode,
                                            int titleId, boolean forceCamera, final boolean useFrontCam)
   {
      final Context context = receiver.getContext();
      final ActivityResultToken activityResultToken = new ActivityResultToken(requestCode);

      final boolean hasCamera = Device.hasCamera(context);

      if (forceCamera && !hasCamera)
      {
         Toaster.alert(context, R.string.no_camera_available);
         // Cancelled so the caller holding the token knows no result will follow.
         activityResultToken.cancel();
      }
      else if (forceCamera)
      {
         launchCameraIntent(receiver, requestCode, activityResultToken, useFrontCam);
      }
      else if (!hasCamera)
      {
         launchGalleryIntent(receiver, requestCode, activityResultToken);
      }
      else
      {
         // can launch gallery and/or camera.
         showChooserDialog(receiver, requestCode, titleId, activityResultToken, useFrontCam);
      }

      return activityResultToken;
   }

   private static void showChooserDialog(final ActivityResultReceiver receiver,
                                         final int requestCode, int titleId,
                                         final ActivityResultToken activityResultToken,
                                         final boolean frontCamIfExists)
   {
      // Item order here defines the which values checked against FROM_CAMERA and FROM_GALLERY.
      final Dialog dialog = IconListDialog.create(receiver.getContext(), receiver.getContext().getString(titleId),
                                                  new int[]
                                                  {
                                                     R.string.take_photo, R.string.gallery
                                                  },
                                                  new int[]
                                                  {
                                                     android.R.drawable.ic_menu_camera, android.R.drawable.ic_menu_gallery
                                                  },
                                                  new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which)
                                                     {
                                                        // Any other which value neither launches anything
                                                        // nor cancels the token.
                                                        if (FROM_CAMERA == which)
                                                        {
                                                           launchCameraIntent(receiver, requestCode,
                                                                              activityResultToken, frontCamIfExists);
                                                        }
                                                        else if (FROM_GALLERY == which)
                                                        {
                                                           launchGalleryIntent(receiver, requestCode, activityResultToken);
                                                        }
                                                     }
                                                  });

      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            activityResultToken.cancel();
         }
      });
      dialog.show();
   }

   /**
    * Feed this from onActivityResult. It returns false for a null token or when the token does not
    * accept the result.
    */
   public static boolean tryCompletion(ActivityResultToken token, int requestCode, int resultCode, Intent data)
   {
      boolean result = false;

      if (null != token)
      {
         if (token.tryCompletion(requestCode, resultCode, data))
         {
            result = true;
         }
      }

      return result;
   }

   /**
    * The picked image comes back in the result Intent's data. Nothing is stored on the token.
    */
   private static void launchGalleryIntent(ActivityResultReceiver receiver, int requestCode, ActivityResultToken token)
   {
      Intent getImageIntent =
         new Intent(Intent.ACTION_PICK)
            .setType("image/*");

      receiver.startActivityForResult(getImageIntent, requestCode);
   }

   private static void launchCameraIntent(ActivityResultReceiver receiver,
                                          int requestCode, final ActivityResultToken token,
                                          final boolean frontCamIfExists)
   {
      final Context context = receiver.getContext();
      // The target Uri is stored on the token before launch, because with EXTRA_OUTPUT the result
      // Intent need not carry the location. If file creation failed, the token is cancelled instead.
      final Uri photoUri = getPhotoUri(context, ".jpg");
      if (null == photoUri)
      {
         token.cancel();
         return;
      }
      token.setData(photoUri);

      Intent cameraIntent =
         new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

      if (frontCamIfExists && Device.hasFrontCamera(context))
      {
         // Only added when a front camera exists. Camera apps may ignore this extra and use the
         // back camera.
         cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
      }

      receiver.startActivityForResult(cameraIntent, requestCode);
   }

   /**
    * The authority is the package name plus ".provider", and it must match the StreamProvider
    * declaration. Returns null when the file cannot be created; the IOException is only logged.
    */
   public static Uri getPhotoUri(Context context, String ext)
   {
      Uri photoUri = null;

      try
      {
         photoUri = StreamProvider.getUriForFile(context.getApplicationContext().getPackageName() + ".provider",
                                getPhotoFile(PHOTOS_DIR, true));
      }
      catch (IOException e)
      {
         Log.e(LOGTAG, e);
      }

      return photoUri;
   }

   /**
    * Each call yields a new file named with the "img" prefix and the ".jpg" suffix.
    */
   public static File getPhotoFile(String picturesDirectory, boolean createDirectory)
      throws IOException
   {
      return FileUtils.getNewPublicPictureFile(picturesDirectory, "img", ".jpg", createDirectory);
   }

   private PhotoPicker()
   {
   }
}
