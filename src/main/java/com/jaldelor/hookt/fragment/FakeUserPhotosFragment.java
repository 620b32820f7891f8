package com.jaldelor.hookt.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;

/**
 * The photos tab of someone who is not a friend: the same grid as UserPhotosFragment, filled with
 * placeholder photos instead of the user's own, as FakeWallFragment does for posts.
 */
public final class FakeUserPhotosFragment extends BaseHooktFragment {
	/**
	 * Three rows of the two-column grid.
	 */
	private static final int FAKE_PHOTO_COUNT = 6;

	private int mImagePadding;
	private int mImageWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_photo_grid, container, false);

		// Sized as in UserPhotosFragment: two cells per screen width, each with 1/60 of the width
		// as padding.
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		mImagePadding = Math.round(metrics.widthPixels / 60);
		mImageWidth = metrics.widthPixels / 2 - 2 * mImagePadding;

		final GridView gv = (GridView) view.findViewById(android.R.id.list);
		gv.setAdapter(new FakePhotoAdapter());
		gv.setEmptyView(view.findViewById(android.R.id.empty));

		return view;
	}

	private class FakePhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return FAKE_PHOTO_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null)
				return convertView;

			final ImageView iv = new ImageView(parent.getContext());
			iv.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);
			iv.setLayoutParams(new AbsListView.LayoutParams(mImageWidth, mImageWidth));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageResource(R.drawable.default_photo);
			return iv;
		}
	}
}
