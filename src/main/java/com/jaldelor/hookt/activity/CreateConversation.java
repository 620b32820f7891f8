/*
 * Activity screen that lists contacts through a MultiSourceAdapter and lets the user pick
 * participants for a chat, either to start a new one or to add people to an existing session.
 * onCreate reads an optional "sessionId" extra and records the mode in mSessionId and mFreshChat.
 * That mode decides which providers are built, whether the Done button is shown, and what a tap
 * does. Tapping a Hookt contact toggles its id in mSelectedContactIds, and in a fresh chat the
 * first pick returns the result and finishes at once. Tapping a non-Hookt phone contact offers an
 * email or SMS invite instead.
 */
package com.jaldelor.hookt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.adapter.MultiSourceAdapter;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.integration.SendSMSThread;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.provider.AndroidContactNonHooktProvider;
import com.jaldelor.hookt.provider.HooktContactProvider;
import com.jaldelor.hookt.provider.IContactProvider;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.util.HashSet;

public class CreateConversation extends BaseActivity
    implements MultiSourceAdapter.IContactViewHandler{

    private LayoutInflater mInflater;
    private ListView mContactsList;
    private MultiSourceAdapter mAdapter;
    private HashSet<String> mSelectedContactIds;
    private ContactViewClickListener mHooktContactClickListener;
    private OtherContactViewClickListener mOtherContactClickListener;
    private EditText mSearchField;
    private ImageButton mClearSearchBtn;
    private Button mDoneButton;
    private String mLastSearchFilter;
    private String mSessionId = null;
    private HashSet<String> mExistingParticipantIds = null;
    private boolean mFreshChat;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // An empty "sessionId" string is treated the same as a missing one, so both cases lead to
        // a fresh chat.
        Bundle data = getIntent().getExtras();
        if(data != null && data.containsKey("sessionId")) {
            mSessionId = data.getString("sessionId");
            if(mSessionId != null && mSessionId.length() == 0) {
                mSessionId = null;
            }
        }
        mFreshChat = (mSessionId == null);
        if (mFreshChat) {
            mExistingParticipantIds = new HashSet<String>();
            Flurry.startNewChat();
        } else {
            // When adding to a session, the ids of its current participants go to the adapter
            // through initProviders, so it can treat them differently from other contacts.
            mExistingParticipantIds = IMSessionsDataHelper.getInstance(this).getActiveParticipantIds(mSessionId);
            Flurry.addParticipants();
        }
        mSelectedContactIds = new HashSet<String>();

        mHooktContactClickListener = new ContactViewClickListener();
        mOtherContactClickListener = new OtherContactViewClickListener();

        super.onCreate(savedInstanceState);
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // initProviders must run before initViews, because initViews attaches mAdapter to the list
        // and would otherwise attach null.
        initProviders();
        initViews();
        initActionListeners();
    }

    private void initActionListeners() {
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for the search field consumes every IME action, so pressing the
                // keyboard action key does nothing further.
                return v == mSearchField;
            }
        });
        mSearchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every Enter key event is consumed here, so Enter never reaches the field's own
                // handling and cannot insert a line break.
                final boolean pressedEnter = keyCode == KeyEvent.KEYCODE_ENTER;
                return pressedEnter;
            }
        });
    }


    @Override
    public boolean onKeyPressed(int keyCode) {
        boolean eventWasHandled;
        // When adding to an existing session, Back just finishes without setting a result; in a
        // fresh chat the base class decides.
        if (keyCode == KeyEvent.KEYCODE_BACK && mSessionId != null) {
            finish();
            eventWasHandled = true;
        } else {
            eventWasHandled = super.onKeyPressed(keyCode);
        }
        return eventWasHandled;
    }

    /**
     * Initializes the header.
     */
    @Override
    public void initHeader() {
        super.initHeader();
        if (mSessionId == null) {
            mBaseActivityHelper.setHeaderTitleText(R.string.start_chat);
        } else {
            mBaseActivityHelper.setHeaderTitleText(R.string.add_participant);
        }
    }

    /**
     * A recycled row is reused only if its tag has the same class as the new item. A null row, an
     * untagged row, or a row tagged with a String heading being reused for a HooktContact all lead
     * to a fresh inflate. HooktContact and AndroidContact rows share a layout but never reuse each
     * other's views. The tag is cleared here, and each caller sets it again once the row is
     * filled.
     */
    private View recycleView(final View recycle, final Object itemSelected, final int id) {
        View v = recycle;
        Object vTag = v == null ? null : v.getTag();

        if (vTag == null || !itemSelected.getClass().equals(vTag.getClass())) {
            v = mInflater.inflate(id, null);
        }
        v.setTag(null);
        return v;
    }

    @Override
    public View getContactView(BaseContact contact, View recycle) {
        View v = recycleView(recycle, contact, R.layout.contact_no_pic_item);
        TextView name = (TextView)v.findViewById(R.id.contact_name);
        CheckBox checkbox = (CheckBox)v.findViewById(R.id.check_box);

        if (name != null) {
            String nameStr = contact.getDisplayName(airGConstant.getDefaultDisplayName(this));
            name.setText(nameStr);
        }
        if (checkbox != null) {
            // The checkbox is made non-clickable so taps fall through to the row's click listener,
            // which owns the selection state.
            checkbox.setClickable(false);
        }
        if (contact instanceof HooktContact) {
            v.setOnClickListener(mHooktContactClickListener);
            // Blocked contacts get disabled name text, but the row keeps its click listener.
            name.setEnabled(!((HooktContact)contact).isBlocked());
        } else {
            v.setOnClickListener(mOtherContactClickListener);
        }
        // The checked state is re-read from the selection set on every bind, so recycled rows
        // never show a stale tick.
        checkbox.setChecked(mSelectedContactIds.contains(contact.getId()));
        // The click listeners read the contact back from this tag.
        v.setTag(contact);
        return v;
    }

    @Override
    public boolean handleIncomingMessage(airGMessage message, Bundle data) {
        return false;
    }

    @Override
    public View getEmptyListItemView(View recycle, int idx) {
        // A fresh view is inflated each time, and the recycled one is ignored.
        return mInflater.inflate(R.layout.chat_invite_nofriends_item, null);
    }

    @Override
    public View getHeading(Object tag, View recycle) {
        View v = recycleView(recycle, tag, R.layout.chat_invite_heading_item);
        TextView tv = (TextView)v.findViewById(R.id.chat_invite_heading_text);
        // The heading tag must be a String, or this cast throws ClassCastException.
        tv.setText((String)tag);
        v.setTag(tag);
        return v;
    }

    @Override
    public View getExtra(int idx, View recycle) {
        // The adapter must never ask this screen for extra rows.
        throw new UnsupportedOperationException("No extras in create conversation");
    }

    /**
     * Called when the createConversation view is created
     */
    protected void initViews() {
        setContentView(R.layout.create_conversation_screen);
        mContactsList = (ListView) findViewById(R.id.create_conversation_contact_list);
        mContactsList.setAdapter(mAdapter);
        mSearchField = (EditText)findViewById(R.id.createConversationFilterInput);
        mSearchField.addTextChangedListener(new SearchTextListener());
        mClearSearchBtn = (ImageButton)findViewById(R.id.createConversationFilterClearButton);
        mClearSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchField.setText("");
            }
        });
        LinearLayout doneButtonContainerView =
            (LinearLayout)findViewById(R.id.create_conversation_done_button_container);
        // The Done button appears only when adding to an existing session. It starts disabled
        // until at least one contact is selected.
        airGView.setViewVisibility(doneButtonContainerView, !mFreshChat);
        if (!mFreshChat) {
            mDoneButton =
                (Button)doneButtonContainerView.findViewById(R.id.create_conversation_done_button);
            mDoneButton.setEnabled(false);
            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitParticipants();
                }
            });
        }
    }

    protected void submitParticipants() {
        // With an empty selection the activity finishes without setting a result, so the caller
        // gets the default result. Otherwise the result code is the
        // R.integer.result_start_conversation resource id, which the caller has to match.
        if (mSelectedContactIds.size() != 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("contactId",
                AppHelper.stringCollectionToArray(mSelectedContactIds));
            if (mSessionId != null) {
                resultIntent.putExtra("sessionId", mSessionId);
            }
            setResult(R.integer.result_start_conversation, resultIntent);
        }
        finish();
    }

    private void initProviders() {
        IContactProvider[] providers;
        // A fresh chat gets two providers: Hookt friends and phone contacts that are not on Hookt.
        // Each is tagged with its heading string only if that string resource resolves. Adding to
        // a session uses only the Hookt provider, built with the flag set to true.
        if (mFreshChat) {
            providers = new IContactProvider[] {
                new HooktContactProvider(this, mBaseActivityHelper, false),
                new AndroidContactNonHooktProvider(this)
            };
            Resources res = getResources();
            String tagRes = airGString.getStringResource(res, R.string.hookt_friends);
            if (tagRes != null) {
                providers[0].setTag(tagRes);
            }
            tagRes = airGString.getStringResource(res, R.string.all_contacts);
            if (tagRes != null) {
                providers[1].setTag(tagRes);
            }
        } else {
            providers = new IContactProvider[] { new HooktContactProvider(this, mBaseActivityHelper, true) };
        }

        mAdapter = new MultiSourceAdapter(this, providers, this, mExistingParticipantIds, mFreshChat);
    }

    private void handleInviteNonHooktContact(final AndroidContact contact) {
        // Of the SMS callbacks, only failure and completion do anything, and both close the
        // progress dialog and show a toast.
        SendSMSThread.ISMSThreadListener smsThreadListener = new SendSMSThread.ISMSThreadListener() {
            @Override
            public void onSMSThreadStart() {
                // nothing
            }

            @Override
            public void onSMSThreadFailure(int errorCode) {
                // A thread failure always reports "failed", whatever was sent before it.
                hideProgressDialog(false);
            }

            @Override
            public void onSMSThreadComplete(int sentCount, int failCount) {
                // Completion reports "sent" unless nothing was sent and some messages failed, in
                // which case it shows the failure toast.
                hideProgressDialog(sentCount > 0 || failCount == 0);
            }

            @Override
            public void SMSSent(int smsSentNumber) {
                // nothing
            }

            @Override
            public void SMSSendError(int smsSentNumber, int errorCode) {
                // nothing
            }

            // The dialog and toast work is posted to the UI thread through runOnUiThread. This
            // lets the SMS callbacks that call this helper reach it safely from whatever thread
            // they run on.
            private void hideProgressDialog (final boolean result) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run () {
                        mBaseActivityHelper.hideProgressDialog(GlobalMessage.MSG_SMS_SEND_DONE);
                        int toastText;
                        if (result) {
                            toastText = R.string.sms_sent;
                        } else {
                            toastText = R.string.sms_failed;
                        }
                        Toast.makeText(CreateConversation.this, toastText, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // send invite based on what type of contact
        if (contact.getEmailList().size() > 0 && contact.getPhoneList().size() > 0 ) {
            AppHelper.openInviteChooseDialogForSingleContact(this, smsThreadListener, contact);
        } else if (contact.getEmailList().size() > 0) {
            AppHelper.inviteAndroidContact(this, null, contact, airGConstant.InviteType.EMAIL);

        } else if (contact.getPhoneList().size() > 0) {
            AppHelper.inviteAndroidContact(this, smsThreadListener, contact, airGConstant.InviteType.PHONE_NUMBER);
        } else {
            Toast.makeText(this, R.string.email_phone_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private void logFlurryInvitePopup (final AndroidContact contact) {
        // log the invite popup based on what type of contact
        if (contact.getEmailList().size() > 0 && contact.getPhoneList().size() > 0 ) {
            Flurry.individualInviteChoicePopup();
        } else if (contact.getEmailList().size() > 0) {
            Flurry.indivisualEmailInvitePopup();
        } else if (contact.getPhoneList().size() > 0) {
            Flurry.indivisualSMSInvitePopup();
        }
    }

    private class SearchTextListener implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only a change in the trimmed text refilters the adapter. For example, "ann" becoming
            // "ann " trims to the same filter, so no call is made. A null last filter starts as
            // "", so clearing an already empty field does not refilter either.
            String newSearchFilter = s.toString().trim();
            airGLogger.d(newSearchFilter);
            airGLogger.d("no match");
            if (mLastSearchFilter == null) {
                mLastSearchFilter = "";
            }
            if (newSearchFilter.compareTo(mLastSearchFilter) != 0) {
                mAdapter.setSearchFilter(newSearchFilter);
                mLastSearchFilter = newSearchFilter;
            }
        }
    }

    /**
     * This handles taps on Hookt contact rows, relying on getContactView having stored the
     * BaseContact in the row tag.
     */
    private class ContactViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BaseContact tag = (BaseContact) v.getTag();
            CheckBox checkbox = (CheckBox)v.findViewById(R.id.check_box);
            TextView text = (TextView) v.findViewById(R.id.contact_name);
            // toggle selected item status
            boolean toggledSelected = !mSelectedContactIds.contains(tag.getId());
            if (toggledSelected) {
                if (mSessionId != null) {
                    int participantCount = IMSessionsDataHelper.getInstance(CreateConversation.this).getActiveParticipantCount(mSessionId);
                    if (mSelectedContactIds.size() + participantCount == 9) {
                        AppHelper.showGroupChatFullDialog(CreateConversation.this);
                        return;
                    }
                }
                mSelectedContactIds.add(tag.getId());
                // In a fresh chat the first pick ends the screen at once, through
                // submitParticipants.
                if (mFreshChat) {
                    submitParticipants();
                    Flurry.newChatStarted();
                }
            } else {
                mSelectedContactIds.remove(tag.getId());
            }
            // The row's selection highlight is cleared, while the checkbox shows the new toggle
            // state.
            v.setSelected(false);
            checkbox.setChecked(toggledSelected);
            text.setSelected(false);
            if (mDoneButton != null) {
                // mDoneButton exists only when adding to a session, so this is skipped in a fresh
                // chat.
                mDoneButton.setEnabled(mSelectedContactIds.size() > 0);
            }
        };
    }

    private class OtherContactViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Any row tag that is not an AndroidContact gets an error toast and no dialog.
            Object tag = v.getTag();
            if (tag instanceof AndroidContact) {
                final AndroidContact contact = (AndroidContact) tag;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleInviteNonHooktContact(contact);
                    }
                };
                // Confirming the dialog's invite button starts the invite for this contact. The
                // popup is logged right after the dialog is built, whether or not the user
                // confirms.
                airGDialog.buildDialog(CreateConversation.this, -1,
                    R.string.friend_not_hookt_invite_now,
                    R.string.invite, listener, true, false, true);
                logFlurryInvitePopup (contact);
            } else {
                Toast.makeText(CreateConversation.this, "Invalid contact type.", Toast.LENGTH_SHORT).show();
            }
        };
    }
}
