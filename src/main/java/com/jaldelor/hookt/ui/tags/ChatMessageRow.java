/*
 * Holds the views of one chat message row, looked up once by id, together with the message, sender
 * and photo ids currently bound to it. reset clears those ids, images and texts and removes click
 * and long-click listeners from the photo, reaction, message and presence views. This lets a
 * reused row start from an empty state.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.widget.AvatarImageView;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

public final class ChatMessageRow {
   /** ID of the message (text) */
   public String messageId;
   /** ID of the sender (text) */
   public String senderId;

   /**
    * Id of the photo bound to the row. reset sets it to null.
    */
   public String photoId;

   public final View view;
   public final AvatarImageView icon;
   public final TextView messageText;
   public final TextView presence;
   public final TextView name;
   public final TextView timestamp;
   public final ImageView msgStatus;
   public final SquarableImageView photo;
   public final SquarableImageView reaction;
   public final Button resend;
   public final View update;

   public ChatMessageRow(View view)
   {
      this.view = view;

      this.icon  = (AvatarImageView) this.view.findViewById(R.id.display_picture);
      this.msgStatus = (ImageView) this.view.findViewById(R.id.message_status);
      this.timestamp = (TextView) this.view.findViewById(R.id.timestamp);
      this.name      = (TextView) this.view.findViewById(R.id.contact_name);
      this.messageText = (TextView) this.view.findViewById(android.R.id.message);
      this.photo =  (SquarableImageView) this.view.findViewById(R.id.message_photo);
      this.reaction = (SquarableImageView) this.view.findViewById(R.id.message_sticker);
      this.resend = (Button) this.view.findViewById(R.id.resend);
      this.presence = (TextView) this.view.findViewById(android.R.id.summary);
      this.update = this.view.findViewById(R.id.update);
   }

   /**
    * Ids, images and texts are cleared here. The timestamp, name, resend and update views are not
    * touched.
    */
   public void reset()
   {
      this.messageId = null;
      this.senderId  = null;
      this.photoId = null;

      this.msgStatus.setImageDrawable(null);
      this.icon.setImageDrawable(null);
      // Also clears the avatar's id as well as its image.
      this.icon.clearId();

      this.photo.setImageDrawable(null);
      this.reaction.setImageDrawable(null);
      this.messageText.setText(null);
      this.presence.setText(null);

      // Clears listeners only on these four views. Listeners set on other views stay in place.
      reset(this.photo);
      reset(this.reaction);
      reset(this.messageText);
      reset(this.presence);
   }

   /**
    * Removes both the click and long-click listeners from one view.
    */
   private static void reset(View view)
   {
      view.setOnClickListener(null);
      view.setOnLongClickListener(null);
   }
}
