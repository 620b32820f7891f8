/*
 * Shows a dialog that the user cannot cancel, titled with hookt_wiped and offering two buttons,
 * both handled by this class's onClick. The positive button broadcasts a kick-out, resets
 * ServerEventsReceiver and ends the process. The negative button opens the FAQ address through an
 * ACTION_VIEW intent.
 */
package com.jaldelor.hookt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jaldelor.hookt.Constants;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.fragment.base.BaseHooktDialogFragment;
import com.jaldelor.hookt.model.ServerEventsReceiver;

public class AccountDeletedDialogFragment extends BaseHooktDialogFragment
                                       implements DialogInterface.OnClickListener {
    public static void start(final BaseHooktFragmentActivity fragmentActivity) {
        start(AccountDeletedDialogFragment.class, fragmentActivity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_hookt_full_screen_dialog);
        // With cancel turned off, back presses and outside taps cannot dismiss the dialog, so the
        // user must choose a button.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final FragmentActivity activity = this.getActivity();
        return new AlertDialog.Builder(activity)
        .setTitle(R.string.hookt_wiped)
        .setMessage(R.string.hookt_wiped_message)
        .setPositiveButton(R.string.relaunch, this)
        .setNegativeButton(R.string.more_info, this)
        .create();
    }

    public void onClick(final DialogInterface dialog, final int which)
    {
        if(Dialog.BUTTON_POSITIVE == which) {
            // The application context is used for the broadcast and the reset, and both run before
            // exiting so they are issued while the process is still alive.
            final Context context = this.getActivity().getApplicationContext();
            ServerEventsReceiver.broadcastKickedOut(context, false);
            ServerEventsReceiver.reset(context);
            System.exit(0);     // end this process quickly
        }
        else {
            this.startActivity(new Intent(Intent.ACTION_VIEW,Constants.HOOKT_FAQ_URL));
        }
    }
}
