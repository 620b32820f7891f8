/*
 * Extends the friend row holder with an add button and an onHookt indicator found under the same
 * parent, plus per-row values for the suggested contact.
 */
package com.jaldelor.hookt.ui.tags;

import android.view.View;
import android.widget.Button;

import com.jaldelor.hookt.R;

public final class SuggestedFriendsFragmentRow extends FriendRow {
    public final Button add;
    public final View onHooktIndicator;

    // suggested friends tag fields
    public String phoneNumber;
    public boolean onHookt;
    public boolean requested;


    public SuggestedFriendsFragmentRow(final View parent) {
        // The superclass constructor runs first with the same parent; then the two extra views are
        // looked up.
        super(parent);

        add = (Button) parent.findViewById(R.id.add);
        onHooktIndicator = parent.findViewById(android.R.id.icon1);
    }
}
