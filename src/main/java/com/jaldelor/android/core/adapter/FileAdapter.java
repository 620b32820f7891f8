package com.jaldelor.android.core.adapter;

import android.os.FileObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Adapter which can be bound to nearly any adapterview. uses no other UI
 * elements other than those returned. <br/>
 * <br/>
 * uses {@link FileObserver} to detect changes to data
 * 
 * @see #getView(int, View, ViewGroup)
 * 
 */
public abstract class FileAdapter extends BaseAdapter
{
	private File[] mFiles = null;
	private final File mRoot;
	private final FileFilter mFilter;
	private final FileObserver mObserver;
	private final Comparator<File> mComparator;

	public FileAdapter(File file, FileFilter filter, Comparator<File> comparator)
	{
		mFilter = filter;
		mRoot = file;
		mObserver = new DefaultFileObserver(mRoot.getAbsolutePath());
		mComparator = comparator;
		mFiles = listSortedFiles();
		mObserver.startWatching();
	}

	public FileAdapter(String root, FileFilter filter, Comparator<File> comparator)
	{
		this(new File(root), filter, comparator);
	}

	private File[] listSortedFiles()
	{
		File[] files = mRoot.listFiles(mFilter);
		// listFiles returns null when the root is missing or not a directory
		if (files != null)
			Arrays.sort(files, mComparator);
		return files;
	}

	private synchronized void refreshFileList()
	{
		final File[] files = listSortedFiles();
		runOnForeground(new Runnable()
		{
			@Override
			public void run()
			{
				mFiles = files;
				FileAdapter.this.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void notifyDataSetInvalidated()
	{
		mObserver.stopWatching();
		super.notifyDataSetInvalidated();
	}

	@Override
	public int getCount()
	{
		return mFiles == null ? 0 : mFiles.length;
	}

	@Override
	public Object getItem(int item)
	{
		return mFiles[item];
	}

	@Override
	public long getItemId(int id)
	{
		return id;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	/**
	 * runs the given task on the foreground (UI) thread
	 */
	protected abstract void runOnForeground(Runnable runnable);

	/**
	 * looks in its folder for changes to files it's watching. if anything
	 * happens to a file, it simply refreshes its file list.
	 * 
	 */
	private class DefaultFileObserver extends FileObserver
	{
		/** modifications, creations, deletions and moves */
		private static final int DEFAULT_MASK = FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
				| FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;

		public DefaultFileObserver(String path)
		{
			super(path, DEFAULT_MASK);
		}

		@Override
		public void onEvent(int event, String path)
		{
			refreshFileList();
		}
	}
}
