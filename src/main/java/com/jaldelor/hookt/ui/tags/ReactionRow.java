/*
 * Caches the photo, name and reaction views of one reaction list row, found by id under the given
 * parent, along with the ids and display data of the reaction it shows.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.widget.AvatarImageView;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

public final class ReactionRow
{
    public boolean isFOAF;
    public String displayName;
    public String reactionId;
    public String userId;
    public AvatarImageView photo;
    public TextView name;
    public SquarableImageView reaction;
    
    public ReactionRow(final View parent) {
        // findViewById returns null for an absent id and nothing here checks the result, so a
        // layout without one of these ids leaves that field null.
        photo = (AvatarImageView) parent.findViewById(android.R.id.icon);
        name = (TextView) parent.findViewById(android.R.id.title);
        reaction = (SquarableImageView) parent.findViewById(R.id.reaction);
    }
}
