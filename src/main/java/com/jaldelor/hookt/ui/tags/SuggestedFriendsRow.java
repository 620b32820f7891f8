/*
 * Holds a checkable suggested-friend row and fills it in one call. set writes the name and phone
 * into the inherited title and summary views, shows or hides the indicator view, and sets the
 * checkbox.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.CheckBox;

public class SuggestedFriendsRow extends IconTitleSummaryRow {
    public final View row;
    public final View onHookt;
    public final CheckBox selected;

    public SuggestedFriendsRow(final View row) {
        super(row);

        this.row = row;
        selected = (CheckBox) this.row.findViewById(android.R.id.checkbox);
        onHookt = this.row.findViewById(android.R.id.icon1);
    }

    public void set(final CharSequence name, final CharSequence phone, final boolean isOnHookt, final boolean isChecked) {
        title.setText(name);
        summary.setText(phone);
        // Uses GONE rather than INVISIBLE, so a hidden indicator takes no space in the row layout.
        onHookt.setVisibility(isOnHookt ? View.VISIBLE : View.GONE);
        selected.setChecked(isChecked);
    }

}
