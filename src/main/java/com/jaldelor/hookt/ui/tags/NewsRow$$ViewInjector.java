/*
 * Binds the eighteen views of a news feed row into the public fields of a NewsRow, and clears them
 * again. inject looks up each id through the finder against the given source, in a fixed order. It
 * fails on the first id that is not found and casts every other result to its field's type before
 * storing it. reset sets the same fields back to null. NewsRow's constructor reaches inject
 * through Butter Knife's Views.inject, so the ids here and the annotations on NewsRow's fields
 * must stay in step.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;

import butterknife.Views;

import com.jaldelor.hookt.R;

public class NewsRow$$ViewInjector {
  /**
   * Fields are assigned one at a time, so when a lookup fails partway, the fields bound before it
   * keep their views and the rest keep their old values. A view of the wrong class for its field
   * makes the cast throw ClassCastException rather than the IllegalStateException below.
   */
  public static void inject(Views.Finder finder, final com.jaldelor.hookt.ui.tags.NewsRow target, Object source) {
    // Reused for every lookup; each result is stored in its field before the next findById
    // overwrites it.
    View view;
    view = finder.findById(source, android.R.id.message);
    // A missing required view stops the whole binding with an exception naming the field. No field
    // in this class is treated as optional.
    if (view == null) {
      throw new IllegalStateException("Required view with id '16908299' for field 'Message' was not found. If this field binding is optional add '@Optional'.");
    }
    target.Message = (android.widget.TextView) view;
    view = finder.findById(source, android.R.id.icon);
    if (view == null) {
      throw new IllegalStateException("Required view with id '16908294' for field 'Icon' was not found. If this field binding is optional add '@Optional'.");
    }
    target.Icon = (com.jaldelor.hookt.ui.widget.AvatarImageView) view;
    view = finder.findById(source, android.R.id.title);
    if (view == null) {
      throw new IllegalStateException("Required view with id '16908310' for field 'Title' was not found. If this field binding is optional add '@Optional'.");
    }
    target.Title = (android.widget.TextView) view;
    view = finder.findById(source, R.id.news_unread_indicator);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624064' for field 'UnreadIndicator' was not found. If this field binding is optional add '@Optional'.");
    }
    // Fields declared as plain View, such as this one, take the result without a cast, so any view
    // class satisfies them.
    target.UnreadIndicator = view;
    view = finder.findById(source, R.id.timestamp);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624150' for field 'Timestamp' was not found. If this field binding is optional add '@Optional'.");
    }
    target.Timestamp = (android.widget.TextView) view;
    view = finder.findById(source, R.id.photo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624102' for field 'Photo' was not found. If this field binding is optional add '@Optional'.");
    }
    target.Photo = (com.jaldelor.hookt.ui.widget.SquarableImageView) view;
    view = finder.findById(source, R.id.feedback);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131623989' for field 'Feedback' was not found. If this field binding is optional add '@Optional'.");
    }
    target.Feedback = view;
    view = finder.findById(source, R.id.comment_count);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131623976' for field 'CommentCount' was not found. If this field binding is optional add '@Optional'.");
    }
    target.CommentCount = (android.widget.TextView) view;
    view = finder.findById(source, R.id.react);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624110' for field 'React' was not found. If this field binding is optional add '@Optional'.");
    }
    target.React = (android.widget.TextView) view;
    view = finder.findById(source, R.id.reaction_click_target);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624115' for field 'ReactionClickTarget' was not found. If this field binding is optional add '@Optional'.");
    }
    target.ReactionClickTarget = view;
    view = finder.findById(source, R.id.my_reaction);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624056' for field 'MyReaction' was not found. If this field binding is optional add '@Optional'.");
    }
    target.MyReaction = (com.jaldelor.hookt.ui.widget.SquarableImageView) view;
    view = finder.findById(source, R.id.reaction_boundary);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624114' for field 'ReactionBoundary' was not found. If this field binding is optional add '@Optional'.");
    }
    target.ReactionBoundary = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.friend_reactions);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131623994' for field 'FriendReactions' was not found. If this field binding is optional add '@Optional'.");
    }
    target.FriendReactions = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.message_spacer);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624051' for field 'MessageSpacer' was not found. If this field binding is optional add '@Optional'.");
    }
    target.MessageSpacer = view;
    view = finder.findById(source, R.id.react_count);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624111' for field 'ReactionCount' was not found. If this field binding is optional add '@Optional'.");
    }
    // ReactionCount is bound to the react_count id, while React above uses the react id.
    target.ReactionCount = (android.widget.TextView) view;
    view = finder.findById(source, R.id.reaction_arrow);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624113' for field 'ReactionArrow' was not found. If this field binding is optional add '@Optional'.");
    }
    target.ReactionArrow = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.feedback_boundary);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131623990' for field 'FeedBackBoundary' was not found. If this field binding is optional add '@Optional'.");
    }
    target.FeedBackBoundary = view;
    view = finder.findById(source, R.id.comment);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131623974' for field 'Comment' was not found. If this field binding is optional add '@Optional'.");
    }
    target.Comment = (android.widget.TextView) view;
  }

  /**
   * Drops every reference that inject stored, all eighteen fields, so the row no longer holds its
   * views. Calling inject again afterwards rebinds them.
   */
  public static void reset(com.jaldelor.hookt.ui.tags.NewsRow target) {
    target.Message = null;
    target.Icon = null;
    target.Title = null;
    target.UnreadIndicator = null;
    target.Timestamp = null;
    target.Photo = null;
    target.Feedback = null;
    target.CommentCount = null;
    target.React = null;
    target.ReactionClickTarget = null;
    target.MyReaction = null;
    target.ReactionBoundary = null;
    target.FriendReactions = null;
    target.MessageSpacer = null;
    target.ReactionCount = null;
    target.ReactionArrow = null;
    target.FeedBackBoundary = null;
    target.Comment = null;
  }
}
