/*
 * Supplies a horizontal gallery with one column view per position, each column holding one cell or
 * two stacked participant cells. The participant list is filtered to drop null entries and system
 * users, and only active participants are shown. notifyDataSetChanged rebuilds that filtered list
 * first and then recomputes the row and column counts, so getCount and the cell lookups always see
 * fresh values. Profile photos are decoded once per contact id and cached in a map until
 * removeProfilePhoto or recycleProfilePhotos releases them.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.ui.HorizontalListViewAdapter;
import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.hookt.model.Participant;
import com.jaldelor.hookt.model.ParticipantViewTag;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGImage;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;

public class ConversationParticipantGalleryAdapter extends HorizontalListViewAdapter
{
    /**
     * Edge length in pixels passed to airGImage.getCenterCroppedPhoto when a contact photo is
     * decoded for a cell.
     */
    private static final int GALLERY_PHOTO_SIZE = 100;

    /**
     * Source list held by reference, so its changes only show after notifyDataSetChanged rebuilds
     * mFilteredParticipantList from it.
     */
    private ArrayHash<String, Participant> mOriginalParticipantList = null;
    private ArrayHash<String, Participant> mFilteredParticipantList = null;

    private LayoutInflater mLayoutInflater = null;
    private Context mContext = null;

    private ColorStateList mUnblockedTextSelector = null;
    private ColorStateList mBlockedTextSelector = null;

    private int mActiveParticipantNum = 0;
    /**
     * Number of columns the gallery shows. It stays 0 until adjustRowConfiguration runs, so
     * getCount reports an empty gallery before then.
     */
    private int mItemCount = 0;
    
    private int mRowCount = 1;
    private int mColumnPerScreen = 3;

    /**
     * Maps a contact id to its decoded photo. Only non-null results are stored, so a failed decode
     * is tried again on each bind.
     */
    private final HashMap<String, Bitmap> mProfilePhotoHash = new HashMap<String, Bitmap>();

    public ConversationParticipantGalleryAdapter(Context context, ArrayHash<String, Participant> participantList)
    {
        // The application context is kept instead of the caller's context, so the adapter does not
        // hold on to that context.
        mContext = context.getApplicationContext();
        mOriginalParticipantList = participantList;
        updateFilteredParticipantList();
        mLayoutInflater = airGAndroidOS.getLayoutInflater(context);
        Resources r = mContext.getResources();

        int selectColor = r.getColor(R.color.CommonUITextColorLinkMedium);
        int unselectedColor = r.getColor(R.color.ContactListTextColor);
        // A ColorStateList uses the first state set that matches, so focused, selected and pressed
        // all get the link colour. The empty set comes last and catches every other state.
        mUnblockedTextSelector = new ColorStateList(new int[][] { new int[] { android.R.attr.state_focused }, new int[] { android.R.attr.state_selected }, new int[] { android.R.attr.state_pressed }, new int[0] }, new int[] { selectColor, selectColor, selectColor, unselectedColor });

        int color = r.getColor(R.color.ContactListBlockedTextColor);
        // A single empty state set makes blocked names use one colour whatever the cell's state.
        mBlockedTextSelector = new ColorStateList(new int[][] { new int[0] }, new int[] { color });
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Order matters here: the row layout counts active entries in the filtered list, so the
        // list must be rebuilt before the column count is recomputed.
        updateFilteredParticipantList();
        adjustRowConfiguration();
        super.notifyDataSetChanged();
    }

    public int getRowNum()
    {
        return mRowCount;
    }

    public int getActiveParticipantNum()
    {
        return mActiveParticipantNum;
    }
    
    @Override
    public void adjustRowConfiguration()
    {
        // calculate if it is within limit of 2 rows or 1 row
        mActiveParticipantNum = 0;
        if (mFilteredParticipantList != null)
        {
            int partcipantNum = mFilteredParticipantList.size();
            Participant participant;
            for (int ii = 0; ii < partcipantNum; ii++)
            {
                participant = mFilteredParticipantList.get(ii);
                if (participant != null && participant.isActive())
                {
                    mActiveParticipantNum++;
                }
            }
        }

        int orientation = mContext.getResources().getConfiguration().orientation;

        // Portrait stacks two rows per column and any other orientation uses one row.
        mRowCount = 1;

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mRowCount = 2;
        }
        else
        {
            mRowCount = 1;
        }

        int participantPerScreen = mColumnPerScreen * mRowCount;

        // Example: in portrait with 3 columns per screen, 7 active gives ceil(7/2) = 4 columns, so
        // the top row holds indices 0 to 3 and the bottom row holds 4 to 7. Index 7 has no
        // participant and its cell is hidden. With 5 active, the count is below 6, so min(3, 5) =
        // 3 columns, which leaves room for 6 cells.
        if (mActiveParticipantNum >= participantPerScreen)
        {
            mItemCount = (int) Math.ceil(mActiveParticipantNum * 1.0 / mRowCount);
        }
        else
        {
            mItemCount = Math.min(mColumnPerScreen, mActiveParticipantNum);
        }
    }

    private int getItemIndex(int column, int row)
    {
        // Fills the top row left to right and then the bottom row. Row 1 starts at mItemCount, the
        // column count set by adjustRowConfiguration.
        int itemIndex = column + mItemCount * row;
        return itemIndex;
    }

    @Override
    public void setColumnPerScreen(int count)
    {
        mColumnPerScreen = count;
    }

    @Override
    public int getCount()
    {
        return mItemCount;
    }

    private Participant getActiveParticipant(int position)
    {
        // Without this guard, position -1 would equal the counter's starting value and would
        // return the first entry even if it is inactive or null.
        if (position < 0)
        {
            return null;
        }

        if (mFilteredParticipantList != null)
        {
            int partcipantNum = mFilteredParticipantList.size();
            Participant participant;
            int activeParticipantPositon = -1;
            // Walks the list counting only active participants, so position n is the n-th active
            // entry. The counter changes only on an active entry, so a match always lands on that
            // active participant. Each lookup scans the list from the start.
            for (int ii = 0; ii < partcipantNum; ii++)
            {
                participant = mFilteredParticipantList.get(ii);
                if (participant != null && participant.isActive())
                {
                    activeParticipantPositon++;
                }

                if (activeParticipantPositon == position)
                {
                    return participant;
                }
            }
        }

        return null;
    }

    @Override
    public Object getItem(int position)
    {
        return getActiveParticipant(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so an id does not stay with a participant when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Retrieves the column view used for each item in a grid
        LinearLayout participantColumnView = null;
        if (convertView == null)
        {
            participantColumnView = (LinearLayout) mLayoutInflater.inflate(R.layout.participant_gallery_column, null);
        }
        else
        {
            participantColumnView = (LinearLayout) convertView;
        }

        RelativeLayout topView = (RelativeLayout) participantColumnView.findViewById(R.id.participant_gallery_item_top);
        RelativeLayout botView = (RelativeLayout) participantColumnView.findViewById(R.id.participant_gallery_item_bottom);
        // The list position is used as the column index for both cells of this column view.
        prepareParticipantView(position, 0, topView);

        if (mRowCount == 1)
        {
            // In one-row mode the bottom cell is removed from layout and disabled, so it is
            // neither drawn nor reacts to input.
            botView.setVisibility(View.GONE);
            botView.setEnabled(false);
        }
        else
        {
            botView.setVisibility(View.VISIBLE);
            botView.setEnabled(true);
            prepareParticipantView(position, 1, botView);
        }

        return participantColumnView;
    }

    public View prepareParticipantView(int column, int row, RelativeLayout participantView)
    {
        // The tag caches the child views the first time a cell is bound. A recycled cell with a
        // tag has its selected and pressed state cleared so an earlier highlight does not carry
        // over to the new participant.
        ParticipantViewTag tag = (ParticipantViewTag) participantView.getTag();
        if (tag != null)
        {
            participantView.setSelected(false);
            participantView.setPressed(false);
        }

        int itemIndex = getItemIndex(column, row);
        Participant theParticipant = getActiveParticipant(itemIndex);

        if (theParticipant == null)
        {
            // INVISIBLE rather than GONE keeps an empty slot's space, so the cells in the other
            // row stay lined up.
            participantView.setVisibility(View.INVISIBLE);
        }
        else
        {
            participantView.setVisibility(View.VISIBLE);
            if (tag == null)
            {
                tag = new ParticipantViewTag();

                tag.mNameTextView = (TextView) participantView.findViewById(R.id.conversation_gallery_profile_name);
                tag.mOverlayImageView = (ImageView) participantView.findViewById(R.id.conversation_gallery_profile_photo_overlay);
                tag.mPhotoImageView = (ImageView) participantView.findViewById(R.id.conversation_gallery_profile_photo);
                tag.mBlockedOverlay = (ImageView) participantView.findViewById(R.id.conversation_gallery_blocked_overlay);

                participantView.setTag(tag);
            }

            tag.mContactId = theParticipant.getContactId();

            // Contacts get their cached or decoded photo, or the default image when none loads.
            // Non-contacts always get the default image with the add-style frame.
            if (theParticipant.isContact())
            {
                Bitmap photo = loadParticipantPhoto(theParticipant);
                if (photo != null)
                {
                    tag.mPhotoImageView.setImageBitmap(photo);
                }
                else
                {
                    tag.mPhotoImageView.setImageResource(R.drawable.default_profile_image_large);
                }

                tag.mOverlayImageView.setBackgroundResource(R.drawable.selector_profile_frame);
            }
            else // This is a not a contact
            {
                tag.mPhotoImageView.setImageResource(R.drawable.default_profile_image_large);

                tag.mOverlayImageView.setBackgroundResource(R.drawable.selector_profile_frame_add);
            }

            // Handle the naming conventions and text coloring
            if (theParticipant.isBlocked())
            {
                tag.mNameTextView.setTextColor(mBlockedTextSelector);
                tag.mBlockedOverlay.setVisibility(View.VISIBLE);
            }
            else
            {
                tag.mNameTextView.setTextColor(mUnblockedTextSelector);
                tag.mBlockedOverlay.setVisibility(View.GONE);
            }

            String displayName = theParticipant.getDisplayName();
            if (displayName == null)
            {
                // A null display name falls back to the platform's unknown-name string, so the
                // text view never gets null.
                displayName = mContext.getString(android.R.string.unknownName);
            }

            tag.mNameTextView.setText(displayName);

        }
        return participantView;
    }

    private Bitmap loadParticipantPhoto(Participant theParticipant)
    {
        Bitmap image = null;
        if (theParticipant == null)
        {
            image = null;
        }
        else
        {
            String contactId = theParticipant.getContactId();
            // The containsKey check covers a cached null value. A null contact id is a valid
            // HashMap key too.
            if (mProfilePhotoHash.containsKey(contactId))
            {
                image = mProfilePhotoHash.get(contactId);
            }
            else
            {
                String uriString = theParticipant.getPhotoUri();
                // A participant without a photo URI returns null, and the caller shows the default
                // image. Nothing is cached for it, so the URI is checked again on later binds.
                if (uriString == null)
                {
                    image = null;
                }
                else
                {
                    URI uri = URI.create(uriString);
                    image = airGImage.getCenterCroppedPhoto(mContext, uri, GALLERY_PHOTO_SIZE);
                    if (image != null)
                    {
                        mProfilePhotoHash.put(contactId, image);
                    }
                }
            }
        }
        return image;
    }

    public void removeProfilePhoto(String contactId)
    {
        // Recycling and the redraw happen only when a photo was cached for this id.
        // notifyDataSetChanged then rebinds the cells, which reloads the photo from its URI.
        Bitmap bmp = mProfilePhotoHash.remove(contactId);
        if (bmp != null)
        {
            airGImage.recycleBitmap(bmp);
            
            notifyDataSetChanged();
        }
    }

    public void recycleProfilePhotos()
    {
        // Each cached bitmap is recycled and the map is cleared, so the next bind for any contact
        // decodes its photo again. No redraw is triggered here.
        final Collection<Bitmap> photos = mProfilePhotoHash.values();

        for (Bitmap bmp : photos)
        {
            airGImage.recycleBitmap(bmp);
        }

        mProfilePhotoHash.clear();
    }

    private void updateFilteredParticipantList()
    {
        // A fresh ArrayHash is built on every call, so entries removed from the source list
        // disappear from the gallery on the next refresh.
        mFilteredParticipantList = new ArrayHash<String, Participant>();

        final int numParticipants = mOriginalParticipantList.size();

        for (int participantIndex = 0; participantIndex < numParticipants; participantIndex++)
        {
            final Participant participant = mOriginalParticipantList.get(participantIndex);

            if (participant != null)
            {
                final String contactId = participant.getContactId();
                
                // Participants whose contact id AppHelper.isSystemUserId accepts are left out, so
                // they are never counted or shown. Null entries are skipped before getContactId is
                // called.
                if(!AppHelper.isSystemUserId(contactId))
                {
                    mFilteredParticipantList.put(contactId, participant);
                }
            }
        }
    }

}
