package com.jaldelor.hookt.serverapi.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.serverapi.ApiUtils;
import com.jaldelor.hookt.serverapi.objects.wall.WallPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile object.
 */
public final class Profile implements WallPost.IFeedJSONProducer {
    /** User ID of the owner of this profile */
    public final String userId;
    /** Language display preference code */
    public final String language;
    /** Profile photo id */
    public final String photo;
    /** Current status */
    public final String status;
    /** Current status photo */
    public final String statusPhoto;
    /** Email address */
    public final String email;
    /** Location as specified by user */
    public final String location;
    /** Address as specified by user */
    public final String address;
    /** User Date of Birth */
    public final String birthday;
    /** Hash of the contact's phone number */
    public String hash;

    /**
     * Every key is optional; an absent key leaves the field null.
     */
    private Profile(JSONObject o) throws JSONException {
        this.userId = o.optString("uid", null);
        this.language = o.optString("lid", null);
        this.photo = o.optString("pid", null);
        this.status = o.optString("sts", null);
        this.statusPhoto = o.optString("sp", null);
        this.email = o.optString("em", null);
        this.address = o.optString("ma", null);
        this.location = o.optString("lo", null);
        this.birthday = o.optString("bd", null);
        this.hash = o.optString("hash", null);
    }

    /**
     * Build {@link Profile} from {@link Cursor}.
     * <br/>Does not read the language.
     * @param cursor the {@link Cursor} to read.
     */
    public Profile(final Cursor cursor){
        // toValues never writes the language, so it stays null here.
        this.language = null;
        // A column missing from the cursor's projection gives -1 and leaves the field null.
        int ix = cursor.getColumnIndex("id");
        this.userId = ix >= 0 ? cursor.getString(ix) : null;
        ix = cursor.getColumnIndex("photo");
        this.photo = ix >= 0 ? cursor.getString(ix) : null;
        ix = cursor.getColumnIndex("status");
        this.status = ix >= 0 ? cursor.getString(ix) : null;
        ix = cursor.getColumnIndex("status_photo");
        this.statusPhoto = ix >= 0 ? cursor.getString(ix) : null;
        ix = cursor.getColumnIndex("email");
        this.email = ix >= 0 ? cursor.getString(ix) : null;
        ix = cursor.getColumnIndex("location");
        this.location = ix >= 0 ? cursor.getString(ix) : null;
        ix = cursor.getColumnIndex("address");
        this.address = ix >= 0 ? cursor.getString(ix) : null;
        ix = cursor.getColumnIndex("birthday");
        this.birthday = ix >= 0 ? cursor.getString(ix) : null;
        ix = cursor.getColumnIndex("hash");
        this.hash = ix >= 0 ? cursor.getString(ix) : null;
    }

    /**
     * Initialize a new profile.
     * @param userId    User ID of the owner of this profile.
     * @param photo     Profile photo ID.
     * @param email     Email address.
     * @param address   Address as specified by user.
     * @param location  Location as specified by user.
     * @param birthday  User date of birth.
     */
    public Profile(String userId, String photo, String email, String address, String location, String birthday) {
        this.userId = userId;
        this.photo = photo;
        this.email = email;
        this.address = address;
        this.location = location;
        this.birthday = birthday;
        // Hash, status, status photo and language start null, so toValues and toJSON leave those
        // keys out.
        this.hash = null;
        this.status = null;
        this.statusPhoto = null;
        this.language = null;
    }

    /**
     * Create a profile instance from a {@link JSONObject}.
     * @param o the {@link JSONObject} object.
     * @return the new {@link Profile} object.
     */
    public static Profile fromJSON(JSONObject o){
        Profile object = null;

        try {
            // Catches any Exception; the result is null when construction fails and the logging
            // call returns.
            object = new Profile(o);
        } catch(Exception e){
            Analytics.inboxElementParseFailed(Profile.class, e);
            e.printStackTrace();

            DebugUtils.logThenFailOrRethrow(Inbox.LOGTAG, e);
        }

        return object;
    }

    /**
     * Convert this {@link Profile} to a {@link ContentValues} object.
     * <br/>Does not write the language code.
     * @return the new {@link ContentValues} object.
     */
    public ContentValues toValues(){
        final ContentValues cv = new ContentValues();
        // Id, photo, birthday and hash are written only when non-empty, while status, status
        // photo, email, location and address are written whenever non-null, so an empty string
        // there is stored as is.
        if (!TextUtils.isEmpty(this.userId))
            cv.put("id", this.userId);
        if (!TextUtils.isEmpty(this.photo))
            cv.put("photo", this.photo);
        if(this.status != null)
            cv.put("status", this.status);
        if(this.statusPhoto != null)
            cv.put("status_photo", this.statusPhoto);
        if(this.email != null)
            cv.put("email", this.email);
        if(this.location != null)
            cv.put("location", this.location);
        if(this.address != null)
            cv.put("address", this.address);
        if (!TextUtils.isEmpty(this.birthday))
            cv.put("birthday", this.birthday);
        if (!TextUtils.isEmpty(this.hash))
            cv.put("hash", this.hash);
        return cv;
    }

    /**
     * Convert to {@link JSONObject}.
     * <br/>Does not write the language code.
     * @return the new {@link JSONObject}.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject o = new JSONObject();
        if (!TextUtils.isEmpty(this.userId))
            o.put("uid", this.userId);
        if (!TextUtils.isEmpty(this.photo))
            o.put("pid", this.photo);
        if(this.status != null)
            o.put("sts", this.status);
        if(this.statusPhoto != null)
            o.put("sp", this.statusPhoto);
        if(this.email != null)
            o.put("em", this.email);
        if(this.location != null)
            o.put("lo", this.location);
        if(this.address != null)
            o.put("ma", this.address);
        // Birthday is sent as a number, so it must hold an integer string; otherwise parseInt
        // throws NumberFormatException, which is not a JSONException.
        if (!TextUtils.isEmpty(this.birthday))
            o.put("bd", Integer.parseInt(this.birthday));
        if (!TextUtils.isEmpty(this.hash))
            o.put("hash", this.hash);
        return o;
    }

    @Override
    public void fillFeedJSON(Context ctx, JSONObject o) throws JSONException {
        // Each branch overwrites "message", so the last non-empty field wins: photo over status,
        // status over birthday, then location, address, email. Example: with email and status both
        // set, the message is the status.
        if (!TextUtils.isEmpty(this.email))
            o.put("message", ctx.getString(R.string.email_updated_to_x, this.email ));
        if (!TextUtils.isEmpty(this.address))
            o.put("message", ctx.getString(R.string.address_updated_to_x, this.address ));
        if (!TextUtils.isEmpty(this.location))
            o.put("message", ctx.getString(R.string.location_updated_to_x, this.location ));
        if (!TextUtils.isEmpty(this.birthday))
            o.put("message", ctx.getString(R.string.birthday_updated_to_x, ApiUtils.apiDateStrToUIDateStr( this.birthday )));
        if (!TextUtils.isEmpty(this.status))
            o.put("message", this.status);
        if(!TextUtils.isEmpty(this.statusPhoto))
            o.put("status_photo", this.statusPhoto);
        // Setting a photo also replaces any message set above.
        if (!TextUtils.isEmpty(this.photo)) {
            o.put("photo", this.photo);
            o.put("message", ctx.getString(R.string.profile_photo_updated));
        }
    }
}
