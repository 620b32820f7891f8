/*
 * Renders each conversation entry, a string map, as one list row for an ArrayAdapter. getView
 * reads the entry's "type", maps it to a ViewType and hands it to constructView, which calls the
 * builder for that type. A recycled row is refilled in place only when its ViewTag carries the
 * same ViewType; otherwise a fresh layout is inflated. Every chat-message builder first calls
 * constructMessageView for the shared header (photo, name, time stamp, background), then reads
 * back the bare MessageConvertData that call leaves as the view tag. It then fills its own body,
 * calls handleMessageState for the send indicator, and replaces the tag with a typed ViewTag for
 * the next reuse. The bitmap cache passed in as bmpCache is held by this adapter and its caller
 * alike, and setEmoteManager must be called before any text row is bound.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageSendingState;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageType;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.SystemMessageType;
import com.jaldelor.hookt.ui.CustomClickableSpan;
import com.jaldelor.hookt.util.BitmapCache;
import com.jaldelor.hookt.util.EmoteManager;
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
 * Each item is one conversation entry keyed by strings such as "type", "contactId", "msgTimeStamp"
 * and per-type payload keys; a null "contactId" marks the user's own message throughout.
 */
public class ConversationSimpleAdapter extends ArrayAdapter<HashMap<String,String>>
{
  /**
   * Static, so the count is shared by every adapter instance; it rises only when
   * constructImageMessageView decodes a bitmap itself, not on cache hits.
   */
  public static int sBitmapLoaded = 0;
  /**
   * Shown as the sender name on the user's own rows; setUserDisplayName only ever replaces it with
   * a non-null value.
   */
  private String mUserDisplayName   = "";
  /**
   * The user's own profile bitmap, loaded lazily by addMyPhoto and cleared by the reset methods so
   * the next bind reloads it.
   */
  private Bitmap mMyPhoto           = null;
  private Conversation mConversation;
  private Handler mHandler;
  private LayoutInflater mLayoutInflater;
  private Time mTime;
  /**
   * Supplies the Html image getter for text rows; it stays null until setEmoteManager is called.
   */
  private EmoteManager mEmoteManager = null;
  /**
   * Holds image-message bitmaps by URI; image rows read from it first and add every bitmap they
   * show back into it.
   */
  private BitmapCache mSharedPhotoCache = null;
  /**
   * Attached to a row's send indicator only when that row's layout is first inflated, so it must
   * be set before rows are built to reach every row.
   */
  private View.OnClickListener mSendingStatusViewOnClickListener = null;

  /**
   * Upper bound in pixels for width and height when decoding or projecting an image message, and
   * the placeholder size when no bitmap is available.
   */
  private static final int MAX_IMAGE_MESSAGE_SIZE = 100;

  /**
   * One value per row layout; getView reuses a recycled view only when its stored ViewType equals
   * the one needed, so each layout is only ever refilled with its own kind of data.
   */
  private enum ViewType
  {
    DATE,
    UNSUPPORTED_MESSAGE,
    SYSTEM_MESSAGE,
    TEXT_MESSAGE,
    CONTACT_MESSAGE,
    IMAGE_MESSAGE,
    LOCATION_MESSAGE,
  }

  /**
   * Stored as the row view's tag after a complete bind; pairs the row's ViewType with references
   * to its child views, so reuse skips findViewById and never re-inflates the body.
   */
  private class ViewTag
  {
    private ViewType mViewType = null;
    private ConvertData mConvertData = null;

    public ViewTag(ViewType viewType, ConvertData convertData)
    {
      mViewType = viewType;
      mConvertData = convertData;
    }

    public ViewType getViewType()
    {
      return (mViewType);
    }

    public ConvertData getConvertData()
    {
      return(mConvertData);
    }
  }

  /**
   * Base holder for the child view references of a built row; convertView is the row's root view
   * that getView returns.
   */
  private abstract class ConvertData
  {
    private View mConvertView = null;

    public View getConvertView()
    {
      return(mConvertView);
    }

    public ConvertData(View convertView)
    {
      mConvertView = convertView;
    }

  }

  /**
   * Child references kept for a date separator row.
   */
  private class DateConvertData extends ConvertData
  {
    private View mDateView = null;

    public DateConvertData(View convertedView, View dateView)
    {
      super(convertedView);
      mDateView = dateView;
    }

    public View getDateView()
    {
      return(mDateView);
    }
  }

  /**
   * Child references kept for a system message row.
   */
  private class SystemMessageConvertData extends ConvertData
  {
    private View mMessageView = null;

    public SystemMessageConvertData(View convertedView, View messageView)
    {
      super(convertedView);
      mMessageView = messageView;
    }

    public View getMessageView()
    {
      return(mMessageView);
    }
  }

  /**
   * Header views common to every chat-message row. mContactId is the owner of the last bound
   * message (null for the user), and isDifferentMessageOwner compares it with the next owner to
   * skip restyling.
   */
  private class MessageConvertData extends ConvertData
  {
    private View mMessageRowView = null;
    private View mMessageBodyView = null;
    private View mProfileImageView = null;
    private View mDisplayNameView = null;
    private View mTimeStampView = null;
    private String mContactId = null;

    public MessageConvertData(View convertedView, View messageRowView, View messageBodyView,
        View profileImageView, View displayNameView, View timeStampView, String contactId)
    {
      super(convertedView);

      mMessageRowView = messageRowView;
      mMessageBodyView = messageBodyView;
      mProfileImageView = profileImageView;
      mDisplayNameView = displayNameView;
      mTimeStampView = timeStampView;
      mContactId = contactId;
    }

    public View getMessageRowView()
    {
      return(mMessageRowView);
    }

    public View getMessageBodyView()
    {
      return(mMessageBodyView);
    }

    public View getProfileImageView()
    {
      return(mProfileImageView);
    }

    public View getDisplayNameView()
    {
      return(mDisplayNameView);
    }

    public View getTimeStampView()
    {
      return(mTimeStampView);
    }

    public String getContactId()
    {
      return(mContactId);
    }
  }

  /**
   * Adds the unsupported-message content layout and its text view to the shared header references.
   */
  private class UnsupportedMessageConvertData extends MessageConvertData
  {
    private View mUnsupportedMessageView = null;
    private View mUnsupportedMessageBodyView = null;

    public UnsupportedMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
        View profileImageView, View displayNameView, View timeStampView, String contactId,
        View textMessageView, View textMessageBodyView)
    {
      super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId);

