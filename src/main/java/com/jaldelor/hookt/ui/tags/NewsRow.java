/*
 * Holds the views of one news feed row together with the data of the item it shows. The
 * constructor binds the annotated view fields from the given row through Butter Knife. After
 * construction every such field is non-null, or construction has thrown. The remaining fields are
 * plain values with no binding.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.feed.FeedType;
import com.jaldelor.hookt.ui.widget.AvatarImageView;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

public final class NewsRow
{
    /**
     * Each annotated id must match the lookup the injector performs for that field. The fields are
     * public so the injector can assign them directly.
     */
    @InjectView(android.R.id.message)
    public TextView Message;
    @InjectView(android.R.id.icon)
    public AvatarImageView Icon;
    @InjectView(android.R.id.title)
    public TextView Title;
    @InjectView(R.id.news_unread_indicator)
    public View UnreadIndicator;
    @InjectView(R.id.timestamp)
    public TextView Timestamp;
    @InjectView(R.id.photo)
    public SquarableImageView Photo;
    @InjectView(R.id.feedback)
    public View Feedback;
    @InjectView(R.id.comment_count)
    public TextView CommentCount;
    @InjectView(R.id.react)
    public TextView React;
    @InjectView(R.id.reaction_click_target)
    public View ReactionClickTarget;
    @InjectView(R.id.my_reaction)
    public SquarableImageView MyReaction;
    @InjectView(R.id.reaction_boundary)
    public LinearLayout ReactionBoundary;
    @InjectView(R.id.friend_reactions)
    public LinearLayout FriendReactions;
    @InjectView(R.id.message_spacer)
    public View MessageSpacer;
    @InjectView(R.id.react_count)
    public TextView ReactionCount;
    @InjectView(R.id.reaction_arrow)
    public ImageView ReactionArrow;
    @InjectView(R.id.feedback_boundary)
    public View FeedBackBoundary;
    @InjectView(R.id.comment)
    public TextView Comment;

    /**
     * These five fields are not bound by the injector and stay null or zero until a caller sets
     * them.
     */
    public FeedType feedType;
    public String WallId;
    public String Owner;
    public long RowId;
    public String Name;

    public NewsRow(final View row)
    {
        // Throws IllegalStateException when the row layout lacks any of the required ids.
        Views.inject(this, row);
    }
}
