/*
 * Looks up the icon, title and summary views by platform ids and keeps them for binding. Row types
 * with extra views extend it.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.TextView;

import com.jaldelor.hookt.ui.widget.SquarableImageView;

public class IconTitleSummaryRow
{
   public final SquarableImageView icon;
   public final TextView title, summary;

   /**
    * Uses android.R ids, so any layout passed in must declare title, icon and summary with those
    * ids.
    */
   public IconTitleSummaryRow(View view)
   {
      this.title = (TextView) view.findViewById(android.R.id.title);
      this.icon  = (SquarableImageView) view.findViewById(android.R.id.icon);
      this.summary = (TextView) view.findViewById(android.R.id.summary);
   }
}
