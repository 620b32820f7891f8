/*
 * Binds a conversation's list of string-keyed message rows to chat list views, reusing a recycled
 * row only when its recorded kind matches the new row's kind. getView reads each row's "type",
 * maps it to a private ViewType and hands it to constructView, which dispatches to one builder per
 * kind. Message builders first call constructMessageView for the shared header (time, name, photo,
 * background), read back the holder it tags on the view, add or reuse a kind-specific body, set
 * the send-state icon, then retag the view with a ViewTag wrapping a per-kind holder. Photos,
 * names and participants come from the Conversation activity and a shared BitmapCache.
 */
package com.jaldelor.hookt.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.BaseActivityHelper;
import com.jaldelor.hookt.activity.Conversation;
import com.jaldelor.hookt.activity.ImagePreview;
import com.jaldelor.hookt.activity.LocationShareMap;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.model.Participant;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.ui.CustomClickableSpan;
import com.jaldelor.hookt.ui.ListDialog;
import com.jaldelor.hookt.util.BitmapCache;
import com.jaldelor.hookt.util.EmoteManager;
import com.jaldelor.hookt.util.StickerManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each item is a HashMap of string values read by key, such as "type", "contactId" and
 * "msgTimeStamp"; a null "contactId" marks a message from the local user throughout this adapter.
 */
public class ConversationSimpleAdapter extends ArrayAdapter<HashMap<String, String>> {
    /**
     * Bound passed for both width and height when image messages are decoded or projected, and the
     * default size of the image slot when neither a bitmap nor a projected size is available.
     */
    private static final int MAX_IMAGE_MESSAGE_SIZE = 100;
    /**
     * Counts only bitmaps decoded in constructImageMessageView, not cache hits; being static it is
     * shared by every adapter instance and is never reset here.
     */
    public static int sBitmapLoaded = 0;

    private LayoutInflater mLayoutInflater = null;
    private BitmapCache mSharedPhotoCache = null;
    /**
     * Own profile bitmap, loaded lazily by addMyPhoto and reused for every own row;
     * resetUserProfilePhoto and resetPhotoHash set it back to null so the next own row reloads it.
     */
    private Bitmap mMyPhoto = null;
    private Conversation mConversation = null;
    private Time mTime = null;
    /**
     * Receives the add-contact requests posted by the clickable "add as friend" spans in presence
     * and contact rows.
     */
    private Handler mHandler = null;
    /**
     * Shown as the sender name on own rows; it starts empty, so own rows show a blank name until
     * setUserDisplayName receives a non-null value.
     */
    private String mUserDisplayName = "";
    /**
     * Must be set through setEmoteManager before any text row is bound, since
     * constructTextMessageView calls getImageGetter on it with no null check.
     */
    private EmoteManager mEmoteManager = null;
    /**
     * Attached only to send indicators of freshly inflated rows, see handleMessageState.
     */
    private View.OnClickListener mSendingStatusViewOnClickListener = null;

    /**
     * The Conversation activity is both the adapter's context and the source of profile photos,
     * display names, participants and resources for every row; the inflater is obtained once here
     * and reused for all inflation.
     */
    public ConversationSimpleAdapter(Conversation context, BitmapCache bmpCache, Handler handler,
                                     ArrayList<HashMap<String, String>> data, int resourceId) {
        super(context, resourceId, data);
        mSharedPhotoCache = bmpCache;
        mLayoutInflater = airGAndroidOS.getLayoutInflater(context);
        mConversation = context;
        mTime = new Time(Time.getCurrentTimezone());
        mHandler = handler;
    }

    /**
     * Call before rows are first bound: handleMessageState attaches this listener only when a row
     * is inflated, so indicators of rows that already exist keep whatever listener they had.
     */
    public void setSendingStatusViewOnClickListener(View.OnClickListener listener) {
        mSendingStatusViewOnClickListener = listener;
    }

    /**
     * Delegates to resetPhotoHash, which also triggers a rebind.
     */
    public void resetAdapter() {
        resetPhotoHash();
    }

    /**
     * Clears only the cached own photo and does not rebind; the new photo appears the next time an
     * own row is bound.
     */
    public void resetUserProfilePhoto() {
        mMyPhoto = null;
    }

    /**
     * Order matters: the own photo is dropped and every shared cached bitmap force-recycled first,
     * then notifyDataSetChanged makes visible rows rebind so they load fresh bitmaps instead of
     * drawing recycled ones.
     */
    public void resetPhotoHash() {
        mMyPhoto = null;
        mSharedPhotoCache.forceRecycleAll();
        notifyDataSetChanged();
    }

    public void setEmoteManager(EmoteManager emoteManager) {
        mEmoteManager = emoteManager;
    }

    /**
     * Three cases: no cached bitmap and no profile URI gives the default image; no cached bitmap
     * but a URI loads it through the activity; a cached bitmap is reused. If the load returns null
     * the default is shown and mMyPhoto stays null, so the next own row tries again. The URI is
     * read on each call but only consulted while mMyPhoto is null, so a changed URI needs
     * resetUserProfilePhoto first.
     */
    private void addMyPhoto(ImageView myPhoto) {
        URI myProfilePhotoUri = Conversation.getprofileUri();

        if (mMyPhoto == null && myProfilePhotoUri == null) {
            // the user doesn't have a profile photo
            myPhoto.setImageResource(R.drawable.default_profile_image_small);
        } else if (mMyPhoto == null && myProfilePhotoUri != null) {
            // the user has a profile photo uri, load the photo
            String profilePhotoPath = myProfilePhotoUri.toString();
            // On success this bitmap is kept in mMyPhoto and every later own row takes the last
            // branch without reloading.
            mMyPhoto = mConversation.getProfileBitmap(profilePhotoPath);

            // if we don't have a user photo use the default
            if (mMyPhoto == null) {
                myPhoto.setImageResource(R.drawable.default_profile_image_small);
            } else {
                // set the user's photo
                myPhoto.setImageBitmap(mMyPhoto);
            }
        } else { // mMyPhoto != null
            myPhoto.setImageBitmap(mMyPhoto);
        }
    }

    /**
     * Asks the activity for the photo on every bind with no caching here; a null contactId or view
     * returns early and leaves whatever image the view already showed.
     */
    private void addTheirPhoto(String contactId, ImageView contactPhoto) {
        if (contactId == null || contactPhoto == null) {
            return;
        }

        // do we have their photo?
        Bitmap otherPhoto = mConversation.getParticipantPhoto(contactId);
        if (otherPhoto == null) {
            // use the default photo
            contactPhoto.setImageResource(R.drawable.default_profile_image_small);
        } else {
            // use their photo
            contactPhoto.setImageBitmap(otherPhoto);
        }
    }

    /**
     * A null name is ignored and the previous one kept; an empty string is accepted and shows as a
     * blank name.
     */
    public void setUserDisplayName(String displayName) {
        if (displayName != null) {
            mUserDisplayName = displayName;
        }
    }

    /**
     * Null stands for the local user, so two nulls are the same owner. Examples: (null, null)
     * gives false; (null, "a") gives true; ("a", "a") gives false; ("a", "b") gives true. Builders
     * use the result to skip re-colouring when a recycled row last showed the same sender.
     */
    private boolean isDifferentMessageOwner(String ownerId1, String ownderId2) {
        if (ownerId1 == null && ownderId2 == null) {
            return false;
        } else if (ownerId1 == null || ownderId2 == null) {
            return true;
        } else if (!ownerId1.equals(ownderId2)) {
            return true;
        }

        return false;
    }

