package com.jaldelor.hookt.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.activity.PhotoCropActivity;
import com.jaldelor.hookt.activity.util.ActivityResultToken;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.PhotoPicker;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.util.FileUtils;

/**
 * The meaction step: the user takes a selfie with the front camera, crops it, and it is uploaded
 * as a new meaction. More can be taken until the pack is full; the second button goes on once
 * there is at least one.
 */
public class OnboardingMeactionFragment extends BaseHooktFragment implements OnboardingWizardStep {
	private static final String SAVED_SELFIE_TOKEN = "OnboardingMeactionFragment_selfie";
	private static final String SAVED_CROP_TOKEN = "OnboardingMeactionFragment_crop";
	/**
	 * Request codes of the camera and of the crop screen, told apart in onActivityResult.
	 */
	private static final int REQUEST_SELFIE = 1;
	private static final int REQUEST_CROP = 2;
	/**
	 * The slots of MeactionsPack.
	 */
	private static final int MAX_MEACTIONS = 8;

	private final Log.Tagged LOG = Log.tag("Meactions");

	protected OnboardingWizardActivity wizard = null;
	private ActivityResultToken selfieToken;
	private ActivityResultToken cropToken;

	private ImageView preview;
	private View progress;
	private Button take;
	private Button done;
	/**
	 * Page of the meaction card, sent to analytics when the user leaves: 2 before and 3 after a
	 * meaction was uploaded here.
	 */
	private int page = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The camera and crop screens may outlive this fragment, so their tokens are kept.
		if (null != savedInstanceState) {
			selfieToken = savedInstanceState.getParcelable(SAVED_SELFIE_TOKEN);
			cropToken = savedInstanceState.getParcelable(SAVED_CROP_TOKEN);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(SAVED_SELFIE_TOKEN, selfieToken);
		outState.putParcelable(SAVED_CROP_TOKEN, cropToken);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.onboarding_meaction_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The tutorial page before this one explained meactions, and the wizard shows the title.
		view.findViewById(android.R.id.title).setVisibility(View.GONE);
		view.findViewById(android.R.id.message).setVisibility(View.GONE);
		preview = (ImageView) view.findViewById(android.R.id.icon);
		progress = view.findViewById(android.R.id.progress);

		take = (Button) view.findViewById(android.R.id.button1);
		take.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selfieToken = PhotoPicker.start(OnboardingMeactionFragment.this, REQUEST_SELFIE, R.string.take_photo, true, true);
			}
		});

		done = (Button) view.findViewById(android.R.id.button2);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wizard.stepComplete();
			}
		});

		updateButtons();
	}

	@Override
	public synchronized void onAttach(Activity activity) {
		// The done button completes the step through the wizard.
		if (!(activity instanceof OnboardingWizardActivity)) {
			throw new IllegalArgumentException("activity is not an instance of OnboardingWizardActivity");
		}

		wizard = (OnboardingWizardActivity) activity;

		super.onAttach(activity);
	}

	@Override
	public synchronized void onDetach() {
		wizard = null;
		super.onDetach();
	}

	/**
	 * Taking is possible while the pack has a free slot and no upload runs; going on needs at
	 * least one meaction.
	 */
	private void updateButtons() {
		final int count = MeactionsPack.get(getActivity()).size();
		final boolean uploading = (View.VISIBLE == progress.getVisibility());

		take.setEnabled(!uploading && count < MAX_MEACTIONS);
		done.setEnabled(!uploading && count > 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (PhotoPicker.tryCompletion(selfieToken, requestCode, resultCode, data)) {
			// The selfie goes on to be cropped square; the crop result comes back as REQUEST_CROP.
			if (selfieToken.isDone() && null != selfieToken.getData()) {
				cropToken = PhotoCropActivity.start(this, REQUEST_CROP, selfieToken.getData());
			} else if (selfieToken.isFaulted()) {
				Toaster.alert(getActivity(), R.string.error_storage_write);
			}
			selfieToken = null;

		} else if (PhotoCropActivity.tryCompletion(cropToken, requestCode, resultCode, data)) {
			if (cropToken.isDone() && null != cropToken.getData()) {
				upload(cropToken.getData());
			} else if (cropToken.isFaulted()) {
				Toaster.alert(getActivity(), R.string.meaction_failed_to_save_retry);
			}
			cropToken = null;

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The crop result is a file Uri. A successful upload adds the meaction to MeactionsPack before
	 * the callback runs.
	 */
	private void upload(final Uri photo) {
		preview.setImageURI(photo);
		progress.setVisibility(View.VISIBLE);
		updateButtons();

		ServerAPI.get().uploadMeaction(new BaseServerApiCallback() {
			@Override
			public void onSuccess(Object... result) {
				LOG.i("Uploaded meaction");
				onUploadDone(true);
			}

			@Override
			public void onFailure(int error, int status, Object... data) {
				LOG.w("Meaction upload failed: %d/%d", error, status);
				onUploadDone(false);
			}
		}, FileUtils.uriToFile(getActivity(), photo),
				getActivity().getIntent().getStringExtra(BaseHooktFragmentActivity.EXTRA_REPLACE_MEACTION));
	}

	private void onUploadDone(final boolean success) {
		safeRunOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A result that arrives after detach is dropped.
				if (null == wizard)
					return;

				progress.setVisibility(View.GONE);
				if (success) {
					page = 3;
				} else {
					Toaster.alert(wizard, R.string.meaction_failed_to_save_retry);
				}
				updateButtons();
			}
		});
	}

	@Override
	public boolean onWizardNext() {
		return MeactionsPack.get(getActivity()).size() > 0;
	}

	@Override
	public boolean onBackPressed() {
		Analytics.cardMeaction(page);
		return true;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}
}
