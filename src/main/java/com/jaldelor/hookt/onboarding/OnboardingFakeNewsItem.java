package com.jaldelor.hookt.onboarding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.fragment.WallFragment;
import com.jaldelor.hookt.ui.tags.NewsRow;

/**
 * A made-up news feed card for the reaction tutorial, built from the real news card layout. It
 * shows only a message, the react button and reactions, which are drawables instead of reaction
 * codes.
 */
final class OnboardingFakeNewsItem {
	/**
	 * The card itself, to be added to a layout.
	 */
	final View content;
	final TextView message;
	final View reactButton;

	private final NewsRow row;
	private final LayoutInflater inflater;

	OnboardingFakeNewsItem(final LayoutInflater inflater) {
		this.inflater = inflater;
		content = inflater.inflate(R.layout.news_card, null);
		row = new NewsRow(content);
		message = row.Message;
		reactButton = row.ReactionClickTarget;

		// Nothing but the message and the reactions belongs to the example.
		row.UnreadIndicator.setVisibility(View.GONE);
		row.Photo.setVisibility(View.GONE);
		row.CommentCount.setVisibility(View.GONE);
		row.ReactionCount.setVisibility(View.GONE);
		row.Icon.setImageResource(R.drawable.ic_photo_default);
		row.Timestamp.setText(R.string.yesterday);
		reset();
	}

	/**
	 * Takes back the user's own reaction; the friends' reactions stay.
	 */
	void reset() {
		WallFragment.clearReaction(row);
		final int visibility = (row.FriendReactions.getChildCount() > 0) ? View.VISIBLE : View.GONE;
		row.ReactionBoundary.setVisibility(visibility);
		row.ReactionArrow.setVisibility(visibility);
	}

	void setFirstReaction(final int drawable) {
		setFriendReaction(0, drawable);
	}

	void setSecondReaction(final int drawable) {
		setFriendReaction(1, drawable);
	}

	/**
	 * Shows the drawable as the user's own reaction in place of the react button, as
	 * WallFragment.setMyReaction does for a reaction code.
	 */
	void setSelfReaction(final int drawable) {
		row.ReactionClickTarget.setVisibility(View.GONE);
		row.MyReaction.setImageResource(drawable);
		row.MyReaction.setVisibility(View.VISIBLE);
		row.React.setVisibility(View.INVISIBLE);
		row.ReactionBoundary.setVisibility(View.VISIBLE);
		row.ReactionArrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Friend reactions are laid out as in WallFragment.populateReactions. Setting a slot again
	 * replaces its drawable; the first slot must be set before the second.
	 */
	private void setFriendReaction(final int slot, final int drawable) {
		ImageView reaction = (ImageView) row.FriendReactions.getChildAt(slot);
		if (null == reaction) {
			final int size = content.getResources().getDimensionPixelSize(R.dimen.friend_reaction);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.weight = 0;
			params.leftMargin = content.getResources().getDimensionPixelSize(R.dimen.tiny_spacing);

			reaction = (ImageView) inflater.inflate(R.layout.friend_reaction_item, null);
			row.FriendReactions.addView(reaction, params);
		}
		reaction.setImageResource(drawable);
		row.ReactionBoundary.setVisibility(View.VISIBLE);
		row.ReactionArrow.setVisibility(View.VISIBLE);
	}
}
