package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.ImageButton;

/**
 * All identifiers start as null and are filled by binding code. The chat button uses the
 * android.R.id.message id.
 */
public class FriendRow extends IconTitleSummaryRow
{
   /** Button linked to friend */
   public final ImageButton chatButton;
   /** uid of person. */
   public String uid;
   /** 
    * The lookup key of the row. 
    */
   public String lookupKey;
   /** 
    * The hash of the row. 
    */
   public String hash;
   public String name;
   
   public FriendRow(View view)
   {
      super(view);
      this.chatButton = (ImageButton)view.findViewById(android.R.id.message);
      this.name = null;
      this.uid = null;
      this.lookupKey = null;
      this.hash = null;
   }
}