    // inflate or convert the view
    protected View constructMessageView(MessageConvertData messageConvertData, String contactId,
                                      HashMap<String, String> viewData) {
        // Builds the header every bubble kind shares. Returns null when viewData or "msgTimeStamp"
        // is missing or any header view cannot be found. With a null holder it inflates a new row;
        // with a holder it reuses that holder's views. On success it tags the view with a bare
        // MessageConvertData, not a ViewTag, which each caller reads back through getTag and later
        // replaces with its own ViewTag.
        if (viewData == null) {
            return null;
        }

        // The timestamp string is displayed exactly as stored in the row; a row without it
        // produces no view at all.
        String timeStamp = viewData.get("msgTimeStamp");
        if (timeStamp == null) {
            return null;
        }

        View convertView;
        RelativeLayout messageRowView;
        RelativeLayout messageBodyView;
        ImageView profileImageView;
        TextView displayNameView;
        TextView timeStampView;
        // Stays true for freshly inflated rows, so name colour and background are always applied
        // once on a new row.
        boolean isDifferentMessageOwner = true;

        if (messageConvertData == null) {
            // inflate the view
            convertView = mLayoutInflater.inflate(R.layout.im_message, null);
            messageRowView = (RelativeLayout)convertView.findViewById(R.id.im_message_row);
            messageBodyView = (RelativeLayout)convertView.findViewById(R.id.im_message_content_container);
            // verify that the view was inflated and that we have reference to the message body layout(s)
            if (messageRowView == null || messageBodyView == null) {
                return null;
            }

            profileImageView = (ImageView)messageRowView.findViewById(R.id.im_message_row_profile_pic);
            displayNameView = (TextView)messageRowView.findViewById(R.id.im_message_sender_name_text_view);
            timeStampView = (TextView)messageRowView.findViewById(R.id.im_message_send_time_text_view);
        } else {
            // convert the view
            convertView = messageConvertData.getConvertView();
            messageRowView = (RelativeLayout)messageConvertData.getMessageRowView();
            messageBodyView = (RelativeLayout)messageConvertData.getMessageBodyView();
            if (convertView == null || messageRowView == null || messageBodyView == null) {
                return null;
            }

            profileImageView = (ImageView)messageConvertData.getProfileImageView();
            displayNameView = (TextView)messageConvertData.getDisplayNameView();
            timeStampView = (TextView)messageConvertData.getTimeStampView();
            // Compares the sender the recycled row last showed, stored in its holder, with the
            // sender of the row being bound.
            isDifferentMessageOwner = isDifferentMessageOwner(messageConvertData.getContactId(), contactId);
        }

        // verify the row layout
        if (profileImageView == null || displayNameView == null || timeStampView == null) {
            return null;
        }

        // set the time stamp
        timeStampView.setText(timeStamp);

        // contactId == null means that it's us
        if (contactId == null) {
            // the message is from me
            // set the time stamp color to my color
            timeStampView.setTextColor(mConversation.getResources().getColor(R.color.ChatMyTimeStampColor));

            // add my display name
            displayNameView.setText(mUserDisplayName);

            // add my photo
            addMyPhoto(profileImageView);

            // is this a new message or different owner then we need to reset the background
            if (isDifferentMessageOwner) {
                // Name colour and background are reapplied only on an owner change; a recycled row
                // for the same owner keeps the ones set earlier, while time colour, name text and
                // photo are set on every bind.
                displayNameView.setTextColor(mConversation.getResources().getColor(R.color.ChatMyNameColor));

                // add my color
                messageRowView.setBackgroundResource(R.drawable.chat_cell_light);
            }
        } else {
            // the message is from them
            // set the time stamp color to their color
            timeStampView.setTextColor(mConversation.getResources().getColor(R.color.ChatOtherTimeStampColor));

            // add their display name
            String displayName = mConversation.getDisplayName(contactId);
            // A missing or empty name falls back to the platform's unknownName string resource.
            if (displayName == null || displayName.length() == 0) {
                displayName = airGString.getStringResource(mConversation.getResources(), android.R.string.unknownName);
            }
            displayNameView.setText(displayName);

            // add their photo
            addTheirPhoto(contactId, profileImageView);
            
            // is this a new message or different owner then we need to reset the background/text color
            if (isDifferentMessageOwner) {
                // Participant lookup happens only on an owner change; a null participant leaves
                // the name colour as it was and only reports through airGLogger, while a blocked
                // participant gets the blocked-contact colour.
                Participant theParticipant = mConversation.getParticipant(contactId);

                if(theParticipant != null) {
                    if(theParticipant.isBlocked()) {
                        displayNameView.setTextColor(mConversation.getResources().getColor(R.color.ContactListBlockedTextColor));
                    } else {
                        displayNameView.setTextColor(mConversation.getResources().getColor(R.color.ChatOtherNameColor));
                    }
                } else {
                    airGLogger.e("Participant data for " + contactId + " is NULL");
                }

                // add their color
                messageRowView.setBackgroundResource(R.drawable.chat_cell_dark);
            }
        }

        // The stored contactId is what the next reuse of this row compares against in
        // isDifferentMessageOwner.
        convertView.setTag(new MessageConvertData(convertView, messageRowView, messageBodyView,
                                                  profileImageView, displayNameView, timeStampView, contactId));

        return convertView;
    }

    /**
     * "postDate" holds a long in decimal text and is formatted through AppHelper.formatPostDate.
     * Example: "abc" makes Long.parseLong throw, the exception is caught and null is returned, so
     * getView falls back to the old view or a placeholder; a null from the formatter is treated
     * the same way.
     */
    private View constructDateView(DateConvertData dateConvertData, HashMap<String, String> viewData) {
        if (viewData == null) {
            return null;
        }

        String postDate = viewData.get("postDate");
        if (postDate == null) {
            return null;
        }

        try {
            postDate = AppHelper.formatPostDate(mConversation, Long.parseLong(postDate), null, null, false);
        } catch (Exception ex) {
            airGLogger.e(ex.toString(), null);
            return null;
        }

        if (postDate == null) {
            return null;
        }

        View convertView;
        TextView dateView;

        // A null holder means inflate a new date row, otherwise reuse the views recorded in the
        // holder.
        if (dateConvertData == null) {
            // inflate the view
            convertView = mLayoutInflater.inflate(R.layout.date, null);
            dateView = (TextView)convertView.findViewById(R.id.date_stamp);
        } else {
            // convert the view
            convertView = dateConvertData.getConvertView();
            dateView = (TextView)dateConvertData.getDateView();
        }

        // verify the layout
        if (dateView != null) {
            // set the date
            dateView.setText(postDate);

            // set the tag
            convertView.setTag(new ViewTag(ViewType.DATE, new DateConvertData(convertView, dateView)));
        }

        return convertView;
    }

    /**
     * Shows "systemMsgMsg" verbatim; returns false when either view or data is null or the key is
     * missing, which leaves the row without a new tag in constructSystemMessageView.
     */
    private boolean constructGenericSystemMessageView(TextView messageView, HashMap<String, String> viewData) {
        if (messageView == null || viewData == null) {
            return false;
        }

        final String systemMessage = viewData.get("systemMsgMsg");
        if (systemMessage == null) {
            return false;
        }

        // set the message
        messageView.setText(systemMessage);

        return true;
    }

    /**
     * Builds "x has joined" or "x has left" text. Example: a row with "systemMsgHasJoined" present
     * and "systemMsgIsContact" absent becomes the joined text, " - " and a clickable add-as-friend
     * link; with both present it is the joined text alone; without "systemMsgHasJoined" it is the
     * left text.
     */
    private boolean constructPresenceSystemMessageView(final TextView messageView, HashMap<String, String> viewData) {

        if (messageView == null || viewData == null) {
            return false;
        }

        final Resources resources = mConversation.getResources();

        String displayName;
        boolean isContact;
        boolean hasJoined;

        displayName = viewData.get("systemMsgDisplayName");
        if(displayName == null || displayName.length() == 0) {
            // A missing or empty name falls back to the platform's unknownName string before it is
            // substituted into the message.
            displayName = airGString.getStringResource(resources, android.R.string.unknownName);
        }

        // Only the presence of a non-null value is tested, not its text, so a value such as
        // "false" still counts as set.
        isContact = viewData.get("systemMsgIsContact") != null;
        hasJoined = viewData.get("systemMsgHasJoined") != null;

        // create the message content
        final CharSequence messageDisplay;

        if (hasJoined) {
            final String joinedMessage = airGString.getStringResource(resources, R.string.x_has_joined, new String[]{displayName});
            if(isContact) {
                messageDisplay = new SpannableString(joinedMessage) ;
            } else {
                // Final copies are captured so the click listener forwards this row's contact and
                // name even after the view is rebound.
                final String contactId = viewData.get("contactId");
                final String contactDisplayName = displayName;
                final View.OnClickListener customClickableSpanOnClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("contactId", contactId);
                        args.putString("displayName", contactDisplayName);
                        // The click posts MSG_ADD_IM_CONTACT_VIA_PRESENCE_MSG with the contactId
                        // and displayName bundle to mHandler rather than acting directly.
                        AppHelper.forwardMessage(mHandler, GlobalMessage.MSG_ADD_IM_CONTACT_VIA_PRESENCE_MSG, args);
                    }
                };

                final int customClickableSpanColor = resources.getColor(R.color.ChatLinkColor);
                final CustomClickableSpan customClickableSpan = new CustomClickableSpan(messageView, customClickableSpanOnClickListener, customClickableSpanColor);

                final String linkString = airGString.getStringResource(resources, R.string.add_as_friend);
                final SpannableString spannableString = new SpannableString(linkString);
                // The span covers the whole link text from 0 to its length;
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
                spannableString.setSpan(customClickableSpan, 0, linkString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // create message with a clickable link
                final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                // The joined text and separator are plain characters appended before the spanned
                // string, so only the link part reacts to taps.
                spannableStringBuilder.append(joinedMessage + " - ");
                spannableStringBuilder.append(spannableString);

                messageDisplay = spannableStringBuilder;
            }
        } else {
            // has left
            messageDisplay = new SpannableString(airGString.getStringResource(resources, R.string.x_has_left, new String[]{displayName}));
        }

