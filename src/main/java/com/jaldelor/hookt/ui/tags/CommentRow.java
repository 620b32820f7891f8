/*
 * Holds the views of one comment row, plus the comment and owner ids bound to it.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.widget.AvatarImageView;

public final class CommentRow
{
   /** ID of comment */
   public String commentId;
   /** ID of owner */
   public String ownerId;
   
   public final TextView name, message, timestamp;
   public final AvatarImageView icon;
   
   public CommentRow(View view)
   {
      name = (TextView) view.findViewById(R.id.contact_name);
      // Cast to TextView, so the view with this id in the layout must be a TextView. Otherwise the
      // constructor throws ClassCastException.
      message = (TextView) view.findViewById(R.id.message_content_container);
      timestamp = (TextView) view.findViewById(R.id.timestamp);
      icon = (AvatarImageView) view.findViewById(R.id.display_picture);
   }
}