      mUnsupportedMessageView = textMessageView;
      mUnsupportedMessageBodyView = textMessageBodyView;
    }

    public View getUnsupportedMessageView()
    {
      return(mUnsupportedMessageView);
    }

    public View getUnsupportedMessageBodyView()
    {
      return(mUnsupportedMessageBodyView);
    }
  }

  /**
   * Adds the text content layout and its text view to the shared header references.
   */
  private class TextMessageConvertData extends MessageConvertData
  {
    private View mTextMessageView = null;
    private View mTextMessageBodyView = null;

    public TextMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
        View profileImageView, View displayNameView, View timeStampView, String contactId,
        View textMessageView, View textMessageBodyView)
    {
      super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId);

      mTextMessageView = textMessageView;
      mTextMessageBodyView = textMessageBodyView;
    }

    public View getTextMessageView()
    {
      return(mTextMessageView);
    }

    public View getTextMessageBodyView()
    {
      return(mTextMessageBodyView);
    }
  }

  /**
   * Adds the shared-contact layout and its info text view to the shared header references.
   */
  private class ContactMessageConvertData extends MessageConvertData
  {
    private View mContactMessageView = null;
    private View mContactMessageInfoView = null;

    public ContactMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
        View profileImageView, View displayNameView, View timeStampView, String contactId,
        View contactMessageView, View contactMessageInfoView)
    {
      super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId);

      mContactMessageView = contactMessageView;
      mContactMessageInfoView = contactMessageInfoView;
    }

    public View getContactMessageView()
    {
      return(mContactMessageView);
    }

    public View getContactMessageInfoView()
    {
      return(mContactMessageInfoView);
    }
  }

  /**
   * Adds the picture layout and its ImageView to the shared header references.
   */
  private class ImageMessageConvertData extends MessageConvertData
  {
    private View mImageMessageView = null;
    private View mImageMessageBodyView = null;

    public ImageMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
        View profileImageView, View displayNameView, View timeStampView, String contactId,
        View imageMessageView, View imageMessageBodyView)
    {
      super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId);

      mImageMessageView = imageMessageView;
      mImageMessageBodyView = imageMessageBodyView;
    }

    public View getImageMessageView()
    {
      return(mImageMessageView);
    }

    public View getImageMessageBodyView()
    {
      return(mImageMessageBodyView);
    }
  }

  /**
   * Adds the location layout and its ImageButton to the shared header references.
   */
  private class LocationMessageConvertData extends MessageConvertData
  {
    private View mLocationMessageView = null;
    private View mLocationMessageBodyView = null;

    public LocationMessageConvertData(View convertedView, View messageRowView, View messageBodyView,
        View profileImageView, View displayNameView, View timeStampView, String contactId,
        View locationMessageView, View locationMessageBodyView)
    {
      super(convertedView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId);

      mLocationMessageView = locationMessageView;
      mLocationMessageBodyView = locationMessageBodyView;
    }

    public View getLocationMessageView()
    {
      return(mLocationMessageView);
    }

    public View getLocationMessageBodyView()
    {
      return(mLocationMessageBodyView);
    }
  }

  /**
   * The Conversation serves as the adapter's Context and supplies names, photos, participants and
   * resources for every row; data is the live list the adapter displays.
   */
  public ConversationSimpleAdapter(Conversation context, BitmapCache bmpCache, Handler handler,
      ArrayList<HashMap<String,String>> data, int resource)
  {
    super(context, resource, data);
    mSharedPhotoCache = bmpCache;
    mLayoutInflater  = airGAndroidOS.getLayoutInflater(context);
    mConversation = context;
    // mTime starts in the device's current time zone and is reset to the current instant on each
    // notifyDataSetChanged.
    mTime = new Time(Time.getCurrentTimezone());
    mHandler = handler;
  }

  /**
   * Takes effect only for rows inflated afterwards, because handleMessageState attaches the
   * listener only while views are inflating.
   */
  public void setSendingStatusViewOnClickListener(View.OnClickListener listener)
  {
    mSendingStatusViewOnClickListener = listener;
  }

  /**
   * Delegates to resetPhotoHash, so the user's photo is dropped, the cache is cleared and every
   * visible row rebinds.
   */
  public void resetAdapter()
  {
    resetPhotoHash();
  }
  /**
   * Clears only the cached own photo without redrawing; the new photo appears when rows are next
   * bound, because addMyPhoto then reloads it.
   */
  public void resetUserProfilePhoto()
  {
    mMyPhoto = null;
  }

  /**
   * forceRecycleAll is called on the shared cache before notifyDataSetChanged, so the rebinding
   * rows find no cached bitmaps and load their images again.
   */
  public void resetPhotoHash()
  {
    mMyPhoto = null;
    mSharedPhotoCache.forceRecycleAll();
    notifyDataSetChanged();
  }

  public void setEmoteManager(EmoteManager emoteManager)
  {
    mEmoteManager = emoteManager;
  }

  /**
   * Three cases: with no cached bitmap and no profile URI the default image is shown; with no
   * cached bitmap but a URI the bitmap is loaded from its string form and kept in mMyPhoto;
   * otherwise the cached bitmap is reused. A failed load leaves mMyPhoto null, so the next bind
   * tries again.
   */
  private void addMyPhoto(ImageView myPhoto)
  {
    URI myProfilePhotoUri = Conversation.getprofileUri();
    if ((mMyPhoto == null)&& (myProfilePhotoUri==null))
    {
      myPhoto.setImageResource(R.drawable.default_profile_image_small);
    }
    else if ((mMyPhoto == null)&& (myProfilePhotoUri!=null))
    {
      String filePath = myProfilePhotoUri.toString();

      mMyPhoto = mConversation.getProfileBitmap(filePath);

      if (mMyPhoto == null)
      {
        myPhoto.setImageResource(R.drawable.default_profile_image_small);
      }
      else
      {
        myPhoto.setImageBitmap(mMyPhoto);
      }
    }
    else
    {
      myPhoto.setImageBitmap(mMyPhoto);
    }
  }

  /**
   * Looks up the participant's bitmap on every bind and falls back to the default image when none
   * exists; with a null argument it returns without touching the view, leaving whatever image a
   * recycled row already showed.
   */
  private void addTheirPhoto(String contactId, ImageView contactPhoto)
  {
    if ((contactId == null) || (contactPhoto == null)){
      return;
    }

    Bitmap otherPhoto = mConversation.getParticipantPhoto(contactId);

    if (otherPhoto == null){
      contactPhoto.setImageResource(R.drawable.default_profile_image_small);
    }else {
      contactPhoto.setImageBitmap(otherPhoto);
    }
  }

  /**
   * A null name is ignored and the previous one is kept; an empty string is accepted and shown as
   * is.
   */
  protected void setUserDisplayName(String displayName)
  {
    if (displayName != null)
    {
      mUserDisplayName = displayName;
    }
  }

  /**
   * Treats owners as equal when both ids are null (both the user's own) or both are non-null and
   * equal. For example, null against "a" gives true, and "a" against "a" gives false.
   */
  private boolean isDifferentMessageOwner(String ownerId1, String ownderId2)
  {
    // both null or both equal means the same owner
    if (((ownerId1 == null) && (ownderId2 == null)) ||
        ((ownerId1 != null) && (ownderId2 != null) && ownerId1.equals(ownderId2)))
    {
      return(false);
    }

    return(true);
  }

  /**
   * Fills the header shared by all chat-message rows and returns the root view with a bare
   * MessageConvertData as its tag, which the calling builder reads back at once. It returns null
   * when the entry has no "msgTimeStamp" or when any header view is missing. Name text, time stamp
   * and photo are rewritten on every bind, but name colour and row background only when the owner
   * differs from the row's previous owner.
   */
  protected View constructMessageView(MessageConvertData messageConvertData, String contactId, HashMap<String,String> viewData)
  {
    if (viewData == null)
    {
      return(null);
    }

    String timeStamp = viewData.get("msgTimeStamp");
    if (timeStamp == null)
    {
      return(null);
    }

    ImageView profileImageView = null;
    TextView displayNameView = null;
    TextView timeStampView = null;
    RelativeLayout messageBodyView = null;
    boolean displayNameViewUpdate = true;
    RelativeLayout messageRowView = null;
    View convertView = null;

    // With nothing to recycle the im_message layout is inflated; its content container is later
    // filled by exactly one type-specific child layout.
    if (messageConvertData == null)
    {
      convertView = mLayoutInflater.inflate(R.layout.im_message, null);
      messageRowView = (RelativeLayout) convertView.findViewById(R.id.im_message_row);
      messageBodyView = ((RelativeLayout) convertView.findViewById(R.id.im_message_content_container));

      if ((messageRowView == null) || (messageBodyView == null))
      {
        return(null);
      }

      profileImageView = (ImageView) messageRowView.findViewById(R.id.im_message_row_profile_pic);
      displayNameView = (TextView) messageRowView.findViewById(R.id.im_message_sender_name_text_view);
      timeStampView =  (TextView) messageRowView.findViewById(R.id.im_message_send_time_text_view);
    }
    else
    {
      convertView = messageConvertData.getConvertView();
      messageRowView = (RelativeLayout) messageConvertData.getMessageRowView();
      messageBodyView = (RelativeLayout) messageConvertData.getMessageBodyView();

      if ((convertView == null) || (messageRowView == null) || (messageBodyView == null))
      {
        return(null);
      }

      profileImageView = (ImageView) messageConvertData.getProfileImageView();
      displayNameView = (TextView) messageConvertData.getDisplayNameView();
      timeStampView =  (TextView) messageConvertData.getTimeStampView();

      // A recycled row already carries the colours and background of its previous owner, so they
      // are reapplied only when the owner changes; a fresh inflation keeps displayNameViewUpdate
      // true.
      displayNameViewUpdate = isDifferentMessageOwner(messageConvertData.getContactId(), contactId);
    }

    if ((profileImageView == null) || (displayNameView == null) || (timeStampView == null))
    {
      return(null);
    }

    timeStampView.setText(timeStamp);

    // A null contactId means the user's own message: own colours, mUserDisplayName, the own photo
    // and the dark cell background.
    if (contactId == null)
    {
      timeStampView.setTextColor(mConversation.getResources().getColor(R.color.ChatMyTimeStampColor));
      displayNameView.setText(mUserDisplayName);
      addMyPhoto(profileImageView);
      if (displayNameViewUpdate)
      {
        displayNameView.setTextColor(mConversation.getResources().getColor(R.color.ChatMyNameColor));
        messageRowView.setBackgroundResource(R.drawable.chat_cell_dark);
      }
    }
    else
    {
      String displayName = null;
      timeStampView.setTextColor(mConversation.getResources().getColor(R.color.ChatOtherTimeStampColor));

      displayName = mConversation.getDisplayName(contactId);

      // A missing or empty name falls back to the platform's unknown-name string.
      if ((displayName == null) || (displayName.length() == 0))
      {
        displayName = airGString.getStringResource(mConversation.getResources(), android.R.string.unknownName);
      }

      displayNameView.setText(displayName);
      addTheirPhoto(contactId, profileImageView);

      if (displayNameViewUpdate)
      {
        Participant theParticipant = mConversation.getParticipant(contactId);
        // Blocked participants get the blocked-contact name colour instead of the usual one; this
        // is checked only when the owner changes, so it follows the same rule as the background.
        if (theParticipant.isBlocked())
        {
          displayNameView.setTextColor(mConversation.getResources().getColor(R.color.ContactListBlockedTextColor));
        }
        else
        {
          displayNameView.setTextColor(mConversation.getResources().getColor(R.color.ChatOtherNameColor));
        }
        messageRowView.setBackgroundResource(R.drawable.chat_cell_light);
      }
    }

    // The tag stays a bare MessageConvertData until the calling builder replaces it; if the caller
    // stops early, the tag is left like this.
    convertView.setTag(new MessageConvertData(convertView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId));

    return(convertView);
  }

  /**
   * Builds a date separator row. "postDate" must parse as a long, which AppHelper.formatPostDate
   * turns into display text. A missing, unparseable or unformattable value yields null, and
   * getView then falls back to the recycled view or a placeholder.
   */
  private View constructDateView(DateConvertData dateConvertData, HashMap<String,String> viewData)
  {
    if (viewData == null)
    {
      return(null);
    }

    String postDate = viewData.get("postDate");
    if (postDate == null)
    {
      return(null);
    }

    try
    {
      postDate = AppHelper.formatPostDate(mConversation, Long.parseLong(postDate), null, null, false);
    }
    catch(Exception ex)
    {
      airGLogger.e(ex.toString(), null);
      return(null);
    }

    if (postDate == null)
    {
      return(null);
    }

    View convertView = null;
    TextView dateView = null;

    if (dateConvertData == null)
    {
      convertView = mLayoutInflater.inflate(R.layout.date, null);
      dateView = (TextView) convertView.findViewById(R.id.date_stamp);
    }
    else
    {
      convertView = dateConvertData.getConvertView();
      dateView = (TextView) dateConvertData.getDateView();
    }

    // Without a date text view the view is returned untagged, so getView will not reuse it as a
    // date row.
    if (dateView == null)
    {
      return(convertView);
    }

    dateView.setText(postDate);
    convertView.setTag(new ViewTag(ViewType.DATE, new DateConvertData(convertView, dateView)));

    return(convertView);
  }

  /**
   * Shows the raw "systemMsgMsg" text; returns false when the view, the map or that text is
   * missing, so the caller leaves the tag untouched.
   */
  private boolean constructGenericSystemMessageView(TextView messageView, HashMap<String,String> viewData)
  {
    if ((messageView == null)
        || (viewData == null))
    {
      return(false);
    }

    String systemMessage = viewData.get("systemMsgMsg");

    if (systemMessage == null)
    {
      return(false);
    }

    messageView.setText(systemMessage);
    return(true);
  }

  /**
   * Builds "x has joined" or "x has left" from string resources using "systemMsgDisplayName", or
   * the unknown-name string when that is empty. Only the presence of the "systemMsgIsContact" and
   * "systemMsgHasJoined" keys matters, not their values: a map holding "systemMsgHasJoined" with
   * any value, even "false", is read as a join.
   */
  private boolean constructPresenceSystemMessageView(TextView messageView, HashMap<String,String> viewData)
  {
    if ((messageView == null)
        || (viewData == null))
    {
      return(false);
    }

    Resources resources = mConversation.getResources();

    String displayName = viewData.get("systemMsgDisplayName");
    if ((displayName == null) || (displayName.length() == 0))
    {
      displayName = airGString.getStringResource(resources, android.R.string.unknownName);
    }

    String isContactValue = viewData.get("systemMsgIsContact");
    boolean isContact = false;
    if (isContactValue != null)
    {
      isContact = true;
    }

    String hasJoinedPresence = viewData.get("systemMsgHasJoined");
    boolean hasJoined = false;
    if (hasJoinedPresence != null)
    {
      hasJoined = true;
    }

    Spannable presenceString = null;

    // A join by someone who is not yet a contact gets " - " and a clickable add-as-friend span
    // appended; contacts and leave messages get plain text.
    if (hasJoined)
    {
      String joinedString = airGString.getStringResource(resources, R.string.x_has_joined, new String[]{displayName});

      if (isContact == true)
      {
        presenceString = new SpannableString (joinedString);
      }
      else
      {
        OnClickListener customClickableSpanOnClickListener = null;
        final String contactId = viewData.get("contactId");
        final String contactDisplayName = displayName;

        // Captures the entry's "contactId" and the resolved display name, and on click forwards
        // them in a Bundle to mHandler as message 907.
        customClickableSpanOnClickListener = new OnClickListener() {

          public void onClick(View view)
          {
            Bundle data = new Bundle();

            data.putString("contactId", contactId);
            data.putString("displayName", contactDisplayName);
            AppHelper.forwardMessage(mHandler, 907, data);
          }
        };

        int customClickableSpanColor = resources.getColor(R.color.ChatLinkColor);
        CustomClickableSpan customClickableSpan = new CustomClickableSpan(messageView, customClickableSpanOnClickListener, customClickableSpanColor);

        String addAsFriendString = airGString.getStringResource(resources, R.string.add_as_friend);

        SpannableString addAsFriendSpan = new SpannableString(addAsFriendString);
        // The span covers the whole add-as-friend string, from 0 to its length, and is then
        // appended after the joined text, so only those words are clickable.
        addAsFriendSpan.setSpan(customClickableSpan, 0, addAsFriendString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(joinedString + " - ");
        ssb.append(addAsFriendSpan);

        presenceString = ssb;
      }
    }
    else
    {
      String leftString = airGString.getStringResource(resources, R.string.x_has_left, new String[]{displayName});
      presenceString = new SpannableString(leftString);
    }

    messageView.setText(presenceString);
    return(true);
  }

  /**
   * Builds a system row and dispatches on "systemMsgType" to the generic or presence builder. A
   * missing text view, an unknown type or a failed builder still returns the view but leaves its
   * tag as it was, so a fresh view stays untagged and a recycled one keeps its old text.
   */
  private View constructSystemMessageView(SystemMessageConvertData systemMessageConvertData, HashMap<String,String> viewData)
  {
    if (viewData == null)
    {
      return(null);
    }

    View convertView = null;
    TextView messageView = null;

    if (systemMessageConvertData == null)
    {
      convertView = mLayoutInflater.inflate(R.layout.system_message, null);
      messageView = (TextView) convertView.findViewById(R.id.systemMessage);
    }
    else
    {
      convertView = systemMessageConvertData.getConvertView();
      messageView = (TextView) systemMessageConvertData.getMessageView();
    }

    if (messageView == null)
    {
      return(convertView);
    }

    String rawType = viewData.get("systemMsgType");

    SystemMessageType systemMessageType = null;
    try
    {
      // valueOf throws for a null or unknown name; the exception is logged and systemMessageType
      // stays null, which returns the view unfilled.
      systemMessageType = SystemMessageType.valueOf(rawType);
    }
    catch(Exception ex)
    {
      airGLogger.e(ex.toString(), null);
    }

    if (systemMessageType == null)
    {
      return(convertView);
    }

    boolean messageConstructed = true;

    switch(systemMessageType)
    {
    case GENERIC:
      messageConstructed = constructGenericSystemMessageView(messageView, viewData);
      break;

    case PRESENCE:
      messageConstructed = constructPresenceSystemMessageView(messageView, viewData);
      break;

    default:
      airGLogger.w("Unhandled SystemMessageType: " + systemMessageType.toString(), null);
      messageConstructed = false;
    }

    if (messageConstructed)
    {
      convertView.setTag(new ViewTag(ViewType.SYSTEM_MESSAGE, new SystemMessageConvertData(convertView, messageView)));
    }

    return(convertView);
  }


  /**
   * Builds a row for a message kind the client cannot render, showing the "unsupportedMsg" text in
   * the shared message frame. It returns null when that text is missing or any header or body view
   * is missing; getView then falls back to the recycled view or a placeholder.
   */
  private View constructUnsupportedMessageView(UnsupportedMessageConvertData unsupportedMessageConvertData, HashMap<String,String> viewData)
  {
    if (viewData == null)
    {
      return(null);
    }

    String unSupportedMsg = viewData.get("unsupportedMsg");
    if (unSupportedMsg == null)
    {
      return(null);
    }

    String contactId = viewData.get("contactId");

    RelativeLayout convertView = (RelativeLayout)constructMessageView(unsupportedMessageConvertData, contactId, viewData);
    if (convertView == null)
    {
      return(null);
    }

    // This is the MessageConvertData that constructMessageView has just set, so the cast matches
    // what that call stored.
    MessageConvertData messageConvertData = (MessageConvertData) convertView.getTag();
    if (messageConvertData == null)
    {
      return(null);
    }


    RelativeLayout messageBodyView = (RelativeLayout) messageConvertData.getMessageBodyView();
    if (messageBodyView == null)
    {
      return(null);
    }


    RelativeLayout unsupportedMessageView = null;
    if (unsupportedMessageConvertData == null)
    {
      unsupportedMessageView = (RelativeLayout)mLayoutInflater.inflate(R.layout.im_unsupported, null);
    }
    else
    {
      unsupportedMessageView = (RelativeLayout) unsupportedMessageConvertData.getUnsupportedMessageView();
    }

    if (unsupportedMessageView == null)
    {
      return(null);
    }

    boolean differentMessageOwner = true;

    TextView unsupportedMessageBodyView = null;
    // A fresh im_unsupported layout is added to the body container once; a recycled row already
    // holds it, so adding again is skipped and only the owner comparison is needed.
    if (unsupportedMessageConvertData == null)
    {
      unsupportedMessageBodyView = (TextView) unsupportedMessageView.findViewById(R.id.im_unsupported_message);
      messageBodyView.addView(unsupportedMessageView);
    }
    else
    {
      unsupportedMessageBodyView = (TextView)unsupportedMessageConvertData.getUnsupportedMessageBodyView();
      differentMessageOwner = isDifferentMessageOwner(unsupportedMessageConvertData.getContactId(), contactId);
    }

    if (unsupportedMessageBodyView == null)
    {
      return(null);
    }

    // Text colour follows the owner and is reapplied only when the owner changes or the layout is
    // new.
    if (differentMessageOwner)
    {
      if (contactId == null)
      {
        unsupportedMessageBodyView.setTextColor(mConversation.getResources().getColor(R.color.ChatMyMessageColor));
      }
      else
      {

        unsupportedMessageBodyView.setTextColor(mConversation.getResources().getColor(R.color.ChatOtherMessageColor));
      }
    }

    unsupportedMessageBodyView.setText(unSupportedMsg);

    // The last argument is true only for fresh inflation, which is when the send-indicator
    // listener gets attached.
    handleMessageState(viewData, convertView, contactId, (unsupportedMessageConvertData == null));

    View messageRowView = messageConvertData.getMessageRowView();
    View profileImageView = messageConvertData.getProfileImageView();
    View displayNameView = messageConvertData.getDisplayNameView();
    View timeStampView = messageConvertData.getTimeStampView();

    // Only a complete set of header views earns a typed ViewTag; otherwise the tag is cleared so
    // getView never refills this row in place.
    if ((messageRowView != null) && (profileImageView != null) && (displayNameView != null) && (timeStampView != null))
    {
      convertView.setTag(new ViewTag(ViewType.UNSUPPORTED_MESSAGE, new UnsupportedMessageConvertData(convertView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId, unsupportedMessageView, unsupportedMessageBodyView)));
    }
    else
    {
      convertView.setTag(null);
    }

    return(convertView);
  }

  /**
   * Builds a text row from "msg", which is read as HTML with emote images from mEmoteManager and
   * then linkified for all link kinds. A missing "msg" or any missing view returns null.
   */
  private View constructTextMessageView(TextMessageConvertData textMessageConvertData, HashMap<String,String> viewData)
  {
    if (viewData == null)
    {
      return(null);
    }

    String msgMsg = viewData.get("msg");
    if (msgMsg == null)
    {
      return(null);
    }

    String contactId = viewData.get("contactId");

    RelativeLayout convertView = (RelativeLayout)constructMessageView(textMessageConvertData, contactId, viewData);
    if (convertView == null)
    {
      return(null);
    }

    MessageConvertData messageConvertData = (MessageConvertData) convertView.getTag();
    if (messageConvertData == null)
    {
      return(null);
    }


    RelativeLayout messageBodyView = (RelativeLayout) messageConvertData.getMessageBodyView();
    if (messageBodyView == null)
    {
      return(null);
    }


    RelativeLayout textMessageView = null;
    if (textMessageConvertData == null)
    {
      textMessageView = (RelativeLayout)mLayoutInflater.inflate(R.layout.im_text, null);
    }
    else
    {
      textMessageView = (RelativeLayout) textMessageConvertData.getTextMessageView();
    }

    if (textMessageView == null)
    {
      return(null);
    }

    boolean differentMessageOwner = true;

    TextView textMessageBodyView = null;
    // A fresh im_text layout is added to the body container once; a recycled row of the same type
    // already holds it.
    if (textMessageConvertData == null)
    {
      textMessageBodyView = (TextView) textMessageView.findViewById(R.id.im_text_message);
      messageBodyView.addView(textMessageView);
    }
    else
    {
      textMessageBodyView = (TextView)textMessageConvertData.getTextMessageBodyView();
      differentMessageOwner = isDifferentMessageOwner(textMessageConvertData.getContactId(), contactId);
    }

    if (textMessageBodyView == null)
    {
      return(null);
    }

    // Own messages and others' messages use different text colours; a recycled row bound again for
    // the same owner keeps the colour it has.
    if (differentMessageOwner)
    {
      if (contactId == null)
      {
        textMessageBodyView.setTextColor(mConversation.getResources().getColor(R.color.ChatMyMessageColor));
      }
      else
      {
        textMessageBodyView.setTextColor(mConversation.getResources().getColor(R.color.ChatOtherMessageColor));
      }
    }

    // mEmoteManager must already be set here, since its image getter is passed to Html.fromHtml on
    // every text bind.
    textMessageBodyView.setText(Html.fromHtml(msgMsg, mEmoteManager.getImageGetter(), null));

    airGString.addLinks(textMessageBodyView, Linkify.ALL);

    handleMessageState(viewData, convertView, contactId, (textMessageConvertData == null));

    View messageRowView = messageConvertData.getMessageRowView();
    View profileImageView = messageConvertData.getProfileImageView();
    View displayNameView = messageConvertData.getDisplayNameView();
    View timeStampView = messageConvertData.getTimeStampView();

    if ((messageRowView != null) && (profileImageView != null) && (displayNameView != null) && (timeStampView != null))
    {
      convertView.setTag(new ViewTag(ViewType.TEXT_MESSAGE, new TextMessageConvertData(convertView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId, textMessageView, textMessageBodyView)));
    }
    else
    {
      convertView.setTag(null);
    }

    return(convertView);
  }

  /**
   * Builds a shared-contact row from "sharedDisplayName" and "sharedContactId", both required. If
   * the entry holds "localPhotoUri" the name is shown plainly; otherwise an add-as-friend link is
   * appended that forwards the shared contact to mHandler as message 907.
   */
  private View constructContactMessageView(ContactMessageConvertData contactMessageConvertData, HashMap<String,String> viewData)
  {
    if (viewData == null)
    {
      return(null);
    }

    final String sharedDisplayName = viewData.get("sharedDisplayName");
    final String sharedContactId = viewData.get("sharedContactId");

    if ((sharedDisplayName == null) || (sharedContactId == null))
    {
      return(null);
    }

    String contactId = viewData.get("contactId");

    RelativeLayout convertView = (RelativeLayout)constructMessageView(contactMessageConvertData, contactId, viewData);
    if (convertView == null)
    {
      return(null);
    }

    MessageConvertData messageConvertData = (MessageConvertData) convertView.getTag();
    if (messageConvertData == null)
    {
      return(null);
    }

    RelativeLayout messageBodyView = (RelativeLayout) messageConvertData.getMessageBodyView();
    if (messageBodyView == null)
    {
      return(null);
    }

    RelativeLayout contactMessageView = null;
    if (contactMessageConvertData == null)
    {
      contactMessageView = (RelativeLayout) mLayoutInflater.inflate(R.layout.im_contact, null);
    }
    else
    {
      contactMessageView = (RelativeLayout) contactMessageConvertData.getContactMessageView();
    }

    if (contactMessageView == null)
    {
      return(null);
    }

    TextView contactMessageInfoView = null;
    // A fresh im_contact layout is added to the body container once; reuse takes the info view
    // from the stored references.
    if (contactMessageConvertData == null)
    {
      contactMessageInfoView = (TextView) contactMessageView.findViewById(R.id.im_contact_info);
      messageBodyView.addView(contactMessageView);
    }
    else
    {
      contactMessageInfoView = (TextView)contactMessageConvertData.getContactMessageInfoView();
    }

    if (contactMessageInfoView == null)
    {
      return(null);
    }

    final Resources resources = mConversation.getResources();

    if (viewData.containsKey("localPhotoUri")){    //if the contact displayed is local, dont make it a link
      contactMessageInfoView.setText(sharedDisplayName);
    }else {
      // The listener captures the shared contact's id and name, not the sender's contactId, so the
      // click acts on the contact carried in the message.
      OnClickListener customClickableSpanOnClickListener = new OnClickListener() {

        public void onClick(View view)
        {
          Bundle data = new Bundle();

          data.putString("contactId", sharedContactId);
          data.putString("displayName", sharedDisplayName);
          AppHelper.forwardMessage(mHandler, 907, data);
        }
      };

      int customClickableSpanColor = resources.getColor(R.color.ChatLinkColor);
      CustomClickableSpan customClickableSpan = new CustomClickableSpan(contactMessageInfoView, customClickableSpanOnClickListener, customClickableSpanColor);

      String addAsFriendString = airGString.getStringResource(resources, R.string.add_as_friend);

      SpannableString addAsFriendSpan = new SpannableString(addAsFriendString);
      // Setting the span over the full add-as-friend string makes only that part of the line
      // clickable, after the name and " - ".
      addAsFriendSpan.setSpan(customClickableSpan, 0, addAsFriendString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      SpannableStringBuilder ssb = new SpannableStringBuilder();
      ssb.append(sharedDisplayName);
      ssb.append(" - ");
      ssb.append(addAsFriendSpan);

      contactMessageInfoView.setText(ssb);
    }



    handleMessageState(viewData, convertView, contactId, (contactMessageConvertData == null));

    View messageRowView = messageConvertData.getMessageRowView();
    View profileImageView = messageConvertData.getProfileImageView();
    View displayNameView = messageConvertData.getDisplayNameView();
    View timeStampView = messageConvertData.getTimeStampView();

    if ((messageRowView != null) && (profileImageView != null) && (displayNameView != null) && (timeStampView != null))
    {
      convertView.setTag(new ViewTag(ViewType.CONTACT_MESSAGE, new ContactMessageConvertData(convertView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId, contactMessageView, contactMessageInfoView)));
    }
    else
    {
      convertView.setTag(null);
    }

    return(convertView);
  }

  /**
   * Builds a picture row from "uri". The bitmap comes from the shared cache or is decoded within
   * 100 by 100 pixels; while getScrollState() is true only the projected size is computed, so the
   * row is sized correctly but keeps its spinner. An empty URI leaves a blank 100 by 100 image and
   * no click handler.
   */
  private View constructImageMessageView(ImageMessageConvertData imageMessageConvertData, HashMap<String,String> viewData)
  {
    if (viewData == null)
    {
      return(null);
    }

    final String uri = viewData.get("uri");
    boolean imageAvailable = true;
    if ((uri == null) || (uri.length() == 0))
    {
      imageAvailable = false;
    }

    String contactId = viewData.get("contactId");

    RelativeLayout convertView = (RelativeLayout)constructMessageView(imageMessageConvertData, contactId, viewData);
    if (convertView == null)
    {
      return(null);
    }

    MessageConvertData messageConvertData = (MessageConvertData) convertView.getTag();
    if (messageConvertData == null)
    {
      return(null);
    }

    RelativeLayout messageBodyView = (RelativeLayout) messageConvertData.getMessageBodyView();
    if (messageBodyView == null)
    {
      return(null);
    }

    RelativeLayout imageMessageView = null;
    if (imageMessageConvertData == null)
    {
      imageMessageView = (RelativeLayout) mLayoutInflater.inflate(R.layout.im_picture, null);
    }
    else
    {
      imageMessageView = (RelativeLayout) imageMessageConvertData.getImageMessageView();
    }

    if (imageMessageView == null)
    {
      return(null);
    }

    ImageView imageMessageBodyView = null;

    // The spinner is made visible on every bind and hidden only once a bitmap is set, so a reused
    // row does not keep the previous image's finished state.
    ProgressBar imageWaiting = (ProgressBar) imageMessageView.findViewById(R.id.im_picture_waiting);
    if (imageWaiting != null)
    {
      imageWaiting.setVisibility(View.VISIBLE);
    }

    // A fresh im_picture layout is added to the body container once; reuse takes the ImageView
    // from the stored references.
    if (imageMessageConvertData == null)
    {
      imageMessageBodyView = (ImageView) imageMessageView.findViewById(R.id.im_picture_message);
      messageBodyView.addView(imageMessageView);
    }
    else
    {
      imageMessageBodyView = (ImageView)imageMessageConvertData.getImageMessageBodyView();
    }

    if (imageMessageBodyView == null)
    {
      return(null);
    }

    handleMessageState(viewData, convertView, contactId, (imageMessageConvertData == null));

    int width = MAX_IMAGE_MESSAGE_SIZE;
    int height = MAX_IMAGE_MESSAGE_SIZE;
    Bitmap imageMessageBitmap = null;
    if (imageAvailable)
    {
      // A cache hit skips decoding entirely and does not increase sBitmapLoaded.
      imageMessageBitmap = mSharedPhotoCache.getBitmap(uri);

      if (imageMessageBitmap == null)
      {
        URI imageUri = null;
        try
        {
          imageUri = URI.create(uri);
        }
        catch (Exception ex)
        {
          // An unparseable URI drops the whole row; getView then returns the recycled view,
          // untagged so it is never refilled.
          convertView.setTag(null);
          return(null);
        }

        // With getScrollState() true no bitmap is decoded; if the projection fails, width and
        // height stay 100. For example, a photo projected to 100 by 75 sizes the empty view 100 by
        // 75.
        if (Conversation.getScrollState())
        {
          if (imageUri != null)
          {
            int[] newDimension = airGImage.getProjectedPhotoSize(mConversation, imageUri, MAX_IMAGE_MESSAGE_SIZE, MAX_IMAGE_MESSAGE_SIZE, false);
            if (newDimension != null)
            {
              width = newDimension[0];
              height = newDimension[1];
            }
          }
        }
        else
        {
          if (imageUri != null)
          {
            imageMessageBitmap = airGImage.getPhoto(mConversation, imageUri, MAX_IMAGE_MESSAGE_SIZE, MAX_IMAGE_MESSAGE_SIZE, false);
            if(imageMessageBitmap != null)
              sBitmapLoaded++;
          }
        }
      }

      // A real bitmap sets the view size, overriding any projected or default dimensions.
      if (imageMessageBitmap != null)
      {
        width = imageMessageBitmap.getWidth();
        height = imageMessageBitmap.getHeight();
      }
    }

    if (imageMessageBitmap != null)
    {
      imageMessageBodyView.setImageBitmap(imageMessageBitmap);
      WeakReference<Bitmap> bmpWeakRef = new WeakReference<Bitmap>(imageMessageBitmap);
      // The row keeps a weak reference to the bitmap plus its URI under two tag keys, and the
      // bitmap, URI and row are passed to the shared cache with every bind, cache hits included.
      convertView.setTag(R.integer.tag_key_recyclable_bitmap, bmpWeakRef);
      convertView.setTag(R.integer.tag_key_recyclable_bitmap_uri, uri);
      mSharedPhotoCache.addBitmap(uri, imageMessageBitmap, convertView);
      if (imageWaiting != null)
      {
        imageWaiting.setVisibility(View.GONE);
      }
    }else {
      // Clearing the image keeps a reused row from showing the previous message's picture while
      // this one is not loaded.
      imageMessageBodyView.setImageBitmap(null);
    }

    airGView.setViewDimensions(imageMessageBodyView, width, height);

    // The old listener is removed first, so a reused row never opens the previous message's image
    // when this one has no URI.
    imageMessageBodyView.setOnClickListener(null);
    if (imageAvailable && airGString.isDefined(uri))
    {
      final String previewContactId = contactId;
      final String previewImageUri = uri;

      imageMessageBodyView.setOnClickListener(new OnClickListener() {
        public void onClick(View v)
        {
          // The preview opens only when the adapter's context is an Activity, passing the sender's
          // contactId and the image URI under the request_photo_preview code.
          Context context = getContext();
          if (context instanceof Activity)
          {
            Activity activity = (Activity)context;

            Bundle b = new Bundle();
            b.putString("contactId", previewContactId);
            b.putString("uri", previewImageUri);
            BaseActivityHelper.startActivityForResult(activity, ImagePreview.class, b, R.integer.request_photo_preview);
          }
        } // onClick
      });
    }

    View messageRowView = messageConvertData.getMessageRowView();
    View profileImageView = messageConvertData.getProfileImageView();
    View displayNameView = messageConvertData.getDisplayNameView();
    View timeStampView = messageConvertData.getTimeStampView();

    if ((messageRowView != null) && (profileImageView != null) && (displayNameView != null) && (timeStampView != null))
    {
      convertView.setTag(new ViewTag(ViewType.IMAGE_MESSAGE, new ImageMessageConvertData(convertView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId, imageMessageView, imageMessageBodyView)));
    }
    else
    {
      convertView.setTag(null);
    }

    return(convertView);
  }

  /**
   * Builds a location row from "longitude" and "latitude" strings, both required, whose button
   * opens a map activity. The strings are only parsed to doubles when the button is clicked, so a
   * non-numeric value is not noticed while binding.
   */
  private View constructLocationMessageView(LocationMessageConvertData locationMessageConvertData, HashMap<String,String> viewData)
  {
    if (viewData == null)
    {
      return(null);
    }

    final String longitude = viewData.get("longitude");
    final String latitude = viewData.get("latitude");

    if ((longitude == null) || (latitude == null))
    {
      return(null);
    }

    String contactId = viewData.get("contactId");

    RelativeLayout convertView = (RelativeLayout)constructMessageView(locationMessageConvertData, contactId, viewData);
    if (convertView == null)
    {
      return(null);
    }

    MessageConvertData messageConvertData = (MessageConvertData) convertView.getTag();
    if (messageConvertData == null)
    {
      return(null);
    }

    RelativeLayout messageBodyView = (RelativeLayout) messageConvertData.getMessageBodyView();
    if (messageBodyView == null)
    {
      return(null);
    }

    RelativeLayout locationMessageView = null;
    if (locationMessageConvertData == null)
    {
      locationMessageView = (RelativeLayout) mLayoutInflater.inflate(R.layout.im_location, null);
    }
    else
    {
      locationMessageView = (RelativeLayout) locationMessageConvertData.getLocationMessageView();
    }

    if (locationMessageView == null)
    {
      return(null);
    }


    ImageButton locationMessageBodyView = null;

    // A fresh im_location layout is added to the body container once; reuse takes the button from
    // the stored references.
    if (locationMessageConvertData == null)
    {
      locationMessageBodyView = (ImageButton) locationMessageView.findViewById(R.id.location);
      messageBodyView.addView(locationMessageView);
    }
    else
    {
      locationMessageBodyView = (ImageButton) locationMessageConvertData.getLocationMessageBodyView();
    }

    handleMessageState(viewData, convertView, contactId, (locationMessageConvertData == null));

    // A new listener is attached on every bind, so a reused row always opens the coordinates of
    // the message it now shows.
    locationMessageBodyView.setOnClickListener(new OnClickListener() {
      public void onClick(View v)
      {
        Bundle extras = new Bundle();
        extras.putDouble("longitude", Double.parseDouble(longitude));
        extras.putDouble("latitude", Double.parseDouble(latitude));

        BaseActivityHelper.startActivityForResult(mConversation,
          LocationShareMapActivity.class, extras, R.integer.request_share_map);
      }
    });

    View messageRowView = messageConvertData.getMessageRowView();
    View profileImageView = messageConvertData.getProfileImageView();
    View displayNameView = messageConvertData.getDisplayNameView();
    View timeStampView = messageConvertData.getTimeStampView();

    if ((messageRowView != null) && (profileImageView != null) && (displayNameView != null) && (timeStampView != null))
    {
      convertView.setTag(new ViewTag(ViewType.LOCATION_MESSAGE, new LocationMessageConvertData(convertView, messageRowView, messageBodyView, profileImageView, displayNameView, timeStampView, contactId, locationMessageView, locationMessageBodyView)));
    }
    else
    {
      convertView.setTag(null);
    }

    return(convertView);
  }

  /**
   * Dispatches to the builder for the target type. The cast of convertData matches because getView
   * passes it only when the recycled row's ViewType equals the target, and each builder tags its
   * ViewType with the matching ConvertData subclass; null means inflate fresh.
   */
  private View constructView(ViewType targetViewType, ConvertData convertData, HashMap<String,String> viewData)
  {
    View newView = null;

    switch(targetViewType)
    {
    case DATE:
      newView = constructDateView((DateConvertData)convertData, viewData);
      break;

    case UNSUPPORTED_MESSAGE:
      newView = constructUnsupportedMessageView((UnsupportedMessageConvertData)convertData, viewData);
      break;

    case SYSTEM_MESSAGE:
      newView = constructSystemMessageView((SystemMessageConvertData)convertData, viewData);
      break;

    case TEXT_MESSAGE:
      newView = constructTextMessageView((TextMessageConvertData)convertData, viewData);
      break;

    case CONTACT_MESSAGE:
      newView = constructContactMessageView((ContactMessageConvertData)convertData, viewData);
      break;

    case IMAGE_MESSAGE:
      newView = constructImageMessageView((ImageMessageConvertData)convertData, viewData);
      break;

    case LOCATION_MESSAGE:
      newView = constructLocationMessageView((LocationMessageConvertData)convertData, viewData);
      break;

    default:
      break;
    }

    return(newView);
  }

  /**
   * Picks the row type from the entry's "type", reuses the recycled view when its ViewTag has the
   * same type, and falls back to the recycled view or an empty placeholder when anything fails.
   * The overhang image is shown only on the last row: with 10 items, position 9 shows it and
   * positions 0 to 8 hide it.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewType targetViewType = null;
    ConvertData convertData = null;

    HashMap<String,String> viewData = getItem(position);
    if (viewData == null)
    {
      airGLogger.e("ConversationSimpleAdapter got null data");

      // return an empty view
      return(new View(mConversation));
    }

    String rawType = viewData.get("type");

    MessageType messageType = null;
    try
    {
      // A missing or unknown "type" makes valueOf throw. The recycled view, or else an empty
      // placeholder, is then returned.
      messageType = MessageType.valueOf(rawType);
    }
    catch(Exception ex)
    {
      airGLogger.e(ex.toString(), null);
      return(convertView != null ? convertView : new View(mConversation));
    }

    // Maps each data MessageType to its row ViewType; any type without a row builder is logged and
    // not built.
    switch(messageType)
    {
    case DATE:
      targetViewType = ViewType.DATE;
      break;

    case SYSTEM:
      targetViewType = ViewType.SYSTEM_MESSAGE;
      break;

    case UNSUPPORTED:
      targetViewType = ViewType.UNSUPPORTED_MESSAGE;
      break;

    case TEXT:
      targetViewType = ViewType.TEXT_MESSAGE;
      break;

    case CONTACT:
      targetViewType = ViewType.CONTACT_MESSAGE;
      break;

    case IMAGE:
      targetViewType = ViewType.IMAGE_MESSAGE;
      break;

    case LOCATION:
      targetViewType = ViewType.LOCATION_MESSAGE;
      break;

    default:
      airGLogger.w("Unhandled MessageType: " + messageType.toString(), null);
      return(convertView != null ? convertView : new View(mConversation));
    }

    View newView = null;

    if (convertView == null)
    {
      //nothing to convert
      convertData = null;
      newView = constructView(targetViewType, convertData, viewData);
    }
    else
    {
      // A failed bind can leave a bare MessageConvertData tag, which is no ViewTag.
      ViewTag viewTag = convertView.getTag() instanceof ViewTag ? (ViewTag)convertView.getTag() : null;

      if (viewTag == null)
      {
        //no tag - nothing to convert
        convertData = null;
        newView = constructView(targetViewType, convertData, viewData);
      }
      else
      {
        ViewType sourceViewType = viewTag.getViewType();

        // The same type means the stored child references fit, so the row is refilled without
        // inflation.
        if (sourceViewType == targetViewType)
        {
          //great - convert!
          convertData = viewTag.getConvertData();
          newView = constructView(targetViewType, convertData, viewData);
        }
        else
        {
          //ok - new kind of message; nothing to convert
          convertData = null;
          newView = constructView(targetViewType, convertData, viewData);
        }
      }
    }

    if (newView != null)
    {
      // The overhang is looked up on every built row, and rows without one skip this; it is set on
      // every bind because a recycled last row may later show another position.
      ImageView messageOverHang = (ImageView) newView.findViewById(R.id.im_message_overhang);

      if(messageOverHang != null ){
        if(position == (getCount()-1)){
          messageOverHang.setVisibility(View.VISIBLE);
        }else{
          messageOverHang.setVisibility(View.GONE);
        }
      }

      return(newView);
    }

    // When building fails, the recycled view is returned as it was, possibly showing an earlier
    // row's content, or an empty placeholder when there is none.
    return(convertView != null ? convertView : new View(mConversation));
  }

  /**
   * Sets the send indicator on a message row. Only the user's own messages (null contactId) show
   * it: PENDING and SENT use the inactive icon, FAILED the selector icon and READ the active icon,
   * while NONE, unknown states and others' messages hide it. INVISIBLE, not GONE, keeps its space
   * in the layout.
   */
  private void handleMessageState(HashMap<String,String> messageData, RelativeLayout imMessageRow, String contactId, boolean viewsInflating)
  {
    ImageView sendingStatusImgView = ((ImageView) imMessageRow.findViewById(R.id.im_message_send_indicator));
    boolean messageStateHandled = false;
    if(contactId == null) //only show icon on self messages
    {
      messageStateHandled = true;
      MessageSendingState state = getMessageState(messageData);

      switch (state)
      {
        case PENDING:
          sendingStatusImgView.setImageResource(R.drawable.read_icon_inactive);
          sendingStatusImgView.setVisibility(View.VISIBLE);
          break;

        case FAILED:
          sendingStatusImgView.setImageResource(R.drawable.selector_read_icon);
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

        default:
          messageStateHandled = false;
          break;
      }
    }

    if (messageStateHandled == false)
    {
      sendingStatusImgView.setVisibility(View.INVISIBLE);
    }

    // The click listener is attached only on fresh inflation, since a recycled row of the same
    // type already has it.
    if (viewsInflating)
    {
      if (mSendingStatusViewOnClickListener != null)
      {
        sendingStatusImgView.setClickable(true);
        sendingStatusImgView.setOnClickListener(mSendingStatusViewOnClickListener);
      }
    }

    // The indicator's tag is rewritten on every bind so its click listener receives the entry the
    // row now shows, not an earlier one.
    sendingStatusImgView.setTag(messageData);
  }


  /**
   * Returns NONE unless "sendingState" holds an exact enum name; a null map, a missing key, a null
   * value or an unknown name are each logged. For example, "READ" gives READ, while "read" makes
   * valueOf throw and gives NONE.
   */
  private MessageSendingState getMessageState(HashMap<String, String> data)
  {
    MessageSendingState state = MessageSendingState.NONE;
    if (data != null)
    {
      if (data.containsKey("sendingState"))
      {
        String raw = data.get("sendingState");
        if (raw != null)
        {
          MessageSendingState msg = null;
          try
          {
            msg = MessageSendingState.valueOf(raw);
          }
          catch(Exception ex)
          {
            airGLogger.e(ex.toString(), null);
          }

          if (msg != null)
          {
            state = msg;
          }
          else
          {
            airGLogger.w("unknown state " + raw, null);
          }
        }
        else
        {
          airGLogger.w("null state", null);
        }
      }
      else
      {
        airGLogger.w("no state found", null);
      }
    }
    else
    {
      airGLogger.w("null message data", null);
    }

    return state;
  }

  /**
   * mTime is moved to the current instant before observers are told, so rows rebuilt during this
   * refresh see an up-to-date time.
   */
  @Override
  public void notifyDataSetChanged()
  {
    mTime.set(System.currentTimeMillis());
    super.notifyDataSetChanged();
  }
}
