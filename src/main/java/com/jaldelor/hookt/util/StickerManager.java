/*
 * Singleton that finds sticker images among the app's root assets and decodes them into bitmaps.
 * Construction reads the asset list into the static STICKER_IDS and records the display density.
 * getSticker then picks a full-size or thumbnail file by that density. Ids are uppercase names,
 * and lookups lowercase them to build asset file names.
 */
package com.jaldelor.hookt.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StickerManager {
	private static StickerManager sInstance = null;
	public static String[] STICKER_IDS = null;
	
	private int mDPI;
	private Context mContext;
	private AssetManager mAm;
	
	public static StickerManager getInstance(Context ctx) {
		if (sInstance == null)
			sInstance = new StickerManager(ctx);
		return sInstance;
	}
	
	private StickerManager(Context ctx)
	{
		mContext = ctx;
		mAm = mContext.getAssets();
		// STICKER_IDS stays null until the first getInstance call builds the instance.
		STICKER_IDS = getStickers();
		Display display = airGAndroidOS.getWindowManager(ctx).getDefaultDisplay(); 
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		mDPI = dm.densityDpi;
	}
	
	public int getDPI() {
		return mDPI;
	}
	
	public Bitmap getSticker(String id) {
		Bitmap sticker;
		InputStream in = null;
		try {
			BitmapDrawable bmp;
			// Above medium density, id "CAT" opens "cat.png"; at medium or lower density it opens
			// "cat_thumb.png".
			if (mDPI > DisplayMetrics.DENSITY_MEDIUM) {
				in = mAm.open(id.toLowerCase() + ".png");
				bmp = new BitmapDrawable(in);
			}
			else {
				in = mAm.open(id.toLowerCase() + "_thumb.png");
				bmp = new BitmapDrawable(in);
			}
			sticker = bmp.getBitmap();
		} catch (IOException e) {
			// A missing asset returns null rather than throwing.
			airGLogger.d("couldn't find sticker:%s", id);
			sticker = null;
		} finally {
			airGIO.closeInputStream(in);
		}
		
		return sticker;
	}
	
	public String[] getStickers()
	{

		airGLogger.d("++++++++++ Inside getStickers +++++++++++++++");
		String[] files = null;
		ArrayList<String> stickers = new ArrayList<String>();
		try {
			files = mAm.list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		for(int i = 0; i < files.length; i++){
			String filename = files[i];
			if(filename.contains("_thumb")){
				// Example: "cat_thumb.png" splits to "cat" and is stored as "CAT". Only files
				// whose name contains "_thumb" become ids.
				stickers.add(filename.split("_thumb.png")[0].toUpperCase());
				airGLogger.d(filename.split("_thumb.png")[0].toUpperCase());
			}
		}
		return stickers.toArray(new String[stickers.size()]);
	}
	
	public Bitmap getStickerThumb(String id) {
		Bitmap sticker;
		InputStream in = null;
		try {
			in = mAm.open(id.toLowerCase() + "_thumb.png");
			BitmapDrawable bmp = new BitmapDrawable(in);
			sticker = bmp.getBitmap();
		} catch (IOException e) {
			airGLogger.d("couldn't find sticker:%s", id);
			sticker = null;
		} finally {
			airGIO.closeInputStream(in);
		}
		return sticker;
	}
	
}
