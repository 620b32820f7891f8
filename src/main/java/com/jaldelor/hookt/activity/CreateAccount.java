/*
 * Runs the sign-up screen: it collects a display name, phone number and email, prefills them from
 * the launching intent, the device's own number, the first Google account and any pending sign-in
 * attempt, then validates and sends them as a BG_APP_MSG_SIGN_UP request through
 * AppHelper.sendMessage. Replies come back through handleIncomingMessage. A successful sign-up
 * triggers a find-friend poll request, and a successful BG_APP_MSG_FIND_FRIEND reply starts
 * FindingFriendWaitingTask. That task loads the friends screen data, returns it as RESULT_OK and
 * finishes. Field contents, Facebook credentials and the last validation outcome are kept in the
 * saved instance state so a recreated activity can restore them.
 */
package com.jaldelor.hookt.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.net.URL;

/**
 * The caller learns the outcome through the activity result: RESULT_CANCELED from the back button
 * or back key, R.integer.result_sign_up_failed after a rejected sign-up, or RESULT_OK with the
 * loaded friend data once the find-friend step ends.
 */
public class CreateAccount extends BaseActivity implements View.OnClickListener {
  private EditText mEmailEditTextField;

  private EditText mDisplayNameEditTextField;

  private EditText mPhoneNumberEditTextField;

  private String mFacebookId;

  private String mFacebookToken;

  /**
   * Holds 0 when the launching intent carries no expiry, and -1 when restored from a state saved
   * without Facebook data.
   */
  private long mFacebookExpiry;

  private boolean mTabletDevice;

  /**
   * Set by validateForm and saved with the state, so a restore can tell whether the form was
   * showing an error when it was saved.
   */
  private boolean mFormValid;

