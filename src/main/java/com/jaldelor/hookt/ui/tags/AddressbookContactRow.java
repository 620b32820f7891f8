/*
 * Holds the views of one address-book contact row: an icon, a title and a container of inner rows,
 * each with a checkbox, a summary and an indicator. setRowCount grows or shrinks that container to
 * match a count, reusing inner rows it already has. Inner rows are kept in a list in the same
 * order as they were added to the container, and the class iterates over that list.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class AddressbookContactRow implements Iterable<AddressbookContactRow.InnerRow>
{
   public final SquarableImageView icon;
   public final TextView title;
   public final LinearLayout rows;
   /**
    * Kept in the same order as the views added to rows. When growing, existing rows are read back
    * via rows.getChildAt(i), which relies on that order.
    */
   private final ArrayList<InnerRow> innerRows;

   public AddressbookContactRow(View view)
   {
      this.icon   = (SquarableImageView) view.findViewById(android.R.id.icon);
      this.title  = (TextView) view.findViewById(android.R.id.title);
      this.rows   = (LinearLayout) view.findViewById(R.id.hookt_content);
      this.innerRows = new ArrayList<InnerRow>();
   }

   public void setRowCount(Contact contact, LayoutInflater inflater)
   {
      // The count comes from contact.getCount with both flags set. The two variants below each set
      // only one flag.
      setRowCount(contact.getCount(true, true), inflater);
   }

   public void setRowCountWithPhonesOnly(Contact contact, LayoutInflater inflater)
   {
      setRowCount(contact.getCount(true, false), inflater);
   }

   public void setRowCountWithEmailsOnly(Contact contact, LayoutInflater inflater)
   {
      setRowCount(contact.getCount(false, true), inflater);
   }

   /**
    * An unchanged count returns at once without resetting anything. Shrinking removes rows but
    * does not reset the survivors, while growing resets every row. For example, going from 2 to 4
    * resets rows 0 and 1, then inflates, adds and resets rows 2 and 3. Going from 3 to 1 removes
    * two rows.
    */
   public void setRowCount(int rowCount, LayoutInflater inflater)
   {
      int oldRowCount = this.innerRows.size();

      if (rowCount == oldRowCount)
      {
         return;
      }
      else if (rowCount < oldRowCount)
      {
         // remove
         for (int c = rowCount; c < oldRowCount; ++c)
         {
            // The index stays at rowCount because each removal shifts later entries down. With 3
            // rows and a new count of 1, index 1 is removed twice.
            rows.removeView(innerRows.remove(rowCount).view);
         }
      }
      else
      {
         // add
         for (int i = 0; i < rowCount; ++i)
         {
            InnerRow row;

            if (i >= oldRowCount)
            {
               // Inflated with a null parent and then added to rows. The layout's root layout
               // parameters are therefore not applied from the parent.
               View v = inflater.inflate(R.layout.addressbook_contact_inner_item, null);
               row = new InnerRow(v);
               // The tag links the view back to its InnerRow, and the growing branch reads it on
               // later calls.
               v.setTag(row);
               this.rows.addView(v);
               this.innerRows.add(row);
            }
            else
            {
               row = (InnerRow) rows.getChildAt(i).getTag();
            }

            row.reset();
         }
      }
   }

   public void reset()
   {
   }

   public InnerRow getRowAt(int position)
   {
      // A position at or past the current row count throws IndexOutOfBoundsException.
      return innerRows.get(position);
   }

   public Iterator<InnerRow> iterator()
   {
      return innerRows.iterator();
   }

   public static class InnerRow
   {
      public final View view;
      public final TextView summary;
      public final CheckBox selected;
      public final View onHookt;

      public InnerRow(View view)
      {
         this.view     = view;
         this.selected = (CheckBox)view.findViewById(android.R.id.checkbox);
         this.summary  = (TextView)view.findViewById(android.R.id.summary);
         this.onHookt  = view.findViewById(android.R.id.icon1);
      }

      public void reset()
      {
         // The listener is cleared before unchecking, so setChecked(false) cannot notify a
         // listener left by earlier use.
         selected.setOnCheckedChangeListener(null);
         selected.setChecked(false);
         summary.setText("reset");
         onHookt.setVisibility(View.GONE);
      }
   }
}
