/*
 * Shows an overlay that asks for a phone number, sends it for verification and reports the
 * verified account back to the caller of start. start stores the trigger in the arguments and
 * returns the fragment's Deferred. onDetach resolves that Deferred with the account info only if
 * the account is verified by then, and otherwise logs a cancellation. onViewCreated binds the
 * views and wires up the country spinner, the phone-field watchers and the buttons.
 * normalizedPhoneNumberDigits is the shared state: the watchers update it, and the verify and PIN
 * flows read it. Verification outcomes return to VerifyingDialogFragmentComplete, which chooses a
 * fallback route: manual PIN entry, the voice-call prompt, or an analytics event.
 */
package com.jaldelor.hookt.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.ui.util.Keyboard;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.adapter.CountrySpinnerAdapter;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.async.Deferred;
import com.jaldelor.hookt.async.Listener;
import com.jaldelor.hookt.async.Promise;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.AuthConstants;
import com.jaldelor.hookt.auth.AuthError;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.fragment.base.BaseHooktOverlayFragment;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.ui.PhoneNumberFormattingTextWatcher;
import com.jaldelor.hookt.util.Country;
import com.jaldelor.hookt.util.PhoneNumberUtils;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

public class VerificationOverlayFragment extends BaseHooktOverlayFragment
                                         implements AdapterView.OnItemSelectedListener {

	/**
	 * Bundle key under which start stores the trigger's string form. onViewCreated reads it back
	 * from here.
	 */
	private static final String ARG_TRIGGER		= "arg_verification_trigger";
	
	@InjectView(R.id.scrollview)
	ScrollView	scrollView;
	
	@InjectView(R.id.verify_text)
	TextView	verifyText;
	
	@InjectView(R.id.verify_code_receive_text)
	TextView	codeReceiveText;
	
	@InjectView(R.id.verify_have_code_text)
	TextView	haveCodeText;
	
	@InjectView(R.id.verify_terms_of_service_text)
	TextView	termsOfServiceText;
	
	@InjectView(R.id.verify_button)
	Button		verifyButton;
	
	@InjectView(R.id.country_spinner)
	Spinner		countrySpinner;
	
	@InjectView(R.id.phone_number_edit)
	EditText	phoneNumberEdit;
	
	@InjectView(R.id.verify_number)
	TextView	verifyNumber;
	
	/**
	 * Digits of the entered number, normalized for the selected country and shown with a leading
	 * "+". They start as the device's own number or an empty string, and they are what
	 * verification and PIN confirmation send.
	 */
	private String							normalizedPhoneNumberDigits;
	/**
	 * Kept so that the previous formatter can be removed before a new one is added when the
	 * country changes.
	 */
	private PhoneNumberFormattingTextWatcher	phoneNumberFormattingTextWatcher;
	
	/**
	 * Holds UNKNOWN's string form until onViewCreated replaces it, which happens only when the
	 * arguments carry a trigger.
	 */
	private String trigger = VerificationTrigger.UNKNOWN.toString();
	
	/**
	 * Shows the overlay through the base start helper and returns its Deferred as a Promise. The
	 * shown code resolves it only in onDetach, and only when the account is verified at that
	 * moment.
	 */
	public static Promise<User.AccountInfo> start(BaseHooktFragmentActivity activity, VerificationTrigger trigger, boolean cancelable) {
		Bundle b = new Bundle();
		b.putString(ARG_TRIGGER, trigger.toString());
		VerificationOverlayFragment frag = start(activity, VerificationOverlayFragment.class, cancelable, b);
		
		return frag.deferred;
	}
	
	public VerificationOverlayFragment() {
		super(R.layout.overlay_fragment_verification);
	}
	
	/**
	 * Created together with the fragment, so start can return it before any lifecycle callback
	 * runs.
	 */
	private Deferred<User.AccountInfo> deferred = new Deferred<User.AccountInfo>();
	/**
	 * One shared listener serves both the verify flow and manual PIN confirmation, so both routes
	 * end in the same outcome handling.
	 */
	private Listener<VerifyingDialogFragment.Outcome> verifyingDialogFragmentComplete = new VerifyingDialogFragmentComplete();
	
	/**
	 * Bus handler: an account update marked verified calls popInCaseOfBackStack, and unverified
	 * updates are ignored. If that detaches the fragment, onDetach resolves the Deferred.
	 */
	@Subscribe
	public void when(User.AccountInfo accountInfo) {
		if (accountInfo.isVerified())
			popInCaseOfBackStack();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Closes the keyboard so it does not stay over the activity once the overlay leaves.
		Keyboard.close(getHooktActivity());
		
		// Verification is checked at detach time rather than taken from a stored outcome. Any
		// route that verified the account therefore resolves the promise: the verify dialog, PIN
		// entry or the bus event.
		if (AccountProvider.isVerified()) {
			deferred.done(AccountProvider.info());
		} else {
			Analytics.verificationCancelled(AccountProvider.info());
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assumes the host activity is an AppCompatActivity. A missing action bar is simply
		// skipped.
		final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.verify_confirm_your_identity);
			actionBar.setIcon(android.R.drawable.ic_secure);
		}
		
		// Logs a prompt event on every onCreate, including each time the fragment is re-created.
		Analytics.verificationPrompt(AccountProvider.info());
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// inject our views
		Views.inject(this, view);
		
        // default the phone number to the device's own normalized number, if known
        normalizedPhoneNumberDigits = StringUtils.defaultString(PhoneNumberUtils.tryGetNormalizedDevicePhoneNumberDigits(getActivity()));
        
        // set up action text
        singleLinkify(haveCodeText, getString(R.string.verify_already_have_code), new View.OnClickListener() {
        	
        	@Override
        	public void onClick(final View v) {
        		startManualPinEntry();
        	}
        });
        
        // toggle "i have a code"
        toggleHaveCodeOption(AccountProvider.needsPinToVerify());
        
        // determine trigger
        trigger = StringUtils.defaultString(getArguments().getString(ARG_TRIGGER), trigger);
        
        // setup terms of service
        termsOfServiceText.setLinksClickable(false);
        // Links in the HTML are made non-clickable so that the whole text acts as one tap target,
        // which opens the terms URL.
        termsOfServiceText.setText(Html.fromHtml(getString(R.string.verify_terms_of_service)));
        termsOfServiceText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.verify_terms_of_service_url))));
			}
		});
        
        // setup country spinner
        countrySpinner.setAdapter(new CountrySpinnerAdapter(getActivity()));
        // The fragment itself listens for country selection so that it can rebuild the formatter.
        countrySpinner.setOnItemSelectedListener(this);
        
        // setup phone number actions
        phoneNumberEdit.setOnEditorActionListener(new PhoneNumberActionListener());
        // Recomputes the digits on every edit. This watcher stays for the fragment's lifetime,
        // while the formatter watcher gets swapped out.
        phoneNumberEdit.addTextChangedListener(new PhoneNumberEditWatcher());
        // Sets the label shown on the keyboard's action key.
        phoneNumberEdit.setImeActionLabel(getString(R.string.send), KeyEvent.KEYCODE_ENTER);
        
        // set default phone number
        updatePhoneNumberFormatter();
        // Setting the text fires both watchers. The formatter just added reformats the default
        // number, and PhoneNumberEditWatcher recomputes the digits and enables or disables the
        // verify button.
        phoneNumberEdit.setText(normalizedPhoneNumberDigits);
        updateNumberVerificationText();
        
        // verify button
        verifyButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(final View v) {
        		// Goes through the voice-option check rather than straight to verification.
        		startVerifyWithPossibleShowVoiceOption();
        	}
        });
	}
	
	/**
	 * Prefixes the digits with a plus, so "12345" is shown as "+12345". An empty string clears the
	 * line.
	 */
	private void updateNumberVerificationText() {
		if (normalizedPhoneNumberDigits.length() > 0) {
			verifyNumber.setText("+" + normalizedPhoneNumberDigits);
		} else {
			verifyNumber.setText(null);
		}
	}
	
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Swaps in a formatter for the new country, then writes the current text back into the
		// field. The rewrite fires the watchers, so the number is reformatted and its digits
		// renormalized for that country.
		updatePhoneNumberFormatter();
		phoneNumberEdit.setText(phoneNumberEdit.getText());
	}
	
	private void toggleHaveCodeOption(final boolean enabled) {
		// Both lines are shown or hidden together, and GONE also frees their space. The done
		// handler treats haveCodeText being GONE as meaning no have-code route is visible.
		final int visibility = enabled ? View.VISIBLE: View.GONE;
		codeReceiveText.setVisibility(visibility);
		haveCodeText.setVisibility(visibility);
	}
	
	/** Helper method which only allows one clickable <a> tag in the entire TextView string */
	public static void singleLinkify(final TextView textView,
										   final String html,
										   final View.OnClickListener listener) {
		// Copies the parsed plain text and every span onto a new SpannableString at the same
		// offsets and flags. The styling is kept, but no link movement is set, so taps reach the
		// view's click listener instead of any URL.
		final Spanned spanned = Html.fromHtml(html);
		// carry-forward the html spans, but just pass click along, since we're not truly linking to a URL anyway, we just want a click
		final SpannableString ss = new SpannableString(spanned.toString());
		final int length = spanned.length();
		for(final Object span : spanned.getSpans(0, length, Object.class)) {
			ss.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span), spanned.getSpanFlags(span));
		}
		textView.setText(ss);
		
		// ignore span clicks and always allow parent to set a click handler for the item
		textView.setOnClickListener(listener);
	}
	
	private void updatePhoneNumberFormatter() {
		// Is null on the first call from onViewCreated. Removing the old formatter first stops two
		// formatters from reformatting the same text.
		if (phoneNumberFormattingTextWatcher != null) {
			phoneNumberEdit.removeTextChangedListener(phoneNumberFormattingTextWatcher);
		}
		
		// Falls back to the device country when no Country is selected, for example before the
		// spinner's first selection.
		final String selectedCountry = getSelectedCountry();
		phoneNumberFormattingTextWatcher = new PhoneNumberFormattingTextWatcher(selectedCountry);
		phoneNumberEdit.addTextChangedListener(phoneNumberFormattingTextWatcher);
	}
	
	/**
	 * Derives the digits from the raw text and the selected country on every edit, refreshes the
	 * "+digits" line, and enables the verify button only for a usable number. The other two
	 * callbacks do nothing.
	 */
	private final class PhoneNumberEditWatcher implements TextWatcher {

		@Override
		public synchronized void afterTextChanged(final Editable s) {
			normalizedPhoneNumberDigits = PhoneNumberUtils.getNormalizedDigits(getActivity(), s.toString(), getSelectedCountry());
			
			updateNumberVerificationText();
			
			verifyButton.setEnabled(AuthConstants.isPhoneNumberUsableForVerification(normalizedPhoneNumberDigits));
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }
	}
	
	/**
	 * Handles only the phone field. Once the keyboard is hidden, it returns true even for an
	 * unusable number, so the confirm action is consumed either way.
	 */
	private final class PhoneNumberActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			
			if (v != phoneNumberEdit) {
				return false;
			}
			
	    	if (!isConfirm(actionId, event)) {
	    		return false;
	    	}
	    	Device.hideSoftKeyboard(getActivity(), v);
	    	
	    	if (AuthConstants.isPhoneNumberUsableForVerification(normalizedPhoneNumberDigits)) {
	    		startVerifyWithPossibleShowVoiceOption();
	    	}
	    	
	    	return true;
		}
		
	    /**
	     * Accepts IME_ACTION_SEND, or a hardware Enter key-down, which arrives as IME_NULL with a
	     * non-null event. A key-up, or any other action, returns false.
	     */
	    private boolean isConfirm(final int actionId, final KeyEvent event) {
	    	if (EditorInfo.IME_ACTION_SEND == actionId) {
	    		return true;
	    	}
	    	return (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
	    }
	}
	
	/**
	 * With nothing selected, the current formatter stays in place, and getSelectedCountry falls
	 * back to the device country.
	 */
	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		
	}
	
	/** Get the currently selected country abbreviation */
	private String getSelectedCountry() {
		// Returns the abbreviation when the selected item is a Country. A null item or any other
		// type yields the device's country instead.
		final Object selectedItem = countrySpinner.getSelectedItem();
		return (selectedItem instanceof Country) ? ((Country)selectedItem).Abbreviation : Device.getCountry(getActivity());
	}
	
    /**
     * Opens PIN entry. The code entered there is confirmed against normalizedPhoneNumberDigits as
     * read at that moment, and the result goes to the shared listener. Failures of PIN entry
     * itself are ignored.
     */
    private void startManualPinEntry() {
    	ManualPinEntryOverlayFragment.start(getHooktActivity())
    								 .completed(new Listener<String>() {

										@Override
										public void done(final String code) {
											VerifyingDialogFragment.confirm(getHooktActivity(), normalizedPhoneNumberDigits, code)
																   .completed(verifyingDialogFragmentComplete);
										}

										@Override
										public void failed(final Exception e) {
										}
    	}); 
    }
    
    /**
     * Sends the current digits together with the trigger string taken from the arguments.
     */
    private void startVerify() {
    	VerifyingDialogFragment.start(getHooktActivity(), normalizedPhoneNumberDigits, trigger)
    						   .completed(verifyingDialogFragmentComplete);
    }
    
    /**
     * If a voice call would be allowed on the next request, the user first sees a three-way
     * prompt. Otherwise the request is sent directly.
     */
    private void startVerifyWithPossibleShowVoiceOption() {
        // check if voice will be allowed and inform the user as a feature
        if (AccountProvider.isVoiceAllowedOnNextRequest()) {
        	showVoiceOption();
        } else {
        	startVerify();
        }
    }
    
    private void showVoiceOption() {
    	final DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		};
		final DialogInterface.OnClickListener onHaveCodeClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				startManualPinEntry();
			}
		};
		final DialogInterface.OnClickListener onCallClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				startVerify();
			}
		};
		
	    new AlertDialog.Builder(getActivity())
	    	.setTitle(R.string.voice_prompt_title)
	    	.setMessage(getString(R.string.voice_prompt, phoneNumberEdit.getText().toString()))
	    	.setCancelable(true)
	    	.setNegativeButton(R.string.cancel, onCancelClickListener)
	    	.setNeutralButton(R.string.verify_i_have_a_code, onHaveCodeClickListener)
	    	.setPositiveButton(R.string.call_me, onCallClickListener)
	    	.show();
    }
	
	/** called when the verifying dialog finishes, with an outcome or an error */
	private final class VerifyingDialogFragmentComplete implements Listener<VerifyingDialogFragment.Outcome> {
		
		@Override
		public void done(final VerifyingDialogFragment.Outcome outcome) {
			// Stops auto-PIN before any fallback is chosen. Outcomes other than CANCELED, MANUAL
			// and TIMEOUT only refresh the have-code lines further down.
			AccountProvider.get().stopAutoPin();
			
			// Must be computed before toggleHaveCodeOption below changes the visibility. It is
			// true only when a PIN is needed and haveCodeText is GONE, and then cancel and timeout
			// open PIN entry directly.
			final boolean noPhoneVisible = AccountProvider.needsPinToVerify() && (haveCodeText.getVisibility() == View.GONE);
	    	
			// explicitly canceled and has no phone visible, provide alternative route
			if (outcome == VerifyingDialogFragment.Outcome.CANCELED && noPhoneVisible) {
				startManualPinEntry();
			}
			
			// manual entry requested, so provide alternative route
			if (outcome == VerifyingDialogFragment.Outcome.MANUAL) {
				startManualPinEntry();
			}
			
			// timed out so prompt alternative route
	    	if (outcome == VerifyingDialogFragment.Outcome.TIMEOUT) {
	        	// The voice prompt takes priority over PIN entry. A cancellation event is logged
	        	// only when neither route is available.
	        	if (AccountProvider.isVoiceAllowedOnNextRequest()) {
	        		showVoiceOption();
	        	} else if (noPhoneVisible) {
	        		startManualPinEntry();
	        	} else {
	        		// for timeout and no alternative, there isn't much else we can do. :(
	        		Analytics.verificationCancelled(AccountProvider.info());
	        	}
	    	}
			
			// Re-syncs the have-code lines with the current account state after every outcome.
			toggleHaveCodeOption(AccountProvider.needsPinToVerify());
		}
		
		@Override
		public void failed(final Exception ex) {
			// Maps the exception to an AuthError and shows its dialog. Clicking a button on a
			// wrong-PIN dialog reopens PIN entry, and for any other error it logs a failure.
			final AuthError authError = AuthError.from(ex);
			
			authError.showDialog(getActivity(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (authError == AuthError.PIN_WRONG) {
						startManualPinEntry();
					} else {
						Analytics.verificationFailed(AccountProvider.info(), authError);
					}
				}
			});
			
			// Runs right after the error dialog is shown, not after its click, so the visibility
			// updates while the dialog is still open.
			toggleHaveCodeOption(AccountProvider.needsPinToVerify());
		}
	}
}
