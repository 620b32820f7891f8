/*
 * Password-reset screen: the user enters an email or phone number, and the screen asks the server
 * to send reset instructions. A text watcher enables the send button only while the trimmed input
 * looks like an email or phone number. sendLink validates the form, normalizing phone numbers in
 * place, then sends message type 324 with the id under an "email" or "phonenumber" key and shows a
 * progress dialog. handleIncomingMessage handles the reply: on success it returns the id to the
 * caller and finishes; on failure it shows an error or support dialog. The field text and the last
 * validation result survive recreation through the saved-instance bundle.
 */
package com.jaldelor.hookt;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.ui.EditTextEx;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;

import java.util.regex.Matcher;

public class ForgotPasswordScreen extends BaseActivity {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_FORM_VALIDATION = "formValidation";

    /**
     * Used by validateSupportDialogCounter: the support dialog is never shown for the first two
     * successful sends.
     */
    public static final int SUPPORT_DIALOG_COUNTER_THRESHOLD = 2;
    /**
     * Static, so the count is shared by every instance of this screen in the process and is not
     * reset when the screen is recreated.
     */
    public static int sSupportDialogCounter = 0;

    private EditTextEx mIdEditTextField;
    private boolean mFormValid;
    private Button mSendButton;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Starts false and is saved in onSaveInstanceState. A saved true makes
        // onRestoreInstanceState run validation again.
        super.onCreate(savedInstanceState);

        // The send button is wired before the input field because the field's text watcher touches
        // mSendButton, and setting the initial value fires that watcher.
        setContentView(R.layout.forgot_password_screen);

        // initialize validation state
        mFormValid = false;

        // Attach Forgot button click handler
        initForgotPassButton();

        // initialize the Id text field with the value used in the Sign-in screen
        final String initValue = getIntent().getStringExtra(
                "forgotPasswordInitValue");

        // Attach handlers to the User Id input text field
        initInputField(initValue);

