/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on (see MapView):
 * an overlay of marked items that a subclass supplies through createItem and size, and that are
 * read again on each populate. No markers are drawn.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final List<Item> mItems = new ArrayList<Item>();

    /** @param defaultMarker the marker of items that have none of their own (not drawn here) */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again from createItem; a subclass calls it after its items change. */
    protected final void populate() {
        mItems.clear();
        final int size = size();
        for (int i = 0; i < size; i++) {
            mItems.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }
}
