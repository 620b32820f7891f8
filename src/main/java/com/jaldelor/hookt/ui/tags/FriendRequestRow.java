/*
 * Adds accept and decline buttons to the icon, title and summary views of a friend request row.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class FriendRequestRow extends IconTitleSummaryRow
{
   public final Button accept;
   public final ImageButton decline;
   
   public FriendRequestRow(View view)
   {
      super(view);
      
      // Both buttons use the platform ids button1 and button2.
      this.accept = (Button)view.findViewById(android.R.id.button1);
      this.decline = (ImageButton)view.findViewById(android.R.id.button2);
   }
}