        // set the message text
        messageView.setText(messageDisplay);

        return true;
    }

    /**
     * Follows the shared pipeline: header through constructMessageView, then a kind-specific body,
     * state icon and a final ViewTag. Returns null if "unsupportedMsg" is missing or any view in
     * the chain cannot be found.
     */
    private View constructUnsupportedMessageView(UnsupportedMessageConvertData unsupportedMessageConvertData,
                                          HashMap<String, String> viewData) {
        if (viewData == null) {
            return null;
        }

        String message = viewData.get("unsupportedMsg");
        if (message == null) {
            return null;
        }

        String contactId = viewData.get("contactId");

        // inflate or convert the message body
        RelativeLayout messageView = (RelativeLayout)constructMessageView(unsupportedMessageConvertData, contactId,
                                                                          viewData);
        if (messageView == null) {
            return null;
        }

        // Reads the bare MessageConvertData tag just set by constructMessageView; the cast holds
        // because that method always tags with a new MessageConvertData on success.
        MessageConvertData messageConvertData = (MessageConvertData)messageView.getTag();
        if (messageConvertData == null) {
            return null;
        }

        // get the message body layout
        RelativeLayout messageBodyView = (RelativeLayout)messageConvertData.getMessageBodyView();
        if (messageBodyView == null) {
            return null;
        }

        // inflate or convert the unsupported message view
        LinearLayout unsupportedMessageView;
        // A null holder means inflate a fresh body layout, otherwise reuse the one recorded in the
        // holder.
        if (unsupportedMessageConvertData == null) {
            // inflate the view
            unsupportedMessageView = (LinearLayout) mLayoutInflater.inflate(R.layout.im_unsupported, null);
        } else {
            // convert the view
            unsupportedMessageView = (LinearLayout)unsupportedMessageConvertData.getUnsupportedMessageView();
        }

        // verify the view
        if (unsupportedMessageView == null) {
            return null;
        }

        boolean isDifferentMessageOwner = true;
        TextView unsupportedMessageBodyView;
        // The body is added to the container only when freshly inflated; a recycled body already
        // sits in that container, and adding a view that already has a parent would fail.
        if (unsupportedMessageConvertData == null) {
            unsupportedMessageBodyView = (TextView)unsupportedMessageView.findViewById(R.id.im_unsupported_message);
            // add the unsupported message view to the conversation view
            messageBodyView.addView(unsupportedMessageView);
        } else {
            unsupportedMessageBodyView = (TextView)unsupportedMessageConvertData.getUnsupportedMessageBodyView();
            // Repeats the owner comparison against the contactId the recycled row last showed, so
            // the text colour below is only reset when the sender changes.
            isDifferentMessageOwner = isDifferentMessageOwner(unsupportedMessageConvertData.getContactId(), contactId);
        }

        // verify the row layout
        if (unsupportedMessageBodyView == null) {
            return null;
        }

        // Own and other senders use different message text colours; a recycled row for the same
        // sender keeps its current colour.
        if (isDifferentMessageOwner) {
            if (contactId == null) {
                // the message is from me
                unsupportedMessageBodyView.setTextColor(mConversation.getResources().getColor(
                                                        R.color.ChatMyMessageColor));
            } else {
                // the message is from them
                unsupportedMessageBodyView.setTextColor(mConversation.getResources().getColor(
                                                        R.color.ChatOtherMessageColor));
            }
        }

        // add an onClickListener for the 'Upgrade' button
        final Button btnUpgrade = (Button) unsupportedMessageView.findViewById(R.id.btnUpgrade);
        // The Conversation activity itself handles the Upgrade click, so it must implement
        // View.OnClickListener; the listener is set again on every bind.
        btnUpgrade.setOnClickListener(mConversation);

        // set the message text
        unsupportedMessageBodyView.setText(message);

        // set the message's state
        handleMessageState(viewData, messageView, contactId, unsupportedMessageConvertData == null);

        // get the layouts
        View messageRowView = messageConvertData.getMessageRowView();
        View profileImageView = messageConvertData.getProfileImageView();
        View displayNameView = messageConvertData.getDisplayNameView();
        View timeStampView = messageConvertData.getTimeStampView();

        // A missing header part clears the plain tag so getView will not try to reuse this row;
        // otherwise the bare header tag is replaced by a ViewTag carrying the full holder for
        // reuse.
        if (messageRowView == null || profileImageView == null || displayNameView == null || timeStampView == null) {
            messageView.setTag(null);
        } else {
            messageView.setTag(new ViewTag(ViewType.UNSUPPORTED_MESSAGE,
                                           new UnsupportedMessageConvertData(messageView, messageRowView,
                                                                    messageBodyView, profileImageView, displayNameView,
                                                                    timeStampView, contactId, unsupportedMessageView,
                                                                    unsupportedMessageBodyView)));
        }

        return messageView;
    }

    /**
     * Unlike the message builders, this returns the view even when nothing could be set, so
     * getView still displays it; the ViewTag is only set when a sub-builder succeeded, and a
     * recycled row simply keeps its earlier tag.
     */
    private View constructSystemMessageView(SystemMessageConvertData systemMessageConvertData,
                                            HashMap<String, String> viewData) {
        if (viewData == null) {
            return null;
        }

        View convertView;
        TextView messageView;

        if (systemMessageConvertData == null) {
            // inflate the view
            convertView = mLayoutInflater.inflate(R.layout.system_message, null);
            messageView = (TextView)convertView.findViewById(R.id.systemMessage);
        } else {
            // convert the view
            convertView = systemMessageConvertData.getConvertView();
            messageView = (TextView)systemMessageConvertData.getMessageView();
        }

        // verify the message view
        if (messageView == null) {
            // A missing text view returns the row untouched instead of null.
            return convertView;
        }

        // get the system message type
        String type = viewData.get("systemMsgType");
        IMMessagesDataHelper.SystemMessageType systemMessageType = null;
        try {
            // valueOf throws for a null or unknown "systemMsgType"; the exception is caught and
            // reported, leaving the type null so the row is returned as is.
            systemMessageType = IMMessagesDataHelper.SystemMessageType.valueOf(type);
        } catch (Exception ex) {
            airGLogger.e(ex.toString(), null);
        }

        if (systemMessageType == null) {
            return convertView;
        }

        boolean isConstructed;
        // GENERIC and PRESENCE are the only kinds handled; any other value is reported through
        // airGLogger.w and the row returned untagged.
        switch (systemMessageType) {
            case GENERIC:
                isConstructed = constructGenericSystemMessageView(messageView, viewData);
                break;
            case PRESENCE:
                isConstructed = constructPresenceSystemMessageView(messageView, viewData);
                break;
            default:
                airGLogger.w("Unhandled SystemMessageType: " + systemMessageType.toString(), null);
                return convertView;
        }

        if (isConstructed) {
            convertView.setTag(new ViewTag(ViewType.SYSTEM_MESSAGE, new SystemMessageConvertData(convertView, messageView)));
        }

        return convertView;
    }

    /**
     * "msg" is the display form, rendered as HTML with emotes, while "content" is the raw text
     * copied to the clipboard on long-press; only "msg" is required.
     */
    private View constructTextMessageView(TextMessageConvertData textMessageConvertData,
                                          HashMap<String, String> viewData) {
        if (viewData == null) {
            return null;
        }

        // get the formatted message and raw message
        final String message = viewData.get("msg");
        final String rawMessage = viewData.get("content");
        if (message == null) {
            return null;
        }

        String contactId = viewData.get("contactId");

        // inflate or convert the message body
        RelativeLayout messageView = (RelativeLayout)constructMessageView(textMessageConvertData, contactId, viewData);
        if (messageView == null) {
            return null;
        }

        MessageConvertData messageConvertData = (MessageConvertData)messageView.getTag();
        if (messageConvertData == null) {
            return null;
        }

        // get the message body layout
        RelativeLayout messageBodyView = (RelativeLayout)messageConvertData.getMessageBodyView();
        if (messageBodyView == null) {
            return null;
        }

        // inflate or convert the text message view
        RelativeLayout textMessageView;
        // A null holder means inflate a fresh text body, otherwise reuse the recorded one.
        if (textMessageConvertData == null) {
            // inflate the view
            textMessageView = (RelativeLayout)mLayoutInflater.inflate(R.layout.im_text, null);
        } else {
            // convert the view
            textMessageView = (RelativeLayout)textMessageConvertData.getTextMessageView();
        }

        // verify the view
        if (textMessageView == null) {
            return null;
        }

        boolean isDifferentMessageOwner = true;
        TextView textMessageBodyView;
        // A freshly inflated text body is added to the container; a recycled one is already
        // attached and is only looked up from the holder.
        if (textMessageConvertData == null) {
            textMessageBodyView = (TextView)textMessageView.findViewById(R.id.im_text_message);
            // add the text message view to the conversation view
            messageBodyView.addView(textMessageView);
        } else {
            textMessageBodyView = (TextView)textMessageConvertData.getTextMessageBodyView();
            isDifferentMessageOwner = isDifferentMessageOwner(textMessageConvertData.getContactId(), contactId);
        }

        // verify the row layout
        if (textMessageBodyView == null) {
            return null;
        }

        // Message text colour is only reset when the sender differs from what the recycled row
        // last showed.
        if (isDifferentMessageOwner) {
            if (contactId == null) {
                // the message is from me
                textMessageBodyView.setTextColor(mConversation.getResources().getColor(
                                                        R.color.ChatMyMessageColor));
            } else {
                // the message is from them
                textMessageBodyView.setTextColor(mConversation.getResources().getColor(
                                                        R.color.ChatOtherMessageColor));
            }
        }

        // set the message text
        textMessageBodyView.setText(Html.fromHtml(message, mEmoteManager.getImageGetter(), null));
        airGString.addLinks(textMessageBodyView, Linkify.ALL);

        // set the message's state
        handleMessageState(viewData, messageView, contactId, textMessageConvertData == null);

        View messageRowView = messageConvertData.getMessageRowView();
        View profileImageView = messageConvertData.getProfileImageView();
        View displayNameView = messageConvertData.getDisplayNameView();
        View timeStampView = messageConvertData.getTimeStampView();

        if (messageRowView == null || profileImageView == null || displayNameView == null || timeStampView == null) {
            messageView.setTag(null);
        } else {
            messageView.setTag(new ViewTag(ViewType.TEXT_MESSAGE,
                                           new TextMessageConvertData(messageView, messageRowView,
                                                                    messageBodyView, profileImageView, displayNameView,
                                                                    timeStampView, contactId, textMessageView,
                                                                    textMessageBodyView)));
        }

        // A new long-click listener is set on every bind so the copied rawMessage always belongs
        // to the row currently shown; returning true consumes the long click.
        textMessageBodyView.setOnLongClickListener(new View.OnLongClickListener() {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                final public void onClick(DialogInterface dialog, int which) {
                    // The dialog offers a single copy entry, so the handler ignores which and
                    // always copies the raw text, then shows a short confirmation toast.
                    AppHelper.copyToClipboard(mConversation, rawMessage);
                    Toast.makeText(mConversation, airGString.getStringResource(
                            mConversation.getResources(), R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                }
            };

            public boolean onLongClick(View v) {
                showCopyDialog();
                return true;
            }

            private void showCopyDialog() {
                ListDialog.show(mConversation, R.string.copy_to_clipboard, new int[]{R.string.copy},
                        listener, true);
            }
        });

        return messageView;
    }

    /**
     * Requires "sharedDisplayName" and "sharedContactId" for the contact being shared, separate
     * from "contactId", the sender. No owner-based colouring is applied to this body, unlike text
     * and unsupported rows.
     */
    private View constructContactMessageView(ContactMessageConvertData contactMessageConvertData,
                                             HashMap<String, String> viewData) {
        if (viewData == null) {
            return null;
        }

        // get the shared contact information
        final String sharedContactName = viewData.get("sharedDisplayName");
        final String sharedContactId = viewData.get("sharedContactId");
        if (sharedContactName == null || sharedContactId == null) {
            return null;
        }

        String contactId = viewData.get("contactId");

        // inflate or convert the message body
        RelativeLayout messageView = (RelativeLayout)constructMessageView(contactMessageConvertData, contactId, viewData);
        if (messageView == null) {
            return null;
        }

        MessageConvertData messageConvertData = (MessageConvertData)messageView.getTag();
        if (messageConvertData == null) {
            return null;
        }

        // get the message body layout
        RelativeLayout messageBodyView = (RelativeLayout)messageConvertData.getMessageBodyView();
        if (messageBodyView == null) {
            return null;
        }

        // inflate or convert the contact message view
        RelativeLayout contactMessageView;
        if (contactMessageConvertData == null) {
            // inflate the view
            contactMessageView = (RelativeLayout)mLayoutInflater.inflate(R.layout.im_contact, null);
        } else {
            // convert the view
            contactMessageView = (RelativeLayout)contactMessageConvertData.getContactMessageView();
        }

        // verify the view
        if (contactMessageView == null) {
            return null;
        }

        TextView contactMessageInfoView;
        // A freshly inflated contact body is added to the container; a recycled one is already
        // attached.
        if (contactMessageConvertData == null) {
            contactMessageInfoView = (TextView)contactMessageView.findViewById(R.id.im_contact_info);
            // add the contact message view to the conversation view
            messageBodyView.addView(contactMessageView);
        } else {
            contactMessageInfoView = (TextView)contactMessageConvertData.getContactMessageInfoView();
        }

        // verify the row layout
        if (contactMessageInfoView == null) {
            return null;
        }

        final Resources resources = mConversation.getResources();

        // containsKey is tested, so a "localPhotoUri" key counts even with a null value; such rows
        // show just the name, while all others get the name, " - " and an add-as-friend link.
        if (viewData.containsKey("localPhotoUri")) {
            // contact information from local database
            contactMessageInfoView.setText(sharedContactName);
        } else {
            final View.OnClickListener customClickableSpanOnClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("contactId", sharedContactId);
                    args.putString("displayName", sharedContactName);
                    // Forwards the shared contact's id and name, not the sender's, with the same
                    // add-contact message that presence rows use.
                    AppHelper.forwardMessage(mHandler, GlobalMessage.MSG_ADD_IM_CONTACT_VIA_PRESENCE_MSG, args);
                }
            };

            final int customClickableSpanColor = resources.getColor(R.color.ChatLinkColor);
            final CustomClickableSpan customClickableSpan = new CustomClickableSpan(contactMessageInfoView, customClickableSpanOnClickListener, customClickableSpanColor);

            final String linkString = airGString.getStringResource(resources, R.string.add_as_friend);
            final SpannableString spannableString = new SpannableString(linkString);
            spannableString.setSpan(customClickableSpan, 0, linkString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // create message with a clickable link
            final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(sharedContactName);
            spannableStringBuilder.append(" - ");
            spannableStringBuilder.append(spannableString);

            // set the contact information
            contactMessageInfoView.setText(spannableStringBuilder);
        }

        // set the message's state
        handleMessageState(viewData, messageView, contactId, contactMessageConvertData == null);

        View messageRowView = messageConvertData.getMessageRowView();
        View profileImageView = messageConvertData.getProfileImageView();
        View displayNameView = messageConvertData.getDisplayNameView();
        View timeStampView = messageConvertData.getTimeStampView();

        if (messageRowView == null || profileImageView == null || displayNameView == null || timeStampView == null) {
            messageView.setTag(null);
        } else {
            messageView.setTag(new ViewTag(ViewType.CONTACT_MESSAGE,
                                           new ContactMessageConvertData(messageView, messageRowView,
                                                                    messageBodyView, profileImageView, displayNameView,
                                                                    timeStampView, contactId, contactMessageView,
                                                                    contactMessageInfoView)));
        }

        return messageView;
    }

    /**
     * Rows without a usable "uri" are treated as not yet downloaded: the slot shows the spinner,
     * no bitmap and the default size, and no preview click is set.
     */
    private View constructImageMessageView(ImageMessageConvertData imageMessageConvertData,
                                           HashMap<String, String> viewData) {
        if (viewData == null) {
            return null;
        }

        String uriString = viewData.get("uri");
        // Example: a missing key or "" gives false; any non-empty string gives true, even before
        // the file is known to decode.
        boolean imageDownloaded = (uriString != null && uriString.length() != 0);

        String contactId = viewData.get("contactId");

        // inflate or convert the message body
        RelativeLayout messageView = (RelativeLayout)constructMessageView(imageMessageConvertData, contactId, viewData);
        if (messageView == null) {
            return null;
        }

        MessageConvertData messageConvertData = (MessageConvertData)messageView.getTag();
        if (messageConvertData == null) {
            return null;
        }

        // get the message body layout
        RelativeLayout messageBodyView = (RelativeLayout)messageConvertData.getMessageBodyView();
        if (messageBodyView == null) {
            return null;
        }

        // inflate or convert the image message view
        RelativeLayout imageMessageView;
        if (imageMessageConvertData == null) {
            // inflate the view
            imageMessageView = (RelativeLayout)mLayoutInflater.inflate(R.layout.im_picture, null);
        } else {
            // convert the view
            imageMessageView = (RelativeLayout)imageMessageConvertData.getImageMessageView();
        }

        // verify the view
        if (imageMessageView == null) {
            return null;
        }

        // show the pending download indicator
        final ProgressBar imageWaiting = (ProgressBar)imageMessageView.findViewById(R.id.im_picture_waiting);
        if (imageWaiting != null) {
            imageWaiting.setVisibility(View.VISIBLE);
        }

        ImageView imageMessageBodyView;
        // A freshly inflated image body is added to the container; a recycled one is already
        // attached.
        if (imageMessageConvertData == null) {
            imageMessageBodyView = (ImageView)imageMessageView.findViewById(R.id.im_picture_message);
            // add the image message view to the conversation view
            messageBodyView.addView(imageMessageView);
        } else {
            imageMessageBodyView = (ImageView)imageMessageConvertData.getImageMessageBodyView();
        }

        // verify the row layout
        if (imageMessageBodyView == null) {
            return null;
        }

        // set the message's state
        handleMessageState(viewData, messageView, contactId, imageMessageConvertData == null);

        // set the image if we have it
        Bitmap imageBitmap = null;
        int imageWidth = MAX_IMAGE_MESSAGE_SIZE;
        int imageHeight = MAX_IMAGE_MESSAGE_SIZE;

        // don't set bitmap when not required
        if (imageDownloaded) {
            // check if we have the uriString inside the ImageCache
            imageBitmap = mSharedPhotoCache.getBitmap(uriString);
            if (imageBitmap == null) {
                URI fileUri = null;

                try {
                    // URI.create throws on malformed syntax; the bind is then abandoned with null
                    // and getView falls back.
                    fileUri = URI.create(uriString);
                } catch (Exception ex) {
                    return null;
                }
                // While the list is scrolling no bitmap is decoded; only the projected size is
                // computed so the slot already has its final size, and imageBitmap stays null so
                // the spinner remains until a later bind after scrolling stops.
                if (Conversation.getScrollState()) {
                    if (fileUri != null) {
                        // only get the projected size of the image
                        int[] dimensions = airGImage.getProjectedPhotoSize(mConversation,
                                                                      fileUri,
                                                                      MAX_IMAGE_MESSAGE_SIZE,
                                                                      MAX_IMAGE_MESSAGE_SIZE, false);
                        if (dimensions != null) {
                            // The projection returns width at index 0 and height at index 1; a
                            // null result keeps the 100 by 100 defaults.
                            imageWidth = dimensions[0];
                            imageHeight = dimensions[1];
                        }
                    }
                } else {
                    if (fileUri != null) {
                        // build the bitmap
                        imageBitmap = airGImage.getPhoto(mConversation, fileUri,
                                                      MAX_IMAGE_MESSAGE_SIZE,
                                                      MAX_IMAGE_MESSAGE_SIZE, false);
                        if (imageBitmap != null) {
                            sBitmapLoaded++;
                        }
                    }
                }
            }

            // set the image width and height
            if (imageBitmap != null) {
                // A real bitmap's own dimensions override both the defaults and any projection.
                imageWidth = imageBitmap.getWidth();
                imageHeight = imageBitmap.getHeight();
            }
        }

        if (imageBitmap != null) {
            imageMessageBodyView.setImageBitmap(imageBitmap);
            // Add the bitmap to the image message view's tag so it can be recycled when necessary
            WeakReference<Bitmap> bitmapRef = new WeakReference<Bitmap>(imageBitmap);
            // Keyed tags are separate from the plain tag, so the ViewTag set later does not
            // replace them; the bitmap is held only weakly here, and the cache registration below
            // pairs it with this view so the cache can recycle it later.
            messageView.setTag(R.integer.tag_key_recyclable_bitmap, bitmapRef);
            messageView.setTag(R.integer.tag_key_recyclable_bitmap_uri, uriString);
            // Keep track of the bitmap and its recyclable view in the shared cache
            mSharedPhotoCache.addBitmap(uriString, imageBitmap, messageView);
            if (imageWaiting != null) {
                imageWaiting.setVisibility(View.GONE);
            }
        } else {
            // Clearing the image keeps a recycled row from showing the previous message's picture.
            imageMessageBodyView.setImageBitmap(null);
        }

        // Applied in every case. Example: not downloaded gives 100 by 100; a projection of {80,
        // 60} gives 80 by 60; a decoded bitmap gives its own size.
        airGView.setViewDimensions(imageMessageBodyView, imageWidth, imageHeight);

        // The old listener is removed first so a recycled row cannot open a previous message's
        // preview when this one has no usable URI.
        imageMessageBodyView.setOnClickListener(null);
        if (imageDownloaded && airGString.isDefined(uriString)) {
            final String previewContactId = contactId;
            final String previewImageUri = uriString;
            imageMessageBodyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getContext returns the context given to the constructor, the Conversation
                    // activity; the instanceof check guards the cast before starting the preview
                    // with the contact and URI bundle.
                    Context cont = getContext();
                    if (cont instanceof Activity) {
                        Activity context = (Activity)cont;
                        Bundle conversationContact = new Bundle();
                        conversationContact.putString("contactId", previewContactId);
                        conversationContact.putString("uri", previewImageUri);
                        BaseActivityHelper.startActivityForResult(context, ImagePreview.class,
                                                     conversationContact, R.integer.request_photo_preview);
                    }
                }
            });
        }

        // get the layouts
        View messageRowView = messageConvertData.getMessageRowView();
        View profileImageView = messageConvertData.getProfileImageView();
        View displayNameView = messageConvertData.getDisplayNameView();
        View timeStampView = messageConvertData.getTimeStampView();

        if (messageRowView == null || profileImageView == null || displayNameView == null || timeStampView == null) {
            messageView.setTag(null);
        } else {
            messageView.setTag(new ViewTag(ViewType.IMAGE_MESSAGE,
                                           new ImageMessageConvertData(messageView, messageRowView,
                                                                    messageBodyView, profileImageView, displayNameView,
                                                                    timeStampView, contactId, imageMessageView,
                                                                    imageMessageBodyView)));
        }

        return messageView;
    }

    /**
     * "sticker_id" is not checked for null here; it is passed straight to StickerManager, and when
     * no bitmap comes back the error layout with an Upgrade button is shown in place of the
     * sticker.
     */
    private View constructStickerMessageView(StickerMessageConvertData stickerMessageConvertData,
                                           HashMap<String, String> viewData) {
        if (viewData == null) {
            return null;
        }

        String stickerString = viewData.get("sticker_id");

        String contactId = viewData.get("contactId");

        // inflate or convert the message body
        RelativeLayout messageView = (RelativeLayout)constructMessageView(stickerMessageConvertData, contactId, viewData);
        if (messageView == null) {
            return null;
        }

        MessageConvertData messageConvertData = (MessageConvertData)messageView.getTag();
        if (messageConvertData == null) {
            return null;
        }

        // get the message body layout
        RelativeLayout messageBodyView = (RelativeLayout)messageConvertData.getMessageBodyView();
        if (messageBodyView == null) {
            return null;
        }

        // inflate or convert the sticker message view
        RelativeLayout stickerMessageView;
        if (stickerMessageConvertData == null) {
            // inflate the view
            stickerMessageView = (RelativeLayout)mLayoutInflater.inflate(R.layout.im_sticker, null);
        } else {
            // convert the view
            stickerMessageView = (RelativeLayout)stickerMessageConvertData.getStickerMessageView();
        }

        // verify the view
        if (stickerMessageView == null) {
            return null;
        }

        ImageView stickerMessageBodyView;
        LinearLayout stickerMessageErrorView;

        // Both the sticker image and its error layout are looked up on inflation and kept in the
        // holder so a recycled row can switch between them.
        if (stickerMessageConvertData == null) {
            stickerMessageBodyView = (ImageView)stickerMessageView.findViewById(R.id.im_sticker_message);
            stickerMessageErrorView = (LinearLayout)stickerMessageView.findViewById(R.id.im_sticker_message_error);

            // add the sticker message view to the conversation view
            messageBodyView.addView(stickerMessageView);
        } else {
            stickerMessageBodyView = (ImageView)stickerMessageConvertData.getStickerMessageBodyView();
            stickerMessageErrorView = (LinearLayout)stickerMessageConvertData.getStickerMessageErrorView();
        }

        // verify the row layout
        if (stickerMessageBodyView == null) {
            return null;
        }

        // set the message's state
        handleMessageState(viewData, messageView, contactId, stickerMessageConvertData == null);

        // The manager is obtained with the application context rather than the activity.
        final StickerManager sm = StickerManager.getInstance(mConversation.getApplicationContext());
        final Bitmap sticker = sm.getSticker(stickerString);
        // Visibility is set both ways on every bind, because a recycled row may last have shown
        // the opposite state.
        if (sticker != null) {
            stickerMessageBodyView.setVisibility(View.VISIBLE);
            stickerMessageErrorView.setVisibility(View.GONE);
            stickerMessageBodyView.setImageBitmap(sm.getSticker(stickerString));
        } else {
            stickerMessageBodyView.setVisibility(View.GONE);
            stickerMessageErrorView.setVisibility(View.VISIBLE);

            // add an onClickListener for the 'Upgrade' button
            final Button btnUpgrade = (Button) stickerMessageErrorView.findViewById(R.id.btnUpgrade);
            // As in unsupported rows, the Upgrade click is handled by the Conversation activity
            // and reassigned on every bind.
            btnUpgrade.setOnClickListener(mConversation);
        }

        // get the layouts
        View messageRowView = messageConvertData.getMessageRowView();
        View profileImageView = messageConvertData.getProfileImageView();
        View displayNameView = messageConvertData.getDisplayNameView();
        View timeStampView = messageConvertData.getTimeStampView();

        if (messageRowView == null || profileImageView == null || displayNameView == null || timeStampView == null) {
            messageView.setTag(null);
        } else {
            messageView.setTag(new ViewTag(ViewType.STICKER_MESSAGE,
                    new StickerMessageConvertData(messageView, messageRowView,
                            messageBodyView, profileImageView, displayNameView,
                            timeStampView, contactId, stickerMessageView,
                            stickerMessageBodyView, stickerMessageErrorView)));
        }

        return messageView;
    }

    /**
     * Only checks that both "longitude" and "latitude" are present; they stay strings until the
     * map button is clicked, when they are parsed into doubles for LocationShareMap.
     */
    private View constructLocationMessageView(LocationMessageConvertData locationMessageConvertData,
                                              HashMap<String, String> viewData) {
        if (viewData == null) {
            return null;
        }

        final String longitude = viewData.get("longitude");
        final String latitude = viewData.get("latitude");
        if (longitude == null || latitude == null) {
            return null;
        }

        String contactId = viewData.get("contactId");

        // inflate or convert the message body
        RelativeLayout messageView = (RelativeLayout)constructMessageView(locationMessageConvertData, contactId, viewData);
        if (messageView == null) {
            return null;
        }

        MessageConvertData messageConvertData = (MessageConvertData)messageView.getTag();
        if (messageConvertData == null) {
            return null;
        }

        // get the message body layout
        RelativeLayout messageBodyView = (RelativeLayout)messageConvertData.getMessageBodyView();
        if (messageBodyView == null) {
            return null;
        }

        // inflate or convert the location message view
        RelativeLayout locationMessageView;
        if (locationMessageConvertData == null) {
            // inflate the view
            locationMessageView = (RelativeLayout)mLayoutInflater.inflate(R.layout.im_location, null);
        } else {
            // convert the view
            locationMessageView = (RelativeLayout)locationMessageConvertData.getLocationMessageView();
        }

        // verify the view
        if (locationMessageView == null) {
            return null;
        }

        // get the map image view
        ImageButton locationMessageBodyView;
        // A freshly inflated location body is added to the container; a recycled one is already
        // attached.
        if (locationMessageConvertData == null) {
            locationMessageBodyView = (ImageButton)locationMessageView.findViewById(R.id.location);
            // add the location message view to the conversation view
            messageBodyView.addView(locationMessageView);
        } else {
            locationMessageBodyView = (ImageButton)locationMessageConvertData.getLocationMessageBodyView();
        }

        // set the message's state
        handleMessageState(viewData, messageView, contactId, locationMessageConvertData == null);

        // set the on click listener
        locationMessageBodyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // package the data to get pass to LocationShareMap
                Bundle bundle = new Bundle();
                bundle.putDouble("longitude", Double.parseDouble(longitude));
                bundle.putDouble("latitude", Double.parseDouble(latitude));
                // The map screen is started for a result with request_share_map, carrying the two
                // parsed coordinates in the bundle.
                BaseActivityHelper.startActivityForResult(mConversation, LocationShareMap.class, bundle,
                                             R.integer.request_share_map);
            }
        });

        // get the layouts
        View messageRowView = messageConvertData.getMessageRowView();
        View profileImageView = messageConvertData.getProfileImageView();
        View displayNameView = messageConvertData.getDisplayNameView();
        View timeStampView = messageConvertData.getTimeStampView();

        if (messageRowView == null || profileImageView == null || displayNameView == null || timeStampView == null) {
            messageView.setTag(null);
        } else {
            messageView.setTag(new ViewTag(ViewType.LOCATION_MESSAGE,
                                           new LocationMessageConvertData(messageView, messageRowView,
                                                                    messageBodyView, profileImageView, displayNameView,
                                                                    timeStampView, contactId, locationMessageView,
                                                                    locationMessageBodyView)));
        }

        return messageView;
    }

    // constructs the view that is specified
    private View constructView(ViewType targetViewType, ConvertData convertData, HashMap<String, String> viewData) {
        // convertData is null to request inflation, or a holder from a ViewTag of the same type;
        // the casts below hold because getView passes a holder only when the tag's type equals the
        // target, and each builder pairs its ViewType with its own holder subclass.
        View convertView;

        switch (targetViewType) {
            case DATE:
                convertView = constructDateView((DateConvertData)convertData, viewData);
                break;
            case UNSUPPORTED_MESSAGE:
                convertView = constructUnsupportedMessageView((UnsupportedMessageConvertData)convertData, viewData);
                break;
            case SYSTEM_MESSAGE:
                convertView = constructSystemMessageView((SystemMessageConvertData)convertData, viewData);
                break;
            case TEXT_MESSAGE:
                convertView = constructTextMessageView((TextMessageConvertData)convertData, viewData);
                break;
            case CONTACT_MESSAGE:
                convertView = constructContactMessageView((ContactMessageConvertData)convertData, viewData);
                break;
            case IMAGE_MESSAGE:
                convertView = constructImageMessageView((ImageMessageConvertData)convertData, viewData);
                break;
            case LOCATION_MESSAGE:
                convertView = constructLocationMessageView((LocationMessageConvertData)convertData, viewData);
                break;
            case STICKER_MESSAGE:
                convertView = constructStickerMessageView((StickerMessageConvertData)convertData, viewData);
                break;
            default:
                convertView = null;
        }

        return convertView;
    }

    /**
     * Never returns null: missing data, an unknown type or a failed build yields the recycled view
     * or an empty placeholder View. A recycled view is reused only when its tag is a ViewTag of
     * the same ViewType; in every other case a fresh row is built for the target type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // obtain the data
        HashMap<String, String> viewData = getItem(position);
        if (viewData == null) {
            airGLogger.e("ConversationSimpleAdapter got null data");
            // An empty View keeps the list from receiving null when an item is missing.
            return new View(mConversation);
        }

        // determine the target view type
        String messageTypeName = viewData.get("type");
        IMMessagesDataHelper.MessageType messageType;

        try {
            // valueOf throws on a missing "type" as well as on an unknown name. In both cases the
            // recycled view, or else an empty placeholder, is returned.
            messageType = IMMessagesDataHelper.MessageType.valueOf(messageTypeName);
        } catch (Exception ex) {
            airGLogger.e(ex.toString(), null);
            return convertView != null ? convertView : new View(mConversation);
        }

        ViewType targetViewType;
        // Maps each stored MessageType to the ViewType whose builder handles it; values without a
        // builder hit the default and return the recycled view or a placeholder.
        switch (messageType) {
            case UNSUPPORTED:
                targetViewType = ViewType.UNSUPPORTED_MESSAGE;
                break;
            case SYSTEM:
                targetViewType = ViewType.SYSTEM_MESSAGE;
                break;
            case TEXT:
                targetViewType = ViewType.TEXT_MESSAGE;
                break;
            case IMAGE:
                targetViewType = ViewType.IMAGE_MESSAGE;
                break;
            case CONTACT:
                targetViewType = ViewType.CONTACT_MESSAGE;
                break;
            case DATE:
                targetViewType = ViewType.DATE;
                break;
            case LOCATION:
                targetViewType = ViewType.LOCATION_MESSAGE;
                break;
            case STICKER:
                targetViewType = ViewType.STICKER_MESSAGE;
                break;
            default:
                airGLogger.w("Unhandled MessageType: " + messageType.toString(), null);
                return convertView != null ? convertView : new View(mConversation);
        }

        // construct or convert the view to the specified type
        View returnedView;

        if (convertView == null) {
            // there is nothing for us to convert, inflate the view
            returnedView = constructView(targetViewType, null, viewData);
        } else {
            // the convert view is not null, obtain the view's type
            // A failed bind can leave a bare MessageConvertData tag, which is no ViewTag.
            ViewTag messageTag = convertView.getTag() instanceof ViewTag ? (ViewTag)convertView.getTag() : null;
            if (messageTag == null) {
                // we can't convert the view since we don't know its type
                returnedView = constructView(targetViewType, null, viewData);
            } else {
                ViewType sourceViewType = messageTag.getViewType();
                // Example: a recycled date row asked to show a text message gets a freshly
                // inflated text row, while a recycled text row passes its holder so its views are
                // reused.
                if (sourceViewType ==  targetViewType) {
                    // we can convert the view since the source type is the same as the target type
                    returnedView = constructView(targetViewType, messageTag.getConvertData(), viewData);
                } else {
                    // we can't convert the view since the the source type is different from the target type
                    returnedView = constructView(targetViewType, null, viewData);
                }
            }
        }

        if (returnedView != null) {
            // The overhang image is shown only on the last item and hidden on every other row, so
            // a recycled row never keeps it. Example: with 5 items only position 4 shows it.
            final ImageView messageOverHang = (ImageView)returnedView.findViewById(R.id.im_message_overhang);
            if (messageOverHang != null) {
                if (position == getCount() -1) {
                    messageOverHang.setVisibility(View.VISIBLE);
                } else {
                    messageOverHang.setVisibility(View.GONE);
                }
            }

            // When construction fails, the incoming convertView is returned unchanged, or an empty
            // placeholder when there is none.
            convertView = returnedView;
        }

        return convertView != null ? convertView : new View(mConversation);
    }

    // try and set the message's icon
    private void handleMessageState(HashMap<String, String> messageData, RelativeLayout imMessageRow,
                                    String contactId, boolean initialize) {
        // Only own rows (null contactId) show an indicator. PENDING and SENT share the inactive
        // icon, READ uses the active one and FAILED uses a selector drawable; any other state,
        // including NONE, and every row from another sender hides it as INVISIBLE, which keeps its
        // layout space, unlike GONE.
        boolean handled = false;
        final ImageView sendingStatusImgView = (ImageView)imMessageRow.findViewById(R.id.im_message_send_indicator);
        if (contactId == null) {
            // the message came from us
            handled = true;
            switch (getMessageState(messageData)) {
                case PENDING:
                    sendingStatusImgView.setImageResource(R.drawable.read_icon_inactive);
                    sendingStatusImgView.setVisibility(View.VISIBLE);
                    break;
                case SENT:
                    sendingStatusImgView.setImageResource(R.drawable.read_icon_inactive);
                    sendingStatusImgView.setVisibility(View.VISIBLE);
                    break;
                case READ:
                    sendingStatusImgView.setImageResource(R.drawable.read_icon_active);
                    sendingStatusImgView.setVisibility(View.VISIBLE);
                    break;
                case FAILED:
                    sendingStatusImgView.setImageResource(R.drawable.selector_read_icon);
                    sendingStatusImgView.setVisibility(View.VISIBLE);
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            sendingStatusImgView.setVisibility(View.INVISIBLE);
        }

        // The listener is attached only on inflation, when one has been set; recycled rows already
        // carry it from their first bind.
        if (initialize && mSendingStatusViewOnClickListener != null) {
            sendingStatusImgView.setClickable(true);
            sendingStatusImgView.setOnClickListener(mSendingStatusViewOnClickListener);
        }

        // The tag is replaced on every bind, so whichever listener is attached can read the data
        // of the message currently shown through getTag.
        sendingStatusImgView.setTag(messageData);
    }

    /**
     * Falls back to NONE for null data, a missing "sendingState" key, a null value or an unknown
     * name, reporting each case. Example: "SENT" returns SENT, while "sent" makes the
     * case-sensitive valueOf throw and yields NONE.
     */
    private IMMessagesDataHelper.MessageSendingState getMessageState(HashMap<String,String> data) {
        IMMessagesDataHelper.MessageSendingState state = null;
        if (data != null) {
            if (data.containsKey("sendingState")) {
                String sendingState = data.get("sendingState");
                if (sendingState != null) {
                    try {
                        state = IMMessagesDataHelper.MessageSendingState.valueOf(sendingState);
                    } catch (Exception ex) {
                        airGLogger.e(ex.toString(), null);
                    }
                    if (state != null) {
                        return state;
                    } else {
                        airGLogger.w("unknown state " + sendingState, null);
                    }
                } else {
                    airGLogger.w("null state", null);
                }
            } else {
                airGLogger.w("no state found", null);
            }
        } else {
            airGLogger.w("null message data", null);
        }
        return IMMessagesDataHelper.MessageSendingState.NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        // mTime is moved to the current clock before the superclass triggers the rebind;
        // resetPhotoHash also goes through this override.
        mTime.set(System.currentTimeMillis());
        super.notifyDataSetChanged();
    }

    // enum used to represent all the view types inflated or converted
    private enum ViewType {
        /**
         * Each value has exactly one builder in constructView and is stored in every ViewTag;
         * getView reuses a recycled row only when its stored value equals the target.
         */
        DATE,
        UNSUPPORTED_MESSAGE,
        SYSTEM_MESSAGE,
        TEXT_MESSAGE,
        CONTACT_MESSAGE,
        IMAGE_MESSAGE,
        LOCATION_MESSAGE,
        STICKER_MESSAGE
    }

    // convert data classes
    private abstract class ConvertData {
        /**
         * Root view of the row, returned as the convert view when the holder is reused.
         */
        private View mConvertView = null;

        public ConvertData(View convertView) {
            mConvertView = convertView;
        }

        public View getConvertView() {
            return mConvertView;
        }
    }

    /**
     * Holder for date rows: the root view and the text view that displays the formatted date.
     */
    private class DateConvertData extends ConvertData {
        private View mDateView = null;

        public DateConvertData(View convertedView, View dateView) {
            super(convertedView);
            mDateView = dateView;
        }

        public View getDateView() {
            return mDateView;
        }
    }

    /**
     * Holder for image rows, adding the image wrapper layout and the ImageView that receives the
     * bitmap and the preview click.
     */
    private class ImageMessageConvertData extends MessageConvertData {
        private View mImageMessageView = null;
        private View mImageMessageBodyView = null;

        public ImageMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
                                       View profileImageView, View displayNameView, View timeStampView,
                                       String contactId, View imageMessageView,
                                       View imageMessageBodyView) {
            super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView,
                  contactId);
            mImageMessageView = imageMessageView;
            mImageMessageBodyView = imageMessageBodyView;
        }

        public View getImageMessageView() {
            return mImageMessageView;
        }

        public View getImageMessageBodyView() {
            return mImageMessageBodyView;
        }
    }

    /**
     * Holder for sticker rows; the error layout is kept alongside the sticker image so a recycled
     * row can switch between them.
     */
    private class StickerMessageConvertData extends MessageConvertData {
        private View mStickerMessageView = null;
        private View mStickerMessageBodyView = null;
        private View mStickerMessageErrorView = null;

        public StickerMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
                                           View profileImageView, View displayNameView, View timeStampView,
                                           String contactId, View stickerMessageView,
                                           View stickerMessageBodyView, View stickerMessageErrorView) {
            super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView,
                    contactId);
            mStickerMessageView = stickerMessageView;
            mStickerMessageBodyView = stickerMessageBodyView;
            mStickerMessageErrorView = stickerMessageErrorView;
        }

        public View getStickerMessageErrorView() {
            return mStickerMessageErrorView;
        }

        public View getStickerMessageView() {
            return mStickerMessageView;
        }

        public View getStickerMessageBodyView() {
            return mStickerMessageBodyView;
        }
    }

    /**
     * Holder for location rows, adding the location layout and the ImageButton that opens the map.
     */
    private class LocationMessageConvertData extends MessageConvertData {
        private View mLocationMessageView = null;
        private View mLocationMessageBodyView = null;

        public LocationMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
                                          View profileImageView, View displayNameView, View timeStampView,
                                          String contactId, View locationMessageView,
                                          View locationMessageBodyView) {
            super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView,
                  contactId);
            mLocationMessageView = locationMessageView;
            mLocationMessageBodyView = locationMessageBodyView;
        }

        public View getLocationMessageView() {
            return mLocationMessageView;
        }

        public View getLocationMessageBodyView() {
            return mLocationMessageBodyView;
        }
    }

    /**
     * Holder for contact rows, adding the contact layout and the text view showing the name or the
     * add-as-friend link.
     */
    private class ContactMessageConvertData extends MessageConvertData {
        private View mContactMessageView = null;
        private View mContactMessageInfoView = null;

        public ContactMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
                                         View profileImageView, View displayNameView, View timeStampView,
                                         String contactId, View contactMessageView,
                                         View contactMessageInfoView) {
            super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView,
                  contactId);
            mContactMessageView = contactMessageView;
            mContactMessageInfoView = contactMessageInfoView;
        }

        public View getContactMessageView() {
            return mContactMessageView;
        }

        public View getContactMessageInfoView() {
            return mContactMessageInfoView;
        }
    }

    /**
     * Holder for text rows, adding the text layout and the body text view that takes the HTML
     * text, links and long-click copy.
     */
    private class TextMessageConvertData extends MessageConvertData {
        private View mTextMessageView = null;
        private View mTextMessageBodyView = null;

        public TextMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
                                      View profileImageView, View displayNameView, View timeStampView,
                                      String contactId, View textMessageView, View textMessageBodyView) {
            super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView,
                  contactId);
            mTextMessageView = textMessageView;
            mTextMessageBodyView = textMessageBodyView;
        }

        public View getTextMessageView() {
            return mTextMessageView;
        }

        public View getTextMessageBodyView() {
            return mTextMessageBodyView;
        }
    }

    /**
     * Holder for system rows, which have no header and keep only the root view and the single
     * message text view.
     */
    private class SystemMessageConvertData extends ConvertData {
        private View mMessageView = null;

        public SystemMessageConvertData(View convertedView, View messageView) {
            super(convertedView);
            mMessageView = messageView;
        }

        public View getMessageView() {
            return mMessageView;
        }
    }

    /**
     * Holder for unsupported rows; the constructor arguments keep the names they have and fill the
     * unsupported layout and its body text view.
     */
    private class UnsupportedMessageConvertData extends MessageConvertData {
        private View mUnsupportedMessageView = null;
        private View mUnsupportedMessageBodyView = null;

        public UnsupportedMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
                                      View profileImageView, View displayNameView, View timeStampView,
                                      String contactId, View textMessageView, View textMessageBodyView) {
            super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView,
                    contactId);
            mUnsupportedMessageView = textMessageView;
            mUnsupportedMessageBodyView = textMessageBodyView;
        }

        public View getUnsupportedMessageView() {
            return mUnsupportedMessageView;
        }

        public View getUnsupportedMessageBodyView() {
            return mUnsupportedMessageBodyView;
        }
    }

    /**
     * Holds the header views plus the sender's contactId, null for the local user.
     * constructMessageView tags a bare instance that callers read back, and every message holder
     * extends it so reuse can reach header and body views together.
     */
    private class MessageConvertData extends ConvertData {
        private View mMessageRowView = null;
        private View mMessageBodyView = null;
        private View mProfileImageView = null;
        private View mDisplayNameView = null;
        private View mTimeStampView = null;
        private String mContactId = null;

        public MessageConvertData(View convertedView, View messageRowView, View messageBodyView,
                                  View profileImageView, View displayNameView, View timeStampView, String contactId) {
            super(convertedView);
            mMessageRowView = messageRowView;
            mMessageBodyView = messageBodyView;
            mProfileImageView = profileImageView;
            mDisplayNameView = displayNameView;
            mTimeStampView = timeStampView;
            mContactId = contactId;
        }

        public View getMessageRowView() {
            return mMessageRowView;
        }

        public View getMessageBodyView() {
            return mMessageBodyView;
        }

        public View getProfileImageView() {
            return mProfileImageView;
        }

        public View getDisplayNameView() {
            return mDisplayNameView;
        }

        public View getTimeStampView() {
            return mTimeStampView;
        }

        public String getContactId() {
            return mContactId;
        }
    }

    /**
     * Pairs a ViewType with its holder; it is the only tag type getView treats as reusable, and a
     * bare MessageConvertData left on a row does not qualify.
     */
    private class ViewTag {
        private ViewType mViewType = null;
        private ConvertData mConvertData = null;

        public ViewTag(ViewType viewType, ConvertData convertData) {
            mViewType = viewType;
            mConvertData = convertData;
        }

        public ViewType getViewType() {
            return mViewType;
        }

        public ConvertData getConvertData() {
            return mConvertData;
        }
    }
}
