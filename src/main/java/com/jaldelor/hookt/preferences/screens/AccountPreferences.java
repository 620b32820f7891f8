/*
 * Handles account deletion through a chain of dialogs: clicking the delete_me preference shows a
 * warning, its positive button opens a confirmation dialog with a text field, and only text equal
 * to DELETE_CONFIRMATION sends the delete request to ServerAPI. A progress callback reports the
 * result; on success the local account is cleared through AccountProvider and the user is offered
 * a fresh start through the Start activity. Analytics events are recorded at each step: warning
 * shown, proceed, cancel, failed confirmation and new identity.
 */
package com.jaldelor.hookt.preferences.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.activity.base.BaseHooktPreferenceActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.dialog.ProgressDialogApiServerCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;

public final class AccountPreferences extends BaseHooktPreferenceActivity implements
        Preference.OnPreferenceClickListener {

    private static final String DELETE_ME = "delete_me";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.account_preferences);

        final Preference deleteMePreference = findPreference(DELETE_ME);
        // If the XML has no delete_me item, the screen still shows but nothing can start the
        // deletion flow.
        if (null == deleteMePreference)
            return;

        deleteMePreference.setOnPreferenceClickListener(this);
    }

    /*
     * OnPreferenceClickListener implementation
     */

    public boolean onPreferenceClick(Preference preference) {

        showWarningDialog();
        return true;
    }

    private void showWarningDialog() {

        // One listener serves both buttons; anything but the positive button, including cancel,
        // just closes the dialog.
        DialogInterface.OnClickListener onAction = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE != which)
                    return;

                proceedToDeleteAccount();
            }
        };

        TwoButtonDialog.show(this, R.string.delete_account,
                R.string.delete_account_warning, R.string.delete, onAction, R.string.cancel, onAction, true);

        Analytics.deleteAccountWarningShown();
    }

    private void proceedToDeleteAccount() {

    	Analytics.deleteAccountWarningProceed();

        final View v = LayoutInflater.from(this).inflate(R.layout.delete_account_confirm_dialog, null);
        // Runs before setView, so the lighter text colour is already in place when the dialog
        // first shows.
        adjustDialogForOldDevicesMaybe(v);

        final EditText confirmation = (EditText) v.findViewById(android.R.id.edit);

        DialogInterface.OnClickListener onAction = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE != which) {
                	Analytics.deleteConfirmationCancelled();
                	return;
                }

                checkConfirmation(confirmation.getText());
            }
        };
        // setCancelable(false) keeps back from dismissing the dialog, so every exit goes through a
        // button and is either logged as cancelled or checked.
        new AlertDialog.Builder(this).setTitle(R.string.delete_account).setView(v)
                .setCancelable(false).setPositiveButton(R.string.delete, onAction)
                .setNegativeButton(R.string.cancel, onAction).show();
    }

    private void checkConfirmation(CharSequence str) {
        final boolean wasEmpty = TextUtils.isEmpty(str);
        // The match is exact and case-sensitive, so for example "Remove me" or "remove me " fails;
        // empty input is reported separately through wasEmpty.
        if (wasEmpty || !TextUtils.equals(str, DELETE_CONFIRMATION)) {
        	Analytics.deleteConfirmationFailed(wasEmpty);
            SingleButtonDialog.show(this, R.string.invalid_text,
                    R.string.confirmation_doesnt_match, true);
            return;
        }

        deleteAccount();
    }

    private void deleteAccount() {

        final ProgressDialogApiServerCallback callback = new ProgressDialogApiServerCallback(this,
                R.string.deleting_your_account, false) {

            @Override
            protected void processSuccess(Object... extra) {
                accountDeleted();
            }

            @Override
            protected void processFailure(int status, int exceptionResId, Object... extra) {

                // A failure only tells the user to retry; the local account and this screen are
                // left as they were.
                SingleButtonDialog.show(AccountPreferences.this, R.string.cannot_delete_account, 
                        R.string.error_deleting_account_retry, true);
            }

        };

        // The progress dialog is shown before the request is issued; the callback then receives
        // processSuccess or processFailure for that request.
        callback.show();
        ServerAPI.get().deleteAccount(callback);
    }

    private void accountDeleted() {

        // initiate account removal, and brand new identity.
        AccountProvider.get().accountDeleted();

        SingleButtonDialog.show(this, R.string.successfully_deleted,
                R.string.all_info_deleted_close_or_start_fresh, R.string.new_identity,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    	Analytics.newIdentityAfterAccountDeleted();

                        HooktApplication.signedOut();

                        // The application context is used, and Android requires
                        // FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
                        // context; the new_identity extra is set to true for Start to read.
                        final Context context = HooktApplication.get();
                        final Intent intent = new Intent(context, Start.class);
                        intent.putExtra("new_identity", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }, false);
    }

    private void adjustDialogForOldDevicesMaybe(View v) {
        // Returns at API level HONEYCOMB and above, so the text recolouring applies only to older
        // releases.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
            return;
        // pre-Honeycomb: use a lighter text color in the dialog
        final int textColor = getResources().getColor(R.color.text_light);
        ((TextView) v.findViewById(android.R.id.text1)).setTextColor(textColor);
    }

    /**
     * Text the user must type exactly in the confirmation field before the delete request is sent.
     */
    private static final String DELETE_CONFIRMATION = "remove me";
}
