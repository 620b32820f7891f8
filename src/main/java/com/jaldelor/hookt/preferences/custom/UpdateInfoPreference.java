/*
 * Shows a settings entry describing an available app update. The update info is read once from
 * PreferenceStore when the preference is constructed. When it attaches, the title and summary come
 * from that info, or from fixed "no updates" strings if there is none. A click hands off to the
 * info's own view action, and no value is stored.
 */
package com.jaldelor.hookt.preferences.custom;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.preferences.PreferenceStore;

public final class UpdateInfoPreference extends Preference {

	private final UpdateInfo info;
	
	public UpdateInfoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		info = PreferenceStore.getUpdateInfo(context);
	}

	public UpdateInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		info = PreferenceStore.getUpdateInfo(context);
	}

	public UpdateInfoPreference(Context context) {
		super(context);
		info = PreferenceStore.getUpdateInfo(context);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onAttachedToHierarchy(android.preference.PreferenceManager)
	 */
	@Override
	protected void onAttachedToHierarchy(PreferenceManager pm) {
		// info is fixed at construction, so an update recorded later is not shown until this
		// preference is created again.
		if(info == null) {
			setTitle(R.string.hookt_updates);
			setSummary(R.string.no_updates_available);
		} else {
			setTitle(info.getTitle());
			setSummary(info.message);
		}
		super.onAttachedToHierarchy(pm);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onClick()
	 */
	@Override
	protected void onClick() {
		// With no update info, a click does nothing.
		if(info == null)
			return;
		
		info.view(getContext());
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

}
