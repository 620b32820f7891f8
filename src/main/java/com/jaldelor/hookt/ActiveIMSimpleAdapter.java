/*
 * Fills the rows of the active IM conversation list from maps of string fields. For each row it
 * sets the unread badge, profile photo, message text and style, name, date and, in edit mode, a
 * selection checkbox. The child views of a row are looked up once and kept in a ViewTag on the
 * row, so recycled rows skip findViewById. Profile photos are cropped, given rounded corners and
 * cached per contact id until invalidateActiveIMContactPhoto recycles them. The user's own photo
 * is set by invalidateActiveIMUserPhoto, and the first constructor call builds a default photo
 * that every instance shares. setEditMode switches the checkboxes on or off and redraws.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.util.EmoteManager;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGImage;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ActiveIMSimpleAdapter extends ArrayAdapter<HashMap<String,String>>{

    /**
     * Keyed by the resolved contact id (overrideContactId when present). Only non-null images are
     * stored, so a contact whose photo failed to build is tried again each time its row is drawn.
     */
    private HashMap<String,Bitmap> mContactPhotos = new HashMap<String,Bitmap>();
    private Context mContext = null;
    private Resources mResources = null;
    private EmoteManager mEmoteManager = null;
    private LayoutInflater mLayoutInflater = null;
    private StorageManager mStorageManager = null;
    /**
     * Null until invalidateActiveIMUserPhoto runs. Rows whose resolved contact id is null use it
     * and fall back to the default photo while it is null.
     */
    private Bitmap mUserProfileImage = null;
    private boolean mIsInEditMode = false;

    private static final float PROFILE_PHOTO_ROUNDED_RADIUS = 6.5f;

    /**
     * Static, so it is built once and shared by every adapter instance; nothing here recycles it.
     */
    private static Bitmap DEFAULT_PROFILE_PHOTO;

    public ActiveIMSimpleAdapter(Context context, 
                                 ArrayList<HashMap<String, String>> items, 
                                 int resource, 
                                 EmoteManager emoteManager,
                                 StorageManager storageManager)
    {
        super(context, resource, items);
        // Bitmaps and resources are tied to the application context, while the inflater below
        // comes from the context passed in.
        mContext = context.getApplicationContext();
        mResources = mContext.getResources();
        mEmoteManager = emoteManager;
        mStorageManager = storageManager;
        mLayoutInflater = airGAndroidOS.getLayoutInflater(context);
        
        if(DEFAULT_PROFILE_PHOTO == null) {
            // 50 dp, the same size as the contact crop in buildProfileImage(String), so default
            // and real photos match.
            final int profilePhotoSizePx = (int)airGImage.dipToPx(mContext, 50f);
            final Bitmap originalBitmap = airGImage.createMutableBitmap(mContext, R.drawable.default_profile_image_medium);
            final Bitmap scaledBitmap = airGImage.getPhoto(originalBitmap, profilePhotoSizePx, profilePhotoSizePx, true);
            // getPhoto can return the bitmap it was given. The original is recycled only when a
            // separate scaled copy exists, so the bitmap about to be framed is never recycled
            // here.
            if(!originalBitmap.equals(scaledBitmap)) {
                originalBitmap.recycle();
            }
            DEFAULT_PROFILE_PHOTO = buildProfileImage(scaledBitmap);
            // Only the framed result is kept; the scaled intermediate is released.
            scaledBitmap.recycle();
        }
    }

    public void invalidateActiveIMUserPhoto(){
        // Without a StorageManager this does nothing. It only replaces the field, so rows show the
        // new photo the next time getView runs.
        if (mStorageManager != null) {
            mUserProfileImage = buildProfileImage(mStorageManager.getProfileImageUri());
        }
    }
    
    public void invalidateActiveIMContactPhoto(String contactId){
        // Null clears the whole cache and recycles each bitmap. Any other id removes only that
        // entry, and recycleBitmap is then passed null if the id was not cached.
        if(contactId == null) {
            final Collection<Bitmap> bitmaps = mContactPhotos.values();
            for(Bitmap bmp : bitmaps) {
                airGImage.recycleBitmap(bmp);
            }
            mContactPhotos.clear();
        }else {
            final Bitmap  discardedBmp = mContactPhotos.remove(contactId);
            airGImage.recycleBitmap(discardedBmp);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final HashMap<String,String> data = getItem(position);

        ViewTag viewTag = null;

        // A recycled row already carries the ViewTag attached at the end of its first getView, so
        // the lookups below can be skipped.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activeim_list_item, null);
        } else {
            viewTag = (ViewTag)convertView.getTag();
        }
        
        RelativeLayout notificationTab;
        TextView unreadMessagesCount;
        
        if(viewTag == null)
        {
            notificationTab = (RelativeLayout) convertView.findViewById(R.id.activeIMNotificationTab);
            unreadMessagesCount = (TextView) notificationTab.findViewById(R.id.activeIMNotificationTabCount);
        }
        else
        {
            notificationTab = (RelativeLayout) viewTag.getNotificationTabView();
            unreadMessagesCount = (TextView) viewTag.getUnreadMessagesCountView();
        }
        
        String unreadMessages = data.get("unread");

        // A missing "unread" hides the badge with INVISIBLE, which keeps its layout space, so the
        // rest of the row does not shift.
        if (unreadMessages != null) {
            unreadMessagesCount.setText(unreadMessages);
            notificationTab.setVisibility(View.VISIBLE);
        } else {
            notificationTab.setVisibility(View.INVISIBLE);
        }

        final ImageView profileImage;
        if(viewTag == null)
        {
            profileImage = (ImageView) convertView.findViewById(R.id.list_image);
        }
        else
        {
            profileImage = (ImageView) viewTag.getProfileImageView();
        }
        
        // Rows without a contactId always show the default photo. When both ids are present,
        // overrideContactId wins and is also used as the cache key.
        if (data.containsKey("contactId")) {
            
            final String contactId;
            if (data.containsKey("overrideContactId")) {
                contactId = data.get("overrideContactId");
            } else {
                contactId = data.get("contactId");
            }
            
            final Bitmap image;
            // The key can be present with a null value, which marks the row as the user's own and
            // shows mUserProfileImage.
            if (contactId == null) {
                image = mUserProfileImage;
            }
            else if(mContactPhotos.containsKey(contactId))
            {
                image = mContactPhotos.get(contactId);
            }
            else
            {
                final String profileImageUri;
                
                // overridePhotoUri is preferred over localPhotoUri. When neither is set, the image
                // is null, the default photo is shown and nothing is cached.
                if(data.containsKey("overridePhotoUri"))
                {
                    profileImageUri = data.get("overridePhotoUri");
                }
                else
                {
                    profileImageUri = data.get("localPhotoUri");
                }
                
                image = buildProfileImage(profileImageUri);
                
                if (image != null) {
                    mContactPhotos.put(contactId, image);
                }
            }

            if (image == null) {
                profileImage.setImageBitmap(DEFAULT_PROFILE_PHOTO);
            } else {
                profileImage.setImageBitmap(image);
            }
        }
        else
        {
            profileImage.setImageBitmap(DEFAULT_PROFILE_PHOTO);
        }

        RelativeLayout profileImageBackground;

        if(viewTag == null)
        {
            profileImageBackground = (RelativeLayout) convertView.findViewById(R.id.ProfileImageBackground);
        }
        else
        {
            profileImageBackground = (RelativeLayout) viewTag.getProfileImageBackgroundView();
        }
        
        // Puts the row's sessionId on the background view, where code that holds only that view
        // can read it.
        profileImageBackground.setTag(data.get("sessionId"));

        RelativeLayout contentView;
        RelativeLayout contentHeaderView;
        TextView contentMessageView;
        TextView displayNameView;
        TextView postDateView;

        if(viewTag == null)
        {
            contentView = (RelativeLayout) convertView.findViewById(R.id.activeIMContent);
            contentHeaderView = (RelativeLayout) contentView.findViewById(R.id.activeIMContentHeader);
            contentMessageView = (TextView) contentView.findViewById(R.id.message_text);
            displayNameView = (TextView) contentHeaderView.findViewById(R.id.name_text);
            postDateView = (TextView) contentHeaderView.findViewById(R.id.date_text);
        }
        else
        {
            contentView = (RelativeLayout) viewTag.getContentView();
            contentHeaderView = (RelativeLayout) viewTag.getContentHeaderView();
            contentMessageView = (TextView) viewTag.getContentMessageView();
            displayNameView = (TextView) viewTag.getDisplayNameView();
            postDateView = (TextView) viewTag.getPostDateView();
        }

        final String contentMessage = data.get("msg");

        // Show images and emotes.
        contentMessageView.setText(contentMessage == null ? "" : Html.fromHtml(contentMessage, mEmoteManager.getImageGetter(), null));

        // Style any non-text message types.
        final Typeface typeface = contentMessageView.getTypeface();
        // A null typeface is treated as NORMAL, so the style bits below start from zero.
        final int style;
        if (typeface == null) {
            style = Typeface.NORMAL;
        } else {
            style = typeface.getStyle();
        }

        // A missing or unknown msgType maps to UNSUPPORTED, so such rows are italicised like image
        // messages.
        IMMessagesDataHelper.MessageType type = strToMessageType(data.get("msgType"));
        switch (type) {
            case UNSUPPORTED: // fall through
            case IMAGE:
                // italics
                contentMessageView.setTypeface(typeface, style | Typeface.ITALIC);
                break;
            default:
                // Recycled rows may still be italic from an earlier image row. This clears only
                // the italic bit and keeps bold: BOLD_ITALIC (3) & ~ITALIC (2) gives BOLD (1).
                contentMessageView.setTypeface(Typeface.create(typeface, style & ~Typeface.ITALIC));
                break;
        }

        final String displayName = data.get("sessionName");

        displayNameView.setText(displayName == null ? "" : displayName);

        final String postDate = data.get("postDate");

        postDateView.setText(postDate == null ? "" : postDate);

        //adding the viewtag to the row
        if(viewTag == null)
        {
            // The tag is attached only on the row's first pass; later passes reuse it, so all nine
            // views must be resolved by this point.
            convertView.setTag(new ViewTag(notificationTab, 
                                           unreadMessagesCount, 
                                           profileImage, 
                                           profileImageBackground, 
                                           contentView, 
                                           contentHeaderView,
                                           contentMessageView, 
                                           displayNameView, 
                                           postDateView));
        }
        
        // The checkbox is not held in ViewTag, so it is looked up on every call.
        final ImageView selectCheck = (ImageView) convertView.findViewById(R.id.active_im_check_box);
        if(mIsInEditMode == true)
        {
            selectCheck.setVisibility(View.VISIBLE);
            if(data.containsKey("selected") == true) {
                final String selectedStr = data.get("selected");
                // Only "1" shows as checked; any other value shows as unchecked.
                if(selectedStr.equals("1") == true)
                {
                    selectCheck.setImageResource(R.drawable.checkbox_checked);
                }
                else
                {
                    selectCheck.setImageResource(R.drawable.checkbox_unchecked);
                }
            }
            else
            {
                selectCheck.setImageResource(R.drawable.checkbox_unchecked);
            }
            
            // Gives code that holds the checkbox view the row's own map. It is cleared outside
            // edit mode so a recycled row never carries a stale map.
            selectCheck.setTag(data);
        }
        else
        {
            selectCheck.setVisibility(View.GONE);
            selectCheck.setTag(null);
        }
        
        return convertView;
    }

    private IMMessagesDataHelper.MessageType strToMessageType(String name)
    {
        IMMessagesDataHelper.MessageType type;

        try
        {
            // valueOf throws for a null name and for unknown names; both are caught and turned
            // into UNSUPPORTED.
            type = IMMessagesDataHelper.MessageType.valueOf(name);
        }
        catch(Exception e)
        {
            type = IMMessagesDataHelper.MessageType.UNSUPPORTED;
        }

        return type;
    }

    private Bitmap buildProfileImage(String profileImageUri) {
        Bitmap profileImage;
        if (profileImageUri == null) {
            profileImage = null;
        } else {
            final URI uri = URI.create(profileImageUri);
            // Matches the 50 dp size of the default photo.
            final int size = 50; //dips
            profileImage = airGImage.getCenterCroppedPhoto(mContext, uri, size);
            profileImage = buildProfileImage(profileImage);
        }
        return profileImage;
    }

    private Bitmap buildProfileImage(Bitmap unformatedProfileImage) {
        Bitmap profileImage;
        if (unformatedProfileImage != null) {
            // Padding and corner radius are passed to getRoundedCornerBitmap, which produces the
            // framed image used in every row.
            int FRAME_PADDING = 15;

            profileImage = airGImage.getRoundedCornerBitmap(mResources, unformatedProfileImage, PROFILE_PHOTO_ROUNDED_RADIUS, FRAME_PADDING);
        } else {
            // A null input is passed through as null, so callers fall back to the default photo.
            profileImage = unformatedProfileImage;
        }

        return profileImage;
    }

    protected void setEditMode(boolean inEditMode)
    {
        // Redraws only on an actual change, avoiding a needless notifyDataSetChanged.
        if(inEditMode != mIsInEditMode)
        {
            mIsInEditMode = inEditMode;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Holds the looked-up child views of one row, attached as the row's tag so later getView calls
     * for that recycled row read them directly.
     */
    private class ViewTag {

        private View mNotificationTabView = null;
        private View mUnreadMessagesCountView = null;
        private View mProfileImageView = null;
        private View mProfileImageBackgroundView = null;
        private View mContentView = null;
        private View mContentHeaderView = null;
        private View mContentMessageView = null;
        private View mDisplayNameView = null;
        private View mPostDateView = null;
        
        public ViewTag(View notificationTabView, 
                       View unreadMessagesCountView, 
                       View profileImageView, 
                       View profileImageBackgroundView,
                       View contentView, 
                       View contentHeaderView, 
                       View contentMessageView, 
                       View displayNameView,
                       View postDateView)
        {
            mNotificationTabView = notificationTabView;
            mUnreadMessagesCountView = unreadMessagesCountView;
            mProfileImageView = profileImageView;
            mProfileImageBackgroundView = profileImageBackgroundView;
            mContentView = contentView;
            mContentHeaderView = contentHeaderView;
            mContentMessageView = contentMessageView;
            mDisplayNameView = displayNameView;
            mPostDateView = postDateView;
        }

        public View getNotificationTabView() {
            return mNotificationTabView;
        }

        public View getUnreadMessagesCountView() {
            return mUnreadMessagesCountView;
        }

        public View getProfileImageView() {
            return mProfileImageView;
        }

        public View getProfileImageBackgroundView() {
            return mProfileImageBackgroundView;
        }

        public View getContentView() {
            return mContentView;
        }

        public View getContentHeaderView() {
            return mContentHeaderView;
        }

        public View getContentMessageView() {
            return mContentMessageView;
        }

        public View getDisplayNameView() {
            return mDisplayNameView;
        }

        public View getPostDateView() {
            return mPostDateView;
        }
    }
}
