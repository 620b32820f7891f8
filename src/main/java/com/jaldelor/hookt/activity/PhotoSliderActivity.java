/*
 * Full-screen pager of photos under an overlay action bar that hides itself after a short while.
 * The launch listeners pick one of two content types. Type 1 shows the single photo named in the
 * intent. Type 2 loads a chat's picture messages through a CursorLoader, ordered by timestamp, and
 * pages to the tapped photo. The bar is shown and hidden only through delayed messages to an
 * ActionbarHider. Paging, taps on a photo and load completion post these messages, and
 * sendMessageWithDelay drops any pending message of the same kind first. The save menu item passes
 * the current photo id and content type to BitmapSaveService.
 */
package com.jaldelor.hookt.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.util.BitmapSaveService;
import com.jaldelor.hookt.util.PicassoUtil;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public final class PhotoSliderActivity extends BaseHooktFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, PhotoViewAttacher.OnViewTapListener {

    /**
     * Bundle key telling the handler whether a show came from a tap; only a tap-triggered show
     * schedules a later automatic hide.
     */
    private static final String KEY_FROM_USER_TOUCH = "fromUserTouch";

    /**
     * Delays in milliseconds. The first is the hide after a page settles or content loads. The
     * second is the hide again after a tap-triggered show. The third is a near-immediate delay for
     * taps and scroll starts.
     */
    private static final long DEFAULT_HIDE_DELAY = 1000;
    private static final long DEFAULT_HIDE_AGAIN_DELAY = 2500;
    private static final long SHORT_DELAY = 50L;

    /**
     * Intent extra keys; EXTRA_PHOTO_ID also serves as the saved-state key for the current photo.
     */
    private static final String EXTRA_PHOTO_ID = "pid";
    private static final String EXTRA_CHAT_ID = "cid";
    private static final String EXTRA_CONTENT_TYPE = "contentType";

    /**
     * Message codes for ActionbarHider; MSG_PICTURES_LOADER is used as the loader id, not as a
     * message.
     */
    private static final int MSG_HIDE_ACTIONBAR = 1002;
    private static final int MSG_SHOW_ACTIONBAR = 1001;
    private static final int MSG_PICTURES_LOADER = 1000;

    /**
     * Columns queried for chat pictures; IDX_CONTENT must match the position of content, which
     * holds the picture id.
     */
    private static final String PROJECTION[] = new String[] {
        "timestamp",
        "type",
        "chat",
        "content"
    };

    private static final int IDX_CONTENT = 3;

    /**
     * Holds the photo id that subclasses put into the launch intent.
     */
    private abstract static class OnPhotoClickListener implements View.OnClickListener {
        protected final String photo;

        protected OnPhotoClickListener(final String photo) {
            this.photo = photo;
        }
    }

    /**
     * Opens the slider on one photo as content type 1, with no chat attached.
     */
    public static class OnStatusPhotoClickListener extends OnPhotoClickListener {

        public OnStatusPhotoClickListener(final String photo) {
            super(photo);
        }

        @Override
        public void onClick(final View v) {
            final Context ctx = v.getContext();
            final Intent intent = new Intent(ctx, PhotoSliderActivity.class);
            intent.putExtra(EXTRA_PHOTO_ID, photo);
            intent.putExtra(EXTRA_CONTENT_TYPE, 1);
            ctx.startActivity(intent);
        }
    }

    /**
     * Opens the slider as content type 2 on the given photo; the slider then pages through every
     * picture message of that chat.
     */
    public static class OnChatPhotoClickListener extends OnPhotoClickListener {
        private final String chat;

        public OnChatPhotoClickListener(final String photo, final String chat) {
            super(photo);
            this.chat = chat;
        }

        @Override
        public void onClick(final View v) {
            final Context ctx = v.getContext();
            final Intent intent = new Intent(ctx, PhotoSliderActivity.class);
            intent.putExtra(EXTRA_PHOTO_ID, photo);
            intent.putExtra(EXTRA_CHAT_ID, chat);
            intent.putExtra(EXTRA_CONTENT_TYPE, 2);
            ctx.startActivity(intent);
        }
    }

    /**
     * Created in onCreate on the main thread, so its messages are handled there and may show or
     * hide the action bar.
     */
    private static class ActionbarHider extends Handler {
        private final PhotoSliderActivity slider;

        ActionbarHider(PhotoSliderActivity slider) {
            this.slider = slider;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_ACTIONBAR:
                handleShowActionbarMessage(msg.getData());
                break;
            case MSG_HIDE_ACTIONBAR:
                handleHideActionbarMessage(msg.getData());
                break;
            default:
                super.handleMessage(msg);
            }
        }

        /**
         * A show caused by a tap schedules its own hide after DEFAULT_HIDE_AGAIN_DELAY. A show
         * during paging doesn't, because onPageScrollStateChanged schedules the hide once
         * scrolling stops.
         */
        private void handleShowActionbarMessage(final Bundle data) {
            slider.actionBar.show();
            final boolean fromTouch = data.getBoolean(KEY_FROM_USER_TOUCH, false);
            if ( fromTouch ) {
                sendEmptyMessageDelayed(MSG_HIDE_ACTIONBAR, DEFAULT_HIDE_AGAIN_DELAY);
            }
        }

        private void handleHideActionbarMessage(final Bundle data) {
            slider.actionBar.hide();
        }

    }

    /**
     * Tracks the current photo id for saving and state restore, shows the bar while paging, and
     * hides it once the pager is idle.
     */
    private class PageChangedListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(final int page) {
            mCurrentPicture = mPictureIds.get(page);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // Every scroll-state change cancels any pending show and hide, so only the message for
            // the latest state survives.
            handler.removeMessages(MSG_HIDE_ACTIONBAR);
            handler.removeMessages(MSG_SHOW_ACTIONBAR);
            switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
            case ViewPager.SCROLL_STATE_SETTLING:
                delayedShow(SHORT_DELAY, false);
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                delayedHide(DEFAULT_HIDE_DELAY, false);
            default:
                break;
            }
        }

    }

    private final List<String> mPictureIds = new ArrayList<String>();
    private ImagesAdapter mAdapter;

    private ViewPager mPager;
    private String mCurrentPicture;

    private final PageChangedListener pageListener = new PageChangedListener();

    private ActionBar actionBar;
    private ActionbarHider handler;

    private int contentType;
    private String mReferenceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay feature has to be requested before the content is set, so that the bar
        // floats over the pager.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        handler = new ActionbarHider(this);

        setContentView(R.layout.activity_photo_slider);

        actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_action_photo);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new ImagesAdapter();
        mPager.setAdapter(mAdapter);

        mPager.setOnPageChangeListener(pageListener);

        final Intent intent = getIntent();

        contentType = intent.getIntExtra(EXTRA_CONTENT_TYPE, 0);

        // Type 2 prefers the photo id saved in onSaveInstanceState over the intent's, so a
        // recreated activity reopens on the photo last viewed. Type 1 ignores saved state. Any
        // other value, including a missing extra (0), is rejected.
        switch (contentType) {
        case 2:
            initChatContent(intent);
            if ( savedInstanceState != null && savedInstanceState.getString(EXTRA_PHOTO_ID) != null ) {
                mCurrentPicture = savedInstanceState.getString(EXTRA_PHOTO_ID);
            }
            break;
        case 1:
            initPostContent(intent);
            break;
        default:
            throw new IllegalArgumentException("No content type specified");
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PHOTO_ID, mCurrentPicture);
    }

    /**
     * Pages arrive later, in onLoadFinished; until then the adapter is empty.
     */
    private void initChatContent(Intent intent) {
        mReferenceId = intent.getStringExtra(EXTRA_CHAT_ID);
        mCurrentPicture = intent.getStringExtra(EXTRA_PHOTO_ID);
        getSupportLoaderManager().initLoader(MSG_PICTURES_LOADER, null, this);
    }

    /**
     * Builds a single page holding the intent's photo; an empty or missing id is rejected.
     */
    private void initPostContent(Intent intent) {
        this.mReferenceId = null;
        mPictureIds.clear();
        mCurrentPicture = intent.getStringExtra(EXTRA_PHOTO_ID);
        if ( TextUtils.isEmpty(mCurrentPicture) ) {
            throw new IllegalArgumentException("No picture id specified");
        }
        mPictureIds.add(mCurrentPicture);
        mAdapter.notifyDataSetChanged();
        delayedHide(DEFAULT_HIDE_DELAY, false);
    }

    /**
     * Does nothing if the bar is already hidden, just as delayedShow does nothing if it is already
     * showing.
     */
    private void delayedHide(long delay, final boolean fromTouch) {
        if ( !actionBar.isShowing() ) {
            return;
        }
        sendMessageWithDelay(MSG_HIDE_ACTIONBAR, fromTouch, delay);
    }

    private void delayedShow(long delay, final boolean fromTouch) {
        if ( actionBar.isShowing() ) {
            return;
        }
        sendMessageWithDelay(MSG_SHOW_ACTIONBAR, fromTouch, delay);
    }

    /**
     * A repeated call restarts the delay. For example, two taps 30 ms apart leave one message, due
     * 50 ms after the second tap.
     */
    private void sendMessageWithDelay(int msgId, boolean fromTouch, long delay) {
        handler.removeMessages(msgId);
        Bundle b = new Bundle();
        b.putBoolean(KEY_FROM_USER_TOUCH, fromTouch);
        Message msg = handler.obtainMessage(msgId);
        msg.setData(b);
        handler.sendMessageDelayed(msg, delay);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(Menu.NONE, R.id.menu_save, Menu.NONE, R.string.save)
                .setIcon(R.drawable.ic_action_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    };

    /**
     * Only the save item is handled here. It saves mCurrentPicture, the photo on screen, and shows
     * a saving notice right away.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if ( R.id.menu_save != item.getItemId()) {
            return super.onOptionsItemSelected( item );
        }
        BitmapSaveService.savePhotos(this, contentType, mCurrentPicture);

        Toaster.inform(this, R.string.saving);
        return true;
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPictureIds.size();
        }

        /**
         * Creates one PhotoView per page, filled through PicassoUtil from the JPEG Uri for its id,
         * with a pending placeholder; taps on it go back to the activity.
         */
        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            final PhotoView photoView = new PhotoView(container.getContext());
            PicassoUtil
            .messages(ImageServerUriBuilder.jpg(mPictureIds.get(position)))
            .placeholder(R.drawable.ic_pending)
            .into(photoView);
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            photoView.setOnViewTapListener(PhotoSliderActivity.this);
            return photoView;
        }

        /**
         * Clears the tap listener so a removed page no longer calls into the activity.
         */
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            final PhotoView photoView = (PhotoView) object;
            photoView.setOnViewTapListener(null);
            container.removeView(photoView);
        }

        /**
         * Pages are keyed by the view itself, since instantiateItem returns the PhotoView.
         */
        @Override
        public boolean isViewFromObject(final View from, final Object object) {
            return from == object;
        }

    }

    /**
     * Selects picture messages of the current chat, oldest first, matching the type as the string
     * of its enum ordinal.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case MSG_PICTURES_LOADER:
            return new CursorLoader(this,
                    MessageColumns.CONTENT_URI,
                    PROJECTION,
                    "chat=? AND type=?",
                    new String[]{mReferenceId, String.valueOf(MessageFactory.MessageType.PICTURE.ordinal())},
                    "timestamp");
        default:
            return null;
        }
    }

    /**
     * Rebuilds the id list in cursor order and finds the index of mCurrentPicture; if it isn't
     * there, the pager opens at the first photo without animation. For example, ids [a, b, c] with
     * current b give currentPos 1. An empty cursor just clears the pages.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case MSG_PICTURES_LOADER:
            mPictureIds.clear();
            if ( !cursor.moveToFirst() ) {
                mAdapter.notifyDataSetChanged();
                return;
            }
            int pos = 0, currentPos = 0;
            do {
                String pic = cursor.getString(IDX_CONTENT);
                mPictureIds.add(pic);
                if ( mCurrentPicture != null && mCurrentPicture.equals(pic) ) {
                    currentPos = pos;
                }
                pos++;
            } while (cursor.moveToNext());
            mAdapter.notifyDataSetChanged();
            mPager.setCurrentItem(currentPos, false);
            delayedHide(DEFAULT_HIDE_DELAY, false);
        default:
            break;
        }
    }

    /**
     * Drops all pages when the cursor goes away.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mPictureIds.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A tap toggles the bar after SHORT_DELAY; fromTouch makes a tap-triggered show hide again
     * after DEFAULT_HIDE_AGAIN_DELAY.
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        if ( actionBar.isShowing() ) {
            delayedHide(SHORT_DELAY, true);
        } else {
            delayedShow(SHORT_DELAY, true);
        }
    }

}
