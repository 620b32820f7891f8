/*
 * Shows an overlay where the user types a PIN, and hands the confirmed PIN back through a promise.
 * start opens the overlay on the activity and returns the promise of the Deferred made in the
 * constructor. Once the views are injected, a text watcher keeps the done button enabled only at
 * four or more characters. Pressing done stores the text and pops the overlay. onDetach then
 * closes the keyboard and resolves the deferred only if a PIN was stored, so backing out does not
 * resolve it.
 */
package com.jaldelor.hookt.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.jaldelor.android.ui.util.Keyboard;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.async.Deferred;
import com.jaldelor.hookt.async.Promise;
import com.jaldelor.hookt.fragment.base.BaseHooktOverlayFragment;

public final class ManualPinEntryOverlayFragment extends BaseHooktOverlayFragment {

	/**
	 * Shortest text that enables done. Three characters keep the button disabled, and four enable
	 * it.
	 */
	private static final int MIN_PIN_LENGTH = 4;

	@InjectView(R.id.pin_edit)
	EditText pinEdit;

	@InjectView(R.id.button_done)
	Button doneButton;

	@InjectView(R.id.verify_text)
	TextView tryAgain;

	/**
	 * Null until done is pressed, and onDetach treats a non-null value as the user's confirmation.
	 */
	private String pin;
	private Deferred<String> deferred;

	/**
	 * The deferred exists from construction, so the caller holds the promise before the fragment
	 * attaches.
	 */
	public static Promise<String> start(final BaseHooktFragmentActivity activity) {
		final ManualPinEntryOverlayFragment fragment = start(activity,
				ManualPinEntryOverlayFragment.class, true, null);

		return fragment.deferred;
	}

	public ManualPinEntryOverlayFragment() {
		super(R.layout.overlay_fragment_manual_pin_entry);
		deferred = new Deferred<>();
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A host that is not an AppCompatActivity would throw ClassCastException here.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) { return; }

        actionBar.setTitle(R.string.verify_enter_code_title);
        actionBar.setIcon(android.R.drawable.ic_secure);
    }

    @Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// This must run before the listeners below, because it fills pinEdit, doneButton and
		// tryAgain.
		Views.inject(this, view);

        pinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                setDoneButtonEnabledOrDisabled();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PIN is stored before popping so that onDetach finds it set.
                pin = pinEdit.getText().toString();
                popInCaseOfBackStack();
            }
        });

        // Sets the starting state, because the watcher fires only on later edits.
        setDoneButtonEnabledOrDisabled();

        final String fullText = getString(R.string.verify_didnt_receive_code);
        // The link backs out through the activity and is skipped when the activity is gone or
        // finishing. pin stays null on this path, so nothing is delivered.
        VerificationOverlayFragment.singleLinkify(tryAgain, fullText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
            }
        });
	}

    @Override
    public void onDetach() {
        super.onDetach();

        Keyboard.close(getHooktActivity());

        // deliver the entered pin only if the user confirmed it
        if (pin != null) {
            deferred.done(pin);
        }
    }

    private void setDoneButtonEnabledOrDisabled() {
        // Counts characters of any kind, not only digits.
        doneButton.setEnabled(pinEdit.getText().length() >= MIN_PIN_LENGTH);
    }
}