  /**
   * These keys name both the incoming intent extras read in fillInfo and the saved-state entries.
   */
  public static final String EXTRA_EMAIL = "email";
  public static final String EXTRA_PHONE_NUMBER = "number";
  public static final String EXTRA_DISPLAY_NAME = "name";
  public static final String EXTRA_FACEBOOK_ID = "fbid";
  public static final String EXTRA_FACEBOOK_TOKEN = "fbtoken";
  public static final String EXTRA_FACEBOOK_EXPIRY = "fbexpiry";
  public static final String EXTRA_FORM_VALIDATION = "formValidation";

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.create_account);

    // Decides the order of the phone and email fields, which one is marked optional and which one
    // the validators require.
    mTabletDevice = airGAndroidOS.isTabletDevice(this);

    mFormValid = true;

    initViews();
    // Must run after initViews, because it writes into the edit fields that initViews looks up.
    fillInfo();

    Flurry.startCreateAccount(mFacebookId != null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.jaldelor.hookt.activity.BaseActivity#onResume()
   */
  @Override
  protected void onResume() {
    // onResume runs after fillInfo, so a pending sign-in attempt overrides prefilled values: a
    // string containing "@" goes into the email field, and a valid phone number goes into the
    // phone field after formatting. Any other string is dropped.
    if (airGString.isDefined(SignIn.sSignInAttempt)) {
      if (SignIn.sSignInAttempt.contains("@")) {
        mEmailEditTextField.setText(SignIn.sSignInAttempt);
      } else if (airGPhoneNumber.isValidPhoneNumber(this,
          SignIn.sSignInAttempt)) {
        String formattedStr = airGPhoneNumber.normalizeAndFormat(this,
            SignIn.sSignInAttempt);
        mPhoneNumberEditTextField.setText(formattedStr);
      }
    }

    // Cleared so a later resume does not overwrite what the user has typed since.
    SignIn.sSignInAttempt = null;

    super.onResume();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.jaldelor.hookt.activity.BaseActivity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    String tmp;

    if ((tmp = savedInstanceState.getString(EXTRA_DISPLAY_NAME)) != null) {
      mDisplayNameEditTextField.setText(tmp);
    }

    if ((tmp = savedInstanceState.getString(EXTRA_PHONE_NUMBER)) != null) {
      mPhoneNumberEditTextField.setText(tmp);
    }

    if ((tmp = savedInstanceState.getString(EXTRA_EMAIL)) != null) {
      mEmailEditTextField.setText(tmp);
    }

    mFacebookId = savedInstanceState.getString(EXTRA_FACEBOOK_ID);
    mFacebookToken = savedInstanceState.getString(EXTRA_FACEBOOK_TOKEN);
    // Falls back to -1 because the Facebook entries are only saved when an id was present.
    mFacebookExpiry = savedInstanceState.getLong(EXTRA_FACEBOOK_EXPIRY, -1);

    // Revalidating a form that was saved invalid shows the error dialog for the first failing
    // field again.
    if (!savedInstanceState.getBoolean(EXTRA_FORM_VALIDATION)) {
      validateForm(); // revalidate only if the form was invalid when saved
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.jaldelor.hookt.activity.BaseActivity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString(EXTRA_DISPLAY_NAME, mDisplayNameEditTextField.getText()
        .toString());

    outState.putString(EXTRA_PHONE_NUMBER, mPhoneNumberEditTextField.getText()
        .toString());

    outState.putString(EXTRA_EMAIL, mEmailEditTextField.getText().toString());

    // The token and expiry are written only together with the id, matching the null check used
    // when the request is built.
    if (mFacebookId != null) {
      outState.putString(EXTRA_FACEBOOK_ID, mFacebookId);
      outState.putString(EXTRA_FACEBOOK_TOKEN, mFacebookToken);
      outState.putLong(EXTRA_FACEBOOK_EXPIRY, mFacebookExpiry);
    }

    outState.putBoolean(EXTRA_FORM_VALIDATION, mFormValid);
  }

  @Override
  public void onClick(View v) {
    // When validation fails, a dialog has already been shown and nothing is sent.
    if (validateForm()) {
      // BG_APP_MSG_SIGN_UP is both the progress dialog id and the request message type. The dialog
      // is hidden on network error, in signUpFailed(), or by FindingFriendWaitingTask on success.
      mBaseActivityHelper.showProgressDialog(R.string.creating_account, GlobalMessage.BG_APP_MSG_SIGN_UP);

      Bundle data = new Bundle();

      data.putString("display",
          mDisplayNameEditTextField.getText().toString());

      // send random password
      data.putString("password",
          airGString.genUserPassword());

      String tmp;
      // Empty email or phone fields are left out of the request, since on each device type one of
      // them may be blank.
      if (airGString.isDefined(tmp = mEmailEditTextField.getText().toString())) {
        data.putString("email", tmp);
      }

      if (airGString.isDefined(tmp = mPhoneNumberEditTextField.getText()
          .toString())) {
        data.putString("phonenumber", tmp);
      }

      if (mFacebookId != null) {
        data.putString("facebookId", mFacebookId);
        data.putString("facebookToken", mFacebookToken);
        data.putLong("facebookExpire", mFacebookExpiry);
      }

      AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_SIGN_UP, data);

      // The keyboard is hidden only after the request has been dispatched.
      airGView.hideSoftKeyboard(mEmailEditTextField, this, 0);
    }
  }

  @Override
  public void initHeader() {
    super.initHeader();

    mBaseActivityHelper.setHeaderTitleText(R.string.create_account);
  }

  private void initViews() {
    // The three input fields live inside a LinearLayout nested in a ScrollView, and the reordering
    // below works on that inner layout.
    LinearLayout layout = ((LinearLayout) ((ScrollView) findViewById(R.id.createAccountInputContainer))
        .findViewById(R.id.createAccountInputFields));

    mDisplayNameEditTextField = (EditText) layout
        .findViewById(R.id.createAccountEditTextFieldDisplayName);

    mPhoneNumberEditTextField = (EditText) layout
        .findViewById(R.id.createAccountEditTextFieldPhoneNumber);

    // Reformat the phone number when the field loses focus
    mPhoneNumberEditTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          // Normalizes and formats whatever was typed once focus moves away, so the field shows
          // the same format that validation produces.
          String number = airGPhoneNumber.normalizeAndFormat(
              CreateAccount.this, mPhoneNumberEditTextField.getText()
                  .toString());
          mPhoneNumberEditTextField.setText(number);
        }
      }
    });

    mEmailEditTextField = (EditText) layout
        .findViewById(R.id.createAccountEditTextFieldEmail);

    // Switch the order of phone number and email layout dependent on display
    // type phone = phone,email; tablet = email,phone. Each view is inserted
    // at index 1, so the last one added is displayed first
    layout.removeView(mPhoneNumberEditTextField);
    layout.removeView(mEmailEditTextField);

    String optional = airGString.getStringResource(getResources(),
        R.string.hint_optional);

    // The field that gets the "optional" hint suffix is the one its validator lets stay empty:
    // phone on tablets, email on phones.
    if (mTabletDevice) {
      mPhoneNumberEditTextField.setHint(mPhoneNumberEditTextField.getHint()
          + " " + optional);

      layout.addView(mPhoneNumberEditTextField, 1);
      layout.addView(mEmailEditTextField, 1);
    } else {
      mEmailEditTextField.setHint(mEmailEditTextField.getHint() + " "
          + optional);

      layout.addView(mEmailEditTextField, 1);
      layout.addView(mPhoneNumberEditTextField, 1);
    }

    Button createNewAccountButton = (Button) findViewById(R.id.createNewAccountButton);
    createNewAccountButton.setOnClickListener(this);

    Button backButton = ((Button) findViewById(R.id.createAccountBackButton));
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaves through the same cancel result as the hardware back key.
        CreateAccount.this.setResult(RESULT_CANCELED);
        CreateAccount.this.finish();
      }
    });
  }

  @Override
  public boolean onBackKeyPressed() {
    // set the back result
    setResult(RESULT_CANCELED);

    return super.onBackKeyPressed();
  }

  @Override
  public boolean handleIncomingMessage(airGMessage message, Bundle bundle) {
    // Every branch except default keeps this true, so any listed message type counts as consumed.
    boolean handled = true;

    switch (message.getType()) {
    case GlobalMessage.MSG_SERVICE_ERROR:
    case GlobalMessage.MSG_NO_NETWORK_CONNECTION:
    case GlobalMessage.MSG_SSL_CONNECTION_ERROR: {
      // A transport failure ends the sign-up wait, so the BG_APP_MSG_SIGN_UP progress dialog is
      // hidden here and the form stays open for another try.
      mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_SIGN_UP);

      Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }
      break;

    case GlobalMessage.BG_APP_MSG_SIGN_UP: {
      if (message.isSuccess()) {
        Flurry.completeCreateAccount(mFacebookId != null);

        // initialize the account preferences for the new user
        AccountPreferences.initializeAccountPreferences(this, SessionPreferences
            .getUserId(this), System.currentTimeMillis(), true);

        airGLogger.d("************************* signed up");

        // Stays null when no Facebook id is present, and the poll request is then sent with no
        // data.
        Bundle findFriendData = null;

        if (mFacebookId != null) {
          findFriendData = new Bundle();
          findFriendData.putString("facebookId", mFacebookId);
          findFriendData.putString("facebookToken", mFacebookToken);
          findFriendData.putLong("facebookExpire", mFacebookExpiry);

          airGLogger.d("************************* Requesting find fb friends");
        } else {
          airGLogger.d("************************* no facebook id ");
        }

        airGLogger.d("************************* Requesting find friends");
        AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_FIND_FRIEND_START_POLL,
            findFriendData);
      } else {
        signUpFailed(message.getCode());
        // The result code is only recorded; the activity stays open so the user can correct the
        // form after signUpFailed's dialog.
        setResult(R.integer.result_sign_up_failed);
        handled = true;
      }
    }
      break;

    case GlobalMessage.BG_APP_MSG_SIGN_IN: {
      // Only the dialog with id BG_APP_MSG_SIGN_IN is hidden. The BG_APP_MSG_SIGN_UP dialog is
      // unaffected.
      mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_SIGN_IN);
    }
      break;

    case GlobalMessage.BG_APP_MSG_FIND_FRIEND: {
      if (message.isSuccess()) {
        airGLogger.d("************************* find friends done");

        // The reply's findFriendBgQueued flag, false when absent, decides whether the task waits
        // before loading data.
        FindingFriendWaitingTask task = new FindingFriendWaitingTask(bundle
            .getBoolean("findFriendBgQueued", false));

        // doInBackground never reads its URL arguments, so three nulls are passed.
        task.execute(new URL[] { null, null, null });
      }
    }
      break;

    default: {
      airGLogger.d("unhandled message type is:" + message.getType());
      handled = false;
    }
    }

    return handled;
  }

  /**
   * Runs after the find-friend reply: it loads the friends screen data off the UI thread, then on
   * the UI thread hands it back as the activity result and ends the screen.
   */
  private class FindingFriendWaitingTask extends AsyncTask<URL, Integer, Long> {
    private boolean mIsAsyncFindingFriend = false;
    private Bundle mTabData;

    FindingFriendWaitingTask(boolean isAsync) {
      mIsAsyncFindingFriend = isAsync;
      mTabData = new Bundle();
    }

    @Override
    protected Long doInBackground(URL... urls) {
      try {
        if (mIsAsyncFindingFriend) {
          airGLogger.v("---- start FindingFriendWaitingTask "
              + System.currentTimeMillis(),
              DebugConfig.DEBUG_TAG_FIND_FRIEND);
          // Waits 10000 ms, ten seconds, before loading, and only when the search was queued to
          // run in the background.
          Thread.sleep(10000);
        }

        // If the sleep is interrupted, this load is skipped and mTabData stays empty, but
        // onPostExecute still returns it with RESULT_OK.
        AppHelper.loadFindFriendsScreenData(CreateAccount.this, mTabData);
      } catch (InterruptedException e) {
      }

      // The value is not used by onPostExecute.
      return new Long(-1);
    }

    @Override
    protected void onPostExecute(Long result) {
      // If the activity is already finishing, no result is set and the dialog is not hidden here.
      if (!isFinishing()) {
        Intent data = new Intent();
        data.putExtras(mTabData);

        airGLogger.v("---- end FindingFriendWaitingTask "
            + System.currentTimeMillis(),
            DebugConfig.DEBUG_TAG_FIND_FRIEND);

        CreateAccount.this.setResult(RESULT_OK, data);

        // hide the progress dialog and finish the activity
        mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_SIGN_UP);
        CreateAccount.this.finish();
      }
    }
  }

  @Override
  public boolean loginRequired() {
    return false;
  }

  /**
   * The message shown depends on the length: "A" (length 1) or a 25-character name gets the length
   * dialog filled with 2 and 24. A rejected name of, say, length 5 gets the invalid-characters
   * dialog.
   */
  private boolean validateDisplayName() {
    boolean isValid = true;

    String item = mDisplayNameEditTextField.getText().toString();

    if (!AppHelper.isValidDisplayName(item)) {
      isValid = false;

      int length = item.length();
      if (length < 2
          || length > 24) {
        airGDialog
            .buildSimpleDialog(
                this,
                R.string.invalid_nickname,
                R.string.display_name_validation_length,
                new String[] {
                    "2",
                    "24" },
                false, true);
      } else {
        airGDialog.buildSimpleDialog(this, R.string.invalid_nickname,
            R.string.display_name_validation_chars, false, true);
      }
    }

    return isValid;
  }

  private boolean validatePhoneNumber() {
    boolean isValid = true;

    // The number is normalized before checking. A valid number is written back in formatted form,
    // so the text sent in onClick is the formatted one.
    String item = airGPhoneNumber.normalize(this, mPhoneNumberEditTextField
        .getText().toString());

    // Validate the format only if the edit box contains text
    if (airGString.isDefined(item)) {
      if (airGPhoneNumber.isValidPhoneNumber(this, item)) {
        mPhoneNumberEditTextField.setText(airGPhoneNumber.normalizeAndFormat(
            this, item));
      } else {
        isValid = false;

        airGDialog.buildSimpleDialog(this, R.string.invalid_phone_number,
            R.string.bad_phone_number_format, false, true);
      }
    } else if (!mTabletDevice) {
      // on phones, it's a required field
      isValid = false;

      airGDialog.buildSimpleDialog(this, R.string.invalid_phone_number,
          R.string.phone_number_required, false, true);
    }

    return isValid;
  }

  private boolean validateEmail() {
    boolean isValid = true;

    String item = mEmailEditTextField.getText().toString();

    // Validate the format only if the edit box contains text
    if (airGString.isDefined(item)) {
      if (!AppHelper.isValidEmail(item)) {
        isValid = false;

        airGDialog.buildSimpleDialog(this, R.string.invalid_email_address,
            R.string.bad_email_format, false, true);
      }
    } else if (mTabletDevice) {
      // on tablets, it's a required field
      isValid = false;

      airGDialog.buildSimpleDialog(this, R.string.invalid_email_address,
          R.string.email_address_required, false, true);
    }

    return isValid;
  }

  private boolean validateForm() {
    // The && chain stops at the first failing check, so at most one error dialog is shown per
    // attempt, in the order display name, phone, email.
    mFormValid = validateDisplayName() && validatePhoneNumber()
        && validateEmail();

    return mFormValid;
  }

  /**
   * Prefills the form in a fixed order: intent extras first, then the device number if the intent
   * gave no phone number, then the first Google account, which replaces any email from the intent.
   */
  private void fillInfo() {
    String tmp;

    Intent intent = getIntent();
    Bundle b = intent.getExtras();

    boolean extraPhoneNumberRetrieved = false;

    if (b != null) {
      // we could have a facebook id/token
      mFacebookId = b.getString(EXTRA_FACEBOOK_ID);
      mFacebookToken = b.getString(EXTRA_FACEBOOK_TOKEN);
      // getLong returns 0 when the extra is absent.
      mFacebookExpiry = b.getLong(EXTRA_FACEBOOK_EXPIRY);

      // we could have the display name
      if ((tmp = b.getString(EXTRA_DISPLAY_NAME)) != null) {
        mDisplayNameEditTextField.setText(tmp);
      }

      // we could have the phone number
      if ((tmp = b.getString(EXTRA_PHONE_NUMBER)) != null) {
        mPhoneNumberEditTextField.setText(tmp);

        extraPhoneNumberRetrieved = true;
      }

      // we could have the email
      if ((tmp = b.getString(EXTRA_EMAIL)) != null) {
        mEmailEditTextField.setText(tmp);
      }
    }

    // The device number is used only when it is defined and passes validation, and it is formatted
    // the same way as typed input.
    if (!extraPhoneNumberRetrieved) {
      // we could have the phone number
      String tmpPhoneNumber = airGPhoneNumber.getDeviceNumber(this);

      if (airGString.isDefined(tmpPhoneNumber)
          && airGPhoneNumber.isValidPhoneNumber(this, tmpPhoneNumber)) {
        tmpPhoneNumber = airGPhoneNumber.normalizeAndFormat(this,
            tmpPhoneNumber);
        mPhoneNumberEditTextField.setText(tmpPhoneNumber);
      }
    }

    // we could have a gmail account
    String gmail = airGAndroidOS.getFirstGoogleAccount(this);

    // When a Google account is found, it overwrites any email already placed from the intent
    // extras.
    if (!TextUtils.isEmpty(gmail)) {
      mEmailEditTextField.setText(gmail);
    }
  }

  /*
   * Signup / registration failed. Display snazy dialog message as a result.
   */
  private void signUpFailed(int responseCode) {
    // Maps the server's response code, compared against integer resource ids, to a titled dialog;
    // any unknown code gets the generic retry message.
    switch (responseCode) {
    case R.integer.message_response_code_account_invalid:
      airGDialog.buildSimpleDialog(this, R.string.sign_in,
          R.string.invalid_id, true, true);
      break;

    case R.integer.message_response_code_account_exists:
      airGDialog.buildSimpleDialog(this, R.string.user_conflict,
          R.string.already_member_use_sign_in, true, true);
      break;

    case R.integer.message_response_code_account_locked:
      Resources res = getResources();

      String msg = res.getString(R.string.account_lockout);
      String title = airGString.getStringResource(res,
          R.string.account_lock_out_title);

      Dialog d = airGDialog
          .buildSimpleDialog(this, title, msg, true, true);

      ((TextView) (d.findViewById(android.R.id.message)))
          .setMovementMethod(LinkMovementMethod.getInstance());
      break;

    case R.integer.message_response_code_over_capacity:
      airGDialog.buildSimpleDialog(this, R.string.over_capacity_dialog_title,
          R.string.over_capacity_message, true, true);
      break;

    case R.integer.message_response_code_generic:
      airGDialog.buildSimpleDialog(this, R.string.sign_in,
          R.string.invalid_login_response, true, true);
      break;

    default:
      airGDialog.buildSimpleDialog(this, R.string.sign_in,
          R.string.cant_login_retry, true, true);
      break;
    }

    // The progress dialog is hidden after the error dialog has been built, whichever case matched.
    mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_SIGN_UP);
  }
}
