/*
 * Image view that opens a profile screen when tapped, chosen by the kind of identifier it was last
 * given. Each setter stores the id with its kind and makes the view its own click listener, while
 * clearId removes the listener. onClick picks the target activity and extra name from the kind,
 * then starts that activity from the view's context. The public setOnClickListener always throws,
 * so other listeners can only be installed through overrideClickListener. Any later setter call
 * puts the view's own listener back.
 */
package com.jaldelor.hookt.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.jaldelor.hookt.activity.MyProfileActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.auth.AccountProvider;

public class AvatarImageView extends SquarableImageView implements View.OnClickListener {

    /**
     * id and type always change together in the synchronized setters. type decides which extra
     * name onClick uses for id.
     */
    private String id;
    private ID type;

    public AvatarImageView(Context context) {
        super(context);

        // The superclass method is called because this class's own setOnClickListener throws.
        super.setOnClickListener(this);
        id = null;
        type = ID.NONE;
    }

    /* (non-Javadoc)
     * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
     */
    public AvatarImageView(Context context, AttributeSet attrs){
        super(context, attrs);

        super.setOnClickListener(this);
        id = null;
        type = ID.NONE;
    }

    public synchronized void clearId() {
        id = null;
        type = ID.NONE;
        super.setOnClickListener(null);
    }

    public synchronized void setUserId(final String userId) {
        id = userId;
        type = ID.USER_ID;
        super.setOnClickListener(this);
    }

    public synchronized void setLookupKey(final String lookupKey) {
        id = lookupKey;
        type = ID.LOOKUP_KEY;
        super.setOnClickListener(this);
    }

    public synchronized void setUserHash(final String hash) {
        id = hash;
        type = ID.USER_HASH;
        super.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // Only clicks on this view itself are handled; registering it as the listener of another
        // view makes clicks there throw.
        if(v != this)
            throw new UnsupportedOperationException("Bad idea. Don't. Just don't.");

        // A null or empty id does nothing, whatever the type.
        if(TextUtils.isEmpty(id))
            return;

        final Class<?> cls;
        final String property;
        switch (type) {
            case USER_ID:
                // When the id equals the value from AccountProvider.userId(), MyProfileActivity
                // opens with no extra. Any other user id goes to UserProfileActivity with a
                // user_id extra.
                if(id.equals(AccountProvider.userId())) {
                    cls = MyProfileActivity.class;
                    property = null;
                } else {
                    cls = UserProfileActivity.class;
                    property = "user_id";
                }
                break;
            case USER_HASH:
                cls = UserProfileActivity.class;
                property = "user_hash";
                break;
            case LOOKUP_KEY:
                cls = UserProfileActivity.class;
                property = "user_lookup";
                break;
            // NONE, set by the constructors and by clearId, opens nothing.
            default:
                return;
        }

        final Context c = getContext();

        final Intent intent = new Intent(c, cls);
        if(property != null)
            intent.putExtra(property, id);

        c.startActivity(intent);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        throw new UnsupportedOperationException("use overrideClickListener if you really need to");
    }

    public void overrideClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    enum ID {
        NONE,
        USER_ID,
        LOOKUP_KEY,
        USER_HASH;
    }
}
