/*
 * Update prompt parsed from server JSON with short keys. It is compared against the installed
 * version to decide whether it is newer, and turned into an intent that opens the Play Store for
 * Play installs or the given URL otherwise. The popped flag records whether the prompt was shown;
 * it round-trips through asJSON and the JSON constructor, so a saved copy remembers it.
 */
package com.jaldelor.hookt.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.hookt.preferences.PreferenceStore;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInfo {
	private static final String KEY_POPUP_SHOWN = "popped";
	
	public final String title;
	public final String message;
	public final String positiveLabel;
	public final String negativeLabel;
	
	public final String updateUrl;
	public final String version;
	public final boolean repeat;
	public final boolean forced;
	
	private boolean popupShown;
	
	public UpdateInfo(JSONObject in) throws JSONException {
		this.title = in.getString("tit");
		this.message = in.getString("txt");
		this.positiveLabel = in.getString("ok");
		this.negativeLabel = in.getString("ccl");
		this.updateUrl = in.getString("url");
		this.version = in.getString("version");
		// Flags are 1 for true; any other number, or a missing key, reads as false.
		this.repeat = 1 == in.optInt("rpt", 0);
		this.forced = 1 == in.optInt("frc", 0);
		this.popupShown = in.optBoolean(KEY_POPUP_SHOWN, false); 
	}
	
	public void view(final Context context) {	
		context.startActivity(getIntent(context));
	}
	
	public String getTitle() { 
		return String.format(Locale.ENGLISH, "Hookt %s", version);
	}
	
	public boolean isNewer(final Context context) {
		final String installedVersion = Device.getInstalledVersionName(context);
		return compareVersions(this.version, installedVersion) > 0;
	}
	
	public static int compareVersions(final String a, final String b) {
		// split takes a regular expression, so the dot is escaped.
		final String[] pa = a.split("\\.");
		final String[] pb = b.split("\\.");
		// Shorter versions are padded with 0, so 1.2 equals 1.2.0. Numeric parts compare as
		// numbers, so 1.10 beats 1.9 at the second part.
		for(int i = 0; i < Math.max(pa.length, pb.length); i++) {
			final String x = i < pa.length ? pa[i] : "0";
			final String y = i < pb.length ? pb[i] : "0";
			int c;
			try {
				c = Long.valueOf(x).compareTo(Long.valueOf(y));
			} catch(NumberFormatException e) {
				// A part that isn't a plain number, such as 2b, falls back to string order.
				c = x.compareTo(y);
			}
			if(c != 0)
				return c;
		}
		return 0;
	}
	
	public boolean hasNotified(final Context context) {
		final String lastNotifiedVersion = PreferenceStore.getLastNotifiedVersion(context);
		
		// Nothing stored means no notification has been recorded yet.
		if(TextUtils.isEmpty(lastNotifiedVersion))
			return false;
		
		// Only an exact match with the stored version counts, so a different version prompts
		// again.
		return this.version.equals(lastNotifiedVersion);
	}
	
	public Intent getIntent(final Context context) {
		switch(Device.getInstallSource(context)) {
		case GOOGLE_PLAY:
			return Device.getPlayStoreIntent(context, "com.jaldelor.hookt");
		default:
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(this.updateUrl));
			return i;			
		}
	}

	public void setPopupShown() {
		popupShown = true;
	}
	
	public boolean poppedUp() {
		return popupShown;
	}
	
	public JSONObject asJSON() {
		final JSONObject j = new JSONObject();
		
		try {
			j.put("tit", title);
			j.put("txt", message);
			j.put("ok", positiveLabel);
			j.put("ccl", negativeLabel);
			j.put("url", updateUrl);
			j.put("version", version);
			j.put("rpt", repeat ? 1 : 0);
			j.put("frc", forced ? 1 : 0);
			j.put(KEY_POPUP_SHOWN, popupShown);
		} catch(JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return j;
	}
	
	@Override
	public String toString() {
		return asJSON().toString();
	}
}
