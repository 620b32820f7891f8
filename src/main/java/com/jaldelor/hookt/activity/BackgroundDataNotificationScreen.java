/*
 * Shows a warning dialog that background data is off, then closes. The activity has no layout of
 * its own and only hosts the dialog. The dialog offers a do-not-remind check box, which is saved
 * to session preferences on each toggle, a button that opens the system sync settings, and an
 * ignore button; each of these exits, and cancelling too, finishes the activity.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;

public class BackgroundDataNotificationScreen extends Activity {

	private Dialog mBgDataDialog;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new dialog is built only when none is showing, so coming back to the activity does not
		// stack a second copy.
		if (mBgDataDialog == null || !mBgDataDialog.isShowing()) {
			mBgDataDialog = buildBgDataDialog();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before destruction stops the dialog's window from outliving the activity.
		if (mBgDataDialog != null && mBgDataDialog.isShowing()) {
			mBgDataDialog.dismiss();
		}
		mBgDataDialog = null;
		super.onDestroy();
	}

	private Dialog buildBgDataDialog() {
		Resources res = getResources();
		LinearLayout bgDataView = (LinearLayout) airGAndroidOS.getLayoutInflater(this)
				.inflate(R.layout.background_data_off_dialog, null);

		// do not ask again check box
		CheckBox doNotRemindCheckBox = (CheckBox) bgDataView
				.findViewById(R.id.bgOffDoNotRemindCheckbox);
		// The box starts from the stored choice, and each toggle writes straight back, so the
		// choice is kept even if the dialog is then cancelled.
		doNotRemindCheckBox.setChecked(SessionPreferences
				.getDoNotRemindBgDatOff(this));
		doNotRemindCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						SessionPreferences.setDoNotRemindBgDatOff(BackgroundDataNotificationScreen.this,
								isChecked);
					}
				});

		// edit settings... button
		Button btnEditSettings = (Button) bgDataView
				.findViewById(R.id.btnEditSettings);
		btnEditSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Edit settings pressed
				Intent settingIntent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
				startActivity(settingIntent);
				finish();
			}
		});

		Button btnIgnore = (Button) bgDataView.findViewById(R.id.btnIgnore);
		btnIgnore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		String title = res.getString(R.string.bg_data_dialog_title);
		AlertDialog.Builder dlgBldr = new AlertDialog.Builder(this);
		dlgBldr.setView(bgDataView);
		dlgBldr.setTitle(title);
		dlgBldr.setIcon(android.R.drawable.stat_sys_warning);
		// Pressing back and, through setCanceledOnTouchOutside, touching outside the dialog both
		// reach the cancel listener, which finishes the activity.
		dlgBldr.setCancelable(true);
		dlgBldr.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				Flurry.cancelDialog();
				finish();
			}
		});

		Dialog dlg = dlgBldr.create();
		dlg.setCanceledOnTouchOutside(true);
		// If showing fails, the activity finishes and null is returned, so mBgDataDialog holds no
		// dialog and onDestroy has nothing to dismiss.
		try {
			dlg.show();
		} catch (Exception e) {
			finish();
			dlg = null;
			airGLogger.e(e);
		}
		return dlg;
	}
}
