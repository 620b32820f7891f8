/*
 * Queues ContentValues for one URI and inserts them through ProviderUtils.bulkInsert in calls of
 * at most 300 rows. The public methods synchronize on the instance, so an add from another thread
 * waits while an insert runs. The queue is emptied after every insert, whether or not it succeeds,
 * and the result is the sum of the counts from each call.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;

import java.util.ArrayList;

public final class BulkInserter
{
	private final Log.Tagged LOG = Log.tag("HooktDB");

	private static final int MAX_BULK_SIZE = 300;

	public final Uri uri;
	private final ArrayList<ContentValues> mValues;

	public BulkInserter(final Uri forUri)
	{
		uri = forUri;
		mValues = new ArrayList<ContentValues>();
	}

	public synchronized void add(ContentValues values)
	{
		// Null or empty values are ignored.
		if (values == null || values.size() == 0) return;

		mValues.add(values);
	}

	public synchronized int insert(final ContentResolver resolver)
	{
		final int total = mValues.size();

		if (total == 0) return 0;

		try
		{
			// we can't do this in a single call
			if (total > MAX_BULK_SIZE) return insertInChunks(resolver);

			// one single attempt at bulk insert
			return tryInsert(resolver, mValues);
		}
		finally
		{
			// prevent inserting the same data multiple times
			mValues.clear();
		}
	}

	public synchronized void clear()
	{
		mValues.clear();
	}

	private int insertInChunks(final ContentResolver resolver)
	{
		int rc = 0;
		final int total = mValues.size();
		int chunkSize;
		int index = 0;

		while (index < total)
		{
			// Example: 700 queued rows give chunks of 300, 300 and 100 at offsets 0, 300 and 600.
			chunkSize = Math.min(MAX_BULK_SIZE, total - index);

			LOG.d("creating batch of %d at offset %d of %d total entries",
				chunkSize, index, total);

			rc += tryInsert(resolver,
				new ArrayList<ContentValues>(mValues.subList(index,
					index + chunkSize)));

			index += chunkSize;
		}

		return rc;
	}

	private int tryInsert(final ContentResolver resolver,
		final ArrayList<ContentValues> values)
	{
		try
		{
			return ProviderUtils.bulkInsert(resolver, uri, values);
		}
		catch (SQLiteException e)
		{
			// If the helper returns instead of throwing, the failed call counts as 0 inserted rows
			// and later chunks still run.
			DebugUtils.logThenFailOrRethrow("HooktDB", e);
			return 0;
		}
	}
}
