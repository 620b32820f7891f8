package com.jaldelor.hookt.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldelor.hookt.util.StickerManager;

/**
 * Data adapter for the sticker gallery of the fun drawer: one thumbnail per sticker, in the order
 * of StickerManager.STICKER_IDS.
 */
public class StickerDialogAdapter extends BaseAdapter
{
	private final Context mContext;
	private final StickerManager mStickerManager;

	public StickerDialogAdapter(Context context)
	{
		mContext = context;
		// getInstance fills StickerManager.STICKER_IDS, which the positions index.
		mStickerManager = StickerManager.getInstance(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView stickerView = (ImageView) convertView;
		if (stickerView == null)
		{
			stickerView = new ImageView(mContext);
			stickerView.setAdjustViewBounds(true);
			stickerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// A missing thumbnail gives null, which leaves the view empty.
		stickerView.setImageBitmap(mStickerManager.getStickerThumb(StickerManager.STICKER_IDS[position]));
		return stickerView;
	}

	@Override
	public int getCount()
	{
		return StickerManager.STICKER_IDS.length;
	}

	@Override
	public Object getItem(int position)
	{
		return StickerManager.STICKER_IDS[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
