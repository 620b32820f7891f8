/*
 * Screen for writing a new status with an optional photo, built on AbstractStatusEditActivity with
 * its own layout and title string. onCreate loads the user's own account photo into the header
 * image when one is stored. start launches the screen, passing an optional photo Uri as the
 * status_photo extra. onStatusPhotoClicked shows the add-photo button when it gets no Uri;
 * otherwise it shows a pending image, resizes the picked image in the background and, on success,
 * records the result as the status photo and shows its thumbnail.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.auth.AccountUtils;
import com.jaldelor.hookt.graphics.BitmapRequest;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.jaldelor.hookt.util.AsyncResizeBitmap;
import com.jaldelor.hookt.util.PicassoUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Creating a new Hookt status.
 */
public class HooktStatusEditActivity
    extends AbstractStatusEditActivity
{
    public static final String ACTION_NEW_POST = "com.jaldelor.hookt.ACTION_NEW_POST";

    private SquarableImageView mProfilePhoto;
    protected ImageButton mAddPhoto;

    public HooktStatusEditActivity()
    {
        super( R.layout.activity_status_edit, R.string.status_edit_ );
    }

    @Override
    protected void onCreate( final Bundle bundle )
    {
        super.onCreate( bundle );
        mProfilePhoto = (SquarableImageView)findViewById( R.id.photo );
        mAddPhoto = (ImageButton)findViewById( R.id.status_photo_button );

        String photo = AccountUtils.getMyPhoto( this );
        // An empty or missing stored photo skips the load, leaving the image view as the layout
        // defines it.
        if( StringUtils.isNotEmpty( photo ) ) {
            PicassoUtil
                .contacts( ImageServerUriBuilder.jpg( photo ) )
                .placeholder( R.drawable.ic_photo_default_big )
                .resize( mediumThumbSize, mediumThumbSize )
                .centerCrop()
                .into( mProfilePhoto );
        }

        // Made visible whether or not a photo was loaded.
        mProfilePhoto.setVisibility( View.VISIBLE );
    }

    public static void start( final Context context, final Uri uri )
    {
        final Intent startIntent = new Intent( context, HooktStatusEditActivity.class );
        // A null Uri leaves the extra out, so the screen opens with no photo.
        if( uri != null )
            startIntent.putExtra( "status_photo", uri );

        context.startActivity( startIntent );
    }

    @Override
    public void onStatusPhotoClicked( final Uri uri )
    {
        if( uri == null ) {
            // No Uri: the photo slot is hidden but keeps its space, and the add-photo button
            // returns.
            mStatusPhoto.setVisibility( View.INVISIBLE );
            mAddPhoto.setVisibility( View.VISIBLE );
        }
        else {
            mStatusPhoto.setVisibility( View.VISIBLE );
            mStatusPhoto.setImageResource( R.drawable.ic_pending );

            // Resizes the picked image in the background within bounds of 1280 by 1280 and reports
            // back through onDone or onFaulted.
            new AsyncResizeBitmap( HooktStatusEditActivity.this, uri, 1280, 1280 ) {
                @Override
                public void onDone( final Activity activity, final BitmapRequest result )
                {
                    // A null activity ends the callback without touching any view.
                    if( activity == null )
                        return;

                    if( result == null ) {
                        Toaster.alert( activity, R.string.profile_photo_update_failed );
                        return;
                    }

                    // The recorded Uri comes from the resized result's id, while the thumbnail
                    // below is loaded from the Uri the user picked.
                    mStatusPhotoChangedToUri = Uri.parse( result.id );

                    PicassoUtil.posts( uri )
                        .placeholder( R.drawable.ic_pending )
                        .resize( regularThumbSize, regularThumbSize )
                        .centerCrop()
                        .into( mStatusPhoto );

                    mAddPhoto.setVisibility( View.GONE );
                }

                @Override
                public void onFaulted( final Activity activity, final Exception e )
                {
                    // A failure goes through onDone with a null result, so it shows the same alert
                    // as a resize that produced nothing.
                    onDone( activity, null );
                }
            }
                .execute();
        }
    }
}
