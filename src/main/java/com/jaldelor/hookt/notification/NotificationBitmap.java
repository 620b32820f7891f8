package com.jaldelor.hookt.notification;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;

/**
 * Composes up to four photos into one large notification icon, with tiles laid out inside a
 * fill-colored margin.
 */
final class NotificationBitmap
{
    // maximum number of photos allowed to be in a Notification
    public static final int MAX_TILE_COUNT = 4;
    
    private final Log.Tagged LOG = Log.tag(NotificationBase.LOGTAG);
    
    // the height/width of the notification icons
    private final int full;
    
    // the margins around the notification
    // designed to round the look of the "corners"
    private final int margin; 
    
    // the spacing between notification tiles
    private final int offset; 
    
    // the color to use for the solid background
    final int fillColor;
    
    // the paint used to draw the tiles
    final Paint paint;
    
    // the width of the largest tile to be drawn. 
    // also the height of the composite notification icon
    private final int width;
    
    // the width of halved tiles. we set this because
    // all tiles must form a square so we account for 
    // a bit of horizontal side space
    private final int half;
    
    
    // photos to create the bitmap from
    private final Bitmap[] mBitmaps;
    
    // the context which we use to grab resources
    private final Context mContext;
    
    
    NotificationBitmap(Context context)
    {
        mContext = context;
        mBitmaps = new Bitmap[MAX_TILE_COUNT];
        
        final Resources res = mContext.getResources();
        // grab parameters for creating the bitmap
        full = res.getDimensionPixelSize(R.dimen.large_notification_icon);
        offset = res.getDimensionPixelSize(R.dimen.notification_bitmaps_offset);
        margin = res.getDimensionPixelSize(R.dimen.notification_icon_margin);
        // calculate our remaining drawing properties from these basic dimensions
        width = full - (margin * 2);
        // Two tiles plus the gap fit across the inner width, rounded down. For example, full 64,
        // margin 4 and offset 2 give width 56 and half 27, so 27 + 2 + 27 = 56.
        half = (width - offset) / 2;        
        fillColor = res.getColor(R.color.composite_notification_icon_background);
        // our canvas/background/tile dimensions are now set
        // let's go ahead and create the paints we need!
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.BLACK);
        
        LOG.d("Full: %d\tMargin: %d\tOffset: %d", full, margin, offset);
    }

    
    /**
     * Fills mBitmaps from index 0 and skips photos that give no bitmap. The returned count is
     * between 0 and 4 and tells which layout to draw.
     */
    private int grabFirstValidFour(Iterable<NotificationPhoto> photos)
    {
        int count = 0;
        
        for (NotificationPhoto photo : photos)
        {
            // get at most 4 valid photos
            final Bitmap bitmap = photo.asBitmap(mContext, width, width);
            // An unusable photo is skipped without using up one of the four slots.
            if (null == bitmap)
                continue;
            
            mBitmaps[count++] = bitmap;
            if (count >= MAX_TILE_COUNT)
               break;
        }
        
        return count;
    }
    

    private void getSingleBitmap(Canvas canvas)
    {
        // A single photo is drawn as is, not resized, so it is not recycled.
        canvas.drawBitmap(mBitmaps[0], margin, margin, paint);
    }
    
    
    private void getDualBitmap(Canvas canvas)
    {
        // done this way to ensure rounding down on uneven sized bitmaps
        final int crop = (width - half) / 2;
        
        int x = margin, y = margin;
        
        // Two tiles side by side: the second starts at margin + half + offset.
        for (int i=0; i<2; ++i)
        {
            // grab image
            final Bitmap src = mBitmaps[i];
            // crop to desired size
            mBitmaps[i] = Bitmap.createBitmap(src, crop, 0, half, width);
            LOG.d("Resized image %d to %dx%d", i, mBitmaps[i].getWidth(), mBitmaps[i].getHeight());
            canvas.drawBitmap(mBitmaps[i], x, y, paint);
            LOG.d("Drew image %d at %d,%d", i, x, y);
            // manage tracked info
            x += offset + mBitmaps[i].getWidth();
            src.recycle();
        }
    }

    
    /**
     * One tall tile on the left, and two square tiles stacked on the right.
     */
    private void getTripleBitmap(Canvas canvas)
    {
        // done this way to ensure rounding down on uneven sized bitmaps
        final int crop = (width - half) / 2;
        
        int x = margin, y = margin;
        
        for (int i=0; i<3; ++i)
        {
            // grab image
            final Bitmap src = mBitmaps[i];
            // crop to size
            mBitmaps[i] = (i == 0 ? 
                    Bitmap.createBitmap(src, crop, 0, half, width) :
                    Bitmap.createScaledBitmap(src, half, half, true));
            
            LOG.d("Resized image %d to %dx%d", i, mBitmaps[i].getWidth(), mBitmaps[i].getHeight());
            // draw on canvas
            canvas.drawBitmap(mBitmaps[i], x, y, paint);
            LOG.d("Drew image %d at %d,%d", i, x, y);
            // manage tracked info
            if (i == 0)
                x += offset + mBitmaps[i].getWidth(); 
            else
                y += offset + mBitmaps[i].getHeight();
            
            src.recycle();
        }
    }

    
    /**
     * A 2x2 grid. With the numbers above, the tiles start at (4,4), (33,4), (4,33) and (33,33).
     */
    private void getQuadBitmap(Canvas canvas)
    {
        int x = margin, y = margin;
        
        for (int i=0; i<4; ++i)
        {
            // get the image
            final Bitmap src = mBitmaps[i];
            // scale to size
            mBitmaps[i] = Bitmap.createScaledBitmap(src, half, half, true);
            LOG.d("Resized image %d to %dx%d", i, mBitmaps[i].getWidth(), mBitmaps[i].getHeight());
            // draw on canvas
            canvas.drawBitmap(mBitmaps[i], x, y, paint);
            LOG.d("Drew image %d at %d,%d", i, x, y);
            // manage tracked info
            if ((i % 2) == 0)
                x += offset + mBitmaps[i].getWidth();
            else
            {
                // After the first row, x goes back to the left edge. After i == 3 the position is
                // no longer used.
                if (i==1)
                    x = margin;
                y += offset + mBitmaps[i].getHeight();
            }
            
            // Each source is recycled only after its resized copy has been drawn.
            src.recycle();
        }
    }
    
    
    public Bitmap get(Iterable<NotificationPhoto> photos)
    {
        // Returns null when no photo gives a bitmap, so callers must handle a missing icon.
        final int numToDraw = grabFirstValidFour(photos);
        if (0 == numToDraw)
            return null;
        
        final Bitmap result = Bitmap.createBitmap(full, full, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        // The background is filled first so the margins and gaps show fillColor.
        canvas.drawColor(fillColor);
        
        switch (numToDraw)
        {
        case 1:
            getSingleBitmap(canvas);
            break;
        case 2:
            getDualBitmap(canvas);
            break;
        case 3:
            getTripleBitmap(canvas);
            break;
        // Only 4 reaches here, since the count is capped at MAX_TILE_COUNT.
        default:
            getQuadBitmap(canvas);
            break;
        }
        
        canvas.save();
        return result;
    }
}
