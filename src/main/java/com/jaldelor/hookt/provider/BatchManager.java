/*
 * Collects ContentProviderOperations and applies them through ProviderUtils.applyBatch, for one
 * authority, in groups of at most batchSize. With autoApply, add flushes the list once it reaches
 * batchSize. apply sends whatever is left, split into slices, and then empties the list.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.jaldelor.android.core.util.Log;

import java.util.ArrayList;

public final class BatchManager
{
	private final Log.Tagged LOG = Log.tag("HooktDB");

	private final ContentResolver mResolver;
	public final int batchSize;
	public final boolean autoApply;
	public final String authority;

	private final ArrayList<ContentProviderOperation> mOperations;

	public BatchManager(final ContentResolver resolver, final int batchSize, final boolean autoApply,
		final String authority)
	{
		mOperations = new ArrayList<ContentProviderOperation>();
		mResolver = resolver;
		this.batchSize = batchSize;
		this.autoApply = autoApply;
		this.authority = authority;
	}

	public void add(ContentProviderOperation op)
	{
		mOperations.add(op);

		final int sz = mOperations.size();

		LOG.d("Batch size: %d", sz);

		if (!autoApply) return;

		// Auto-apply passes the whole accumulated list and then clears it.
		if (sz < batchSize) return;

		LOG.d("Auto applying batch since >= %d", batchSize);

		ProviderUtils.applyBatch(mResolver, mOperations, authority);
		clear();
	}

	public int size()
	{
		return mOperations.size();
	}

	public void clear()
	{
		mOperations.clear();
	}

	public void apply()
	{
		final int sz = mOperations.size();

		if (sz == 0) return;

		// The single-batch path clears mOperations before returning.
		if (sz <= batchSize)
		{
			LOG.d("Applying in single batch");
			ProviderUtils.applyBatch(mResolver, mOperations, authority);
			clear();
			return;
		}

		LOG.d("Applying in multiple batches");

		final int max = sz;
		int i = 0;
		int j = 0;
		int idx = 0;

		while (i < max)
		{
			idx++;
			// Example: batchSize 100 with 250 operations gives slices 0-100, 100-200 and 200-250.
			// batchSize must be positive: with 0, j equals i and the loop never advances.
			j = i + Math.min(batchSize, (max - i));

			LOG.d("Batch %d: %d - %d", idx, i, j);
			// The copy makes each batch its own ArrayList rather than a view on mOperations.
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(mOperations.subList(i, j));
			ProviderUtils.applyBatch(mResolver, batch, authority);
			i = j;
		}
		clear();
	}
}
