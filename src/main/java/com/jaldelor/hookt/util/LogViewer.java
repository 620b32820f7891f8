/*
 * Shows debug log lines in a list, one row per line, with a menu to switch between the external
 * debug file and the internal log, reload, jump to the last row, or clear the current log after
 * confirmation. Each line is wrapped in a one-entry map under KEY_LOG_LINE, which the adapter
 * binds to the row's text view. mShowExternal decides both which log is loaded and which one the
 * clear action deletes.
 */
package com.jaldelor.hookt.util;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleAdapter;

import com.jaldelor.hookt.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LogViewer extends ListActivity
{
    // Values for mapping data to views.
    private static final String KEY_LOG_LINE = "logline";

    // data for list.
    ArrayList<HashMap<String, String>> mLogData = new ArrayList<HashMap<String, String>>();

    // Adapter for the list.
    SimpleAdapter mAdapter = null;

    /**
     * Starts true, so the first load after creation shows the external debug file.
     */
    private boolean mShowExternal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up the list adapter.
        mAdapter = new SimpleAdapter(
                this, mLogData, R.layout.debug_log_list_item, new String[] { KEY_LOG_LINE }, new int[] { R.id.debugText });
        // The adapter must exist before loadLog, which calls notifyDataSetChanged on it.
        setListAdapter(mAdapter);
        loadLog();
    }

    private void loadLog()
    {
        // Clear old data.
        mLogData.clear();

        // Get the log and add each line to the log data.
        final ArrayList<String> logData = airGLogger.getLogFromDebugFile(this, mShowExternal);
        // A null result leaves the list empty after the clear above.
        if (logData != null)
            for (String logLine : logData) {
                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put(KEY_LOG_LINE, logLine);
                mLogData.add(hash);
            }

        // Notify the adapter of the change.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.log_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean responded = true;
        switch (item.getItemId()) {

        case R.id.externalLog:
            mShowExternal = true;
            loadLog();
            break;

        case R.id.internalLog:
            mShowExternal = false;
            loadLog();
            break;

        case R.id.reloadLog:
            loadLog();
            break;
            
        case R.id.lastLine:
        	// Posted to the list view so the selection runs on its message queue after the current
        	// menu handling finishes.
        	getListView().post(new Runnable() {
        		public void run() {
        			getListView().setSelection(mAdapter.getCount() - 1);
        		}
        	});
        	break;

        case R.id.clearLog:
        	airGDialog.buildTwoButtonDialog(this,
					"Clear log",
					"Are you sure to clear all logs",
					"Clear log",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		                    if (mShowExternal)
		                    	airGLogger.deleteDebugLogFile();
		                    else
		                    	airGLogger.deleteInternalLog(LogViewer.this);
		                    
		                    // Reloads so the list shows the log as it is after deletion.
		                    loadLog();
        				}
        			},
        			"Cancel",
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {}
        			},
        			true, true, true
        			);
            break;

        default:
            // Unhandled items return false so the framework can handle them.
            responded = false;
        }

        return responded;
    }

}
