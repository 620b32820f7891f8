/*
 * A settings category that, once attached to an activity, titles itself after the configured
 * server (for example "Production Server") and adds three rows in order: the job queue, the API
 * server URI, and the image server URI. Tapping the job queue row opens a dialog with ServerAPI's
 * executor description, so ServerAPI must have been created before that tap.
 */
package com.jaldelor.hookt.serverapi;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.hookt.Config;

/**
 * Displays server specific information 
 */
@SuppressWarnings("unused")
public final class ServerInfoPreferenceCategory extends PreferenceCategory
{
    public ServerInfoPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ServerInfoPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        
        // Title and rows are added on attach rather than in the constructors, since the rows need
        // a context from the attached screen.
        setTitle(Config.API_SERVER.name() + " Server");
        
        final Context context = getContext();
        
        addJobStatusInfo(context);
        addApiServerInfo(context);
        addImageManagerInfo(context);
    }

    private void addJobStatusInfo(final Context context) {
        final Preference pref = new Preference(context);
        
        pref.setTitle("Job Queue");
        pref.setSummary("Display current jobs statistics queue");
        
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SingleButtonDialog.show(context, preference.getTitle(), 
                        ServerAPI.get().getJobsStatus(), true);
                // Returning true marks the click as handled, so no further handling runs.
                return true;
            }
        });
        
        addPreference(pref);
    }

    private void addImageManagerInfo(final Context context) {
        final Preference pref = new Preference(context);
        pref.setTitle("ImageManager");
        pref.setSummary(Config.API_SERVER.ImageUri.toString());
        addPreference(pref);
    }

    private void addApiServerInfo(final Context context) {
        final Preference pref = new Preference(context);
        pref.setTitle("Api Server");
        pref.setSummary(Config.API_SERVER.ServerUri.toString());
        addPreference(pref);
    }
}