        // Attach the back button click handler
        Button backButton = (Button) findViewById(R.id.forgotPwdBackButton);
        // Back simply finishes, with no result set.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets up the id field's keyboard action, the watcher that enables the send button, and the
     * prefill from the sign-in screen.
     */
    private void initInputField(final String initValue) {

        mIdEditTextField = (EditTextEx) findViewById(R.id.forgotPasswordEditTextFieldId);

        // register id field with action listener
        mIdEditTextField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        boolean handled = false;
                        // Triggers a send on the keyboard's Done action, or on the key-down of an
                        // Enter key that reports no action; key-up events are ignored, so one
                        // press sends once.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                                && event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            sendLink();
                            handled = true;
                        }
                        // Returning true consumes the action so the keyboard does not also handle
                        // it.
                        return handled;
                    }
                });
        mIdEditTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // nothing to do
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // nothing to do
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Only a rough check on trimmed text that drives the button; the full check with
                // phone normalization runs later in validateId.
                String currentInput = text.toString().trim();
                boolean p1 = airGConstant.EMAIL_REGEX.matcher(currentInput)
                        .matches();
                Matcher m2 = airGConstant.POSSIBLE_PHONE_NUMBER_REGEX_STRING
                        .matcher(currentInput);
                boolean p2 = m2.matches();
                // The button is enabled if either pattern matches, and disabled again as soon as
                // neither does.
                mSendButton.setEnabled(p1 || p2);
            }
        });

        // if Email or phone number has been entered in signin screen, use it as
        // default
        if (initValue != null) {
            // setText fires the watcher above, so a valid prefill enables the send button at once.
            mIdEditTextField.setText(initValue);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        String tmp = null;

        // onCreate has already found and wired the field, so restoring the text also reruns the
        // watcher.
        if ((tmp = savedInstanceState.getString(EXTRA_ID)) != null) {
            mIdEditTextField.setText(tmp);
        }

        // restore form validation state
        boolean formValidation = savedInstanceState
                .getBoolean(EXTRA_FORM_VALIDATION);
        // Validation reruns only if it last passed; a failed or never-run validation is not
        // replayed, so no error dialog reappears.
        if (formValidation) {
            validateForm();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mFormValid holds the last validateForm result, which onRestoreInstanceState reads back.
        outState.putString(EXTRA_ID, mIdEditTextField.getText());
        outState.putBoolean(EXTRA_FORM_VALIDATION, mFormValid);
        // no password to save!
    }

    @Override
    public void initHeader() {
        super.initHeader();
        mBaseActivityHelper
                .setHeaderTitleText(airGString.getStringResource(getResources(),
                        R.string.header_title_reset_password));
    }

    private void initForgotPassButton() {
        mSendButton = (Button) findViewById(R.id.forgotPasswordSendLinkButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLink();
            }
        });
        // Disabled until the watcher sees input that matches one of the patterns.
        mSendButton.setEnabled(false);
    }

    @Override
    public boolean loginRequired() {
        return false;
    }

    @Override
    public boolean handleIncomingMessage(airGMessage msg, Bundle msgData) {
        boolean handled = false;
        // Only message type 324, the same type sendLink sends, is handled; any other type returns
        // false for other handlers.
        switch (msg.getType()) {
        case 324: // send password reset link
            handled = true;

            if (msg.isSuccess()) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // pass user id back as the forgot password init value
                        Intent resultData = new Intent();
                        // The trimmed id, phone-normalized if validation did so, goes back so the
                        // caller can prefill its own field.
                        resultData.putExtra("forgotPasswordInitValue",
                                mIdEditTextField.getText().toString().trim());
                        // pass literal request code
                        setResult(R.integer.request_send_password_reset_link,
                                resultData);
                        // THEN finish
                        finish();
                    }
                };
                // The success dialog is built first, and the support dialog, if due, is built
                // after it.
                airGDialog.buildDialog(this, R.string.message_sent,
                        R.string.sent_reset_instructions, android.R.string.ok,
                        okListener, true, true, true);

                // Show support dialog on every other request past the threshold
                if (validateSupportDialogCounter()) {
                    showSupportDialog();
                }
            } else {
                // Reply codes are matched against the R.integer identifiers themselves.
                switch (msg.getCode()) {
                // User-not-found error
                case R.integer.message_response_code_user_not_found:
                    airGDialog.buildSimpleDialog(this,
                            R.string.no_such_account,
                            R.string.no_account_for_info, true, true);
                    break;

                // SMS failed to send
                case R.integer.message_response_code_sms_failed:
                    // Show cannot deliver SMS alert
                    showSupportDialog();
                    break;

                // Unknown error
                default:
                    airGDialog.buildSimpleDialog(this,
                            R.string.password_recovery,
                            R.string.unable_send_password_check_info, true,
                            true);
                    break;
                }
            }
            break;
        }
        return handled;
    }

    /**
     * Shows a dialog with the support phone number, linked so it can be
     * dialled.
     */
    private void showSupportDialog() {
        // Fills the support phone number, formatted for display, into the message, then turns
        // phone numbers in it into colored links.
        final Resources resources = getResources();
        String title = airGString.getStringResource(resources,
                R.string.need_support);

        String phoneNumber = airGString.getStringResource(resources,
                R.string.support_phone_number);
        phoneNumber = AppHelper.getFormattedPhoneNumber(this, phoneNumber);

        final int color = resources
                .getColor(R.color.CommonUITextColorLinkMedium);
        final int autolink = Linkify.PHONE_NUMBERS;
        String message = airGString.getStringResource(resources,
                R.string.cant_deliver_use_email_phone,
                new String[] { phoneNumber });
        SpannableString linkMessage = airGString.linkify(message, autolink, color);

        // enable link handling (on phone number) on message
        TextView tv = (TextView) airGDialog.buildSimpleDialog(this, title,
                linkMessage, true, true).findViewById(android.R.id.message);
        // Without LinkMovementMethod the linked spans would show but not respond to taps; the
        // message view is looked up in the built dialog by the platform id android.R.id.message.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Increases the counter of number of times password recovery instructions
     * have been sent out.
     */
    private boolean validateSupportDialogCounter() {
        sSupportDialogCounter++;
        // Counts successful sends: counts 1 and 2 return false, 3 returns true (3 > 2 and odd), 4
        // false, 5 true, so the dialog shows on every second send after the second.
        return sSupportDialogCounter > SUPPORT_DIALOG_COUNTER_THRESHOLD
                && (sSupportDialogCounter % 2 == 1);
    }

    private void sendLink() {
        // validateForm may rewrite the field with a normalized phone number, so the id is read
        // again only after it passes.
        if (validateForm()) {
            final String id = mIdEditTextField.getText().trim();
            String dataKey;
            // A value that passed validation can still be classed as neither type; then a field
            // error is shown and nothing is sent.
            switch (AppHelper.checkPossibleInviteType(id)) {
            case PHONE_NUMBER:
                dataKey = "phonenumber";
                break;
            case EMAIL:
                dataKey = "email";
                break;
            default:
                mIdEditTextField
                        .showValidationErrorMessage(airGString
                                .getStringResource(getResources(),
                                        R.string.user_id_validation));
                return;
            }

            Bundle data = new Bundle();
            // The key chosen above tells the server whether the id is a phone number or an email.
            data.putString(dataKey, id);
            // send message to API
            AppHelper.sendMessage(mBaseActivityHelper, 324, data);
            // add progress dialog
            mBaseActivityHelper.showProgressDialog(R.string.sending_password,
                    324);
        }
    }

    // Form Validation

    private boolean validateId() {
        // A previous error is cleared first, so a passing value leaves no stale message on the
        // field.
        mIdEditTextField.dismissValidationErrorMessage();
        String id = mIdEditTextField.getText();
        // test if field is empty
        if (!airGString.isDefined(id)) {
            mIdEditTextField.showValidationErrorMessage(airGString
                    .getStringResource(getResources(),
                            R.string.missing_id_reset_password));
            return false;
        }
        // test if id is a valid email address
        boolean validEmailAddress = AppHelper.isValidEmail(id);
        // test if id is a valid phone number
        boolean validMSISDN = airGPhoneNumber.isValidPhoneNumber(this, id);
        // return false if not
        if (!(validEmailAddress || validMSISDN)) {
            // No field message here; validateForm shows the dialog for this case.
            return false;
        }
        // A value valid as both email and phone number is treated as a phone number and rewritten
        // in the field.
        if (validMSISDN) {
            // normalize here, API requires msisdn without dashes
            mIdEditTextField.setText(airGPhoneNumber.normalizeAndFormat(this,
                    id));
        }
        return true;
    }

    private boolean validateForm() {
        // form validation logic
        boolean result = true;
        if (!validateId()) {
            result = false;
        }
        // Stored for onSaveInstanceState; it is set to the latest result, so a failed retry clears
        // an earlier pass.
        mFormValid = result;
        if (!result) {
            // Shown on every failure, on top of any field message from validateId.
            airGDialog.buildSimpleDialog(this, R.string.invalid_user_id,
                    R.string.user_id_validation, true, true);
        }
        return result;
    }

}
