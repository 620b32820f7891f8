/*
 * Holds the views of one chat list row, looked up once by id so the code binding the row can set
 * them without further searches. It has no reset method, so it keeps whatever was last bound to
 * it.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

public final class ChatRow
{
   /**
    * A plain View, so only its visibility or background can be changed without a cast.
    */
   public final View unreadIndicator;
   public final SquarableImageView icon;
   public final ImageView status;
   public final TextView title, timestamp, message;

   public ChatRow(View view)
   {
      this.unreadIndicator = view.findViewById(R.id.news_unread_indicator);
      this.icon = (SquarableImageView) view.findViewById(R.id.display_picture);
      this.status = (ImageView) view.findViewById(R.id.message_status);
      this.title = (TextView) view.findViewById(android.R.id.title);
      this.timestamp = (TextView) view.findViewById(R.id.timestamp);
      this.message = (TextView) view.findViewById(android.R.id.message);
   }
}
