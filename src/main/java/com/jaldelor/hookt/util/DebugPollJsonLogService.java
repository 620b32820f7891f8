/*
 * Appends a JSON payload to a debug file in the app's external files directory, with the work done
 * on the IntentService worker thread. The static log method puts the JSON text and the current
 * time into an intent and starts the service. onHandleIntent then appends one framed record: a
 * blank line, the header marker, an optional timestamp, the JSON, any extra lines, and the footer
 * marker. A request is dropped if the directory cannot be made or the JSON is empty.
 */
package com.jaldelor.hookt.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Appends the JSON of the poll to a file on external storage.
 */
public final class DebugPollJsonLogService extends IntentService {
	private static final String PATH = "debug/poll.json";

	private final Log.Tagged LOG = Log.tag("Inbox JSON");
	
	private static final String HEADER = "********** START **********";
	private static final String FOOTER = "********** END **********";
	public static final String EXTRA_JSON = "json";
	public static final	String EXTRA_TIME = "time";
	public static final	String EXTRA_MISC = "misc";
	
	public DebugPollJsonLogService() {
		super("DebugPollJSONLogService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final File file = new File(getExternalFilesDir(null), PATH);
		
		// This must succeed before the writer opens, because FileWriter does not create missing
		// parent directories.
		if (!ensureDirectoryExists(file.getParentFile())) {
			LOG.e("Log dir does not exist and could not be created. Dumping log request.");
			return;
		}
		
		LOG.d("Logging to %s", file.getAbsolutePath());
		
		final String json = intent.getStringExtra(EXTRA_JSON);
		
		// isEmpty covers both a missing extra (null) and an empty string.
		if (TextUtils.isEmpty(json)) {
			LOG.e("Empty JSON content. Dumping log request.");
			return;
		}
		
		try {
			// The true flag opens the file in append mode, so each record is added after the
			// earlier ones.
			final PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
			writer.println();
			writer.println(HEADER);
			
			// The default of -1 marks the time as absent; zero is skipped as well, because only
			// positive values print.
			final long ts = intent.getLongExtra(EXTRA_TIME, -1L);
			
			if (ts > 0L) {
				final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.CANADA);
				final String time = formatter.format(new Date(ts));
				writer.println(time);
			}
			
			writer.println(json.toString());

			// The log method never sets this extra, so only intents built elsewhere add these
			// lines.
			if (intent.hasExtra(EXTRA_MISC)) {
				final List<String> misc = intent.getStringArrayListExtra(EXTRA_MISC);
				
				for(final String m : misc)
					writer.println(m);
			}
			
			writer.println(FOOTER);
			writer.flush();
			writer.close();
			
			LOG.i("Wrote JSON content to '%s'.", file.getAbsolutePath());
			
		} catch (IOException e) {
			LOG.e("Exception occured while saving log: %s", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public static final void log(final Context context, final JSONObject json) {
		final Intent intent = new Intent(context, DebugPollJsonLogService.class);
		intent.putExtra(EXTRA_JSON, json.toString());
		intent.putExtra(EXTRA_TIME, System.currentTimeMillis());
		context.startService(intent);
	}
	
	/**
	 * Ensures that the given directory exists before continuing.
	 * If the directory doesn't exist, it will be created.
	 * If a file with the same name exists, it will be removed.
	 * 
	 * @return true if the directory exists upon completion, false otherwise.
	 */
	private boolean ensureDirectoryExists(final File dir) {
		if (dir.isDirectory())
			return true;
		
		// A plain file with this name would block mkdirs. The result of delete is unchecked, so if
		// deletion fails, mkdirs returns false.
		if (dir.exists())
			dir.delete();
		
		return dir.mkdirs();
	}
}
