/*
 * A vertical panel with emoticon and sticker tabs and a delete button that slides up from and back
 * below the bottom of its parent. init must be called once the child views exist; it checks the
 * host callbacks and their two managers, then wires the tabs, the emoticon grid, the sticker
 * gallery and the delete button to those callbacks. open and close run a custom animation that
 * moves the panel's bottom margin between minus its height and zero, asking the parent to relayout
 * on every frame. Listeners on those animations hide the keyboard, set visibility and turn input
 * off while the panel moves.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.adapter.EmoticonDialogAdapter;
import com.jaldelor.hookt.adapter.StickerDialogAdapter;
import com.jaldelor.hookt.util.EmoteManager;
import com.jaldelor.hookt.util.StickerManager;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;

public class FunDrawer extends LinearLayout {
    /**
     * Host callbacks; init rejects a null handler and null managers with a NullPointerException
     * naming the missing one.
     */
    public interface IFunHandler {
        EmoteManager getEmoteManager ();
        StickerManager getStickerManager ();

        void dismissKeyboard ();

        void handleEmoticon (String literal);
        void handleSticker (String code);

        void backSpace ();
    }

    protected GridView mEmoticonGallery;

    private TextView mEmoticonTab;
    private TextView mStickerTab;
    private Button mBtnDelete;
    private Gallery mStickerGallery;


    IFunHandler mHandler;

    LinearLayout.LayoutParams mLastParams;
    private boolean mOpen;
    private EmoteManager mEmoteManager;
    private StickerManager mStickerManager;


    public FunDrawer(Context context) {
        this(context, null);
    }

    public FunDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        mOpen = false;
    }

    /**
     * Child views are looked up by id in initLayout, so this has to run after the panel's children
     * have been inflated.
     */
    public void init (IFunHandler handler) {
        if (null == handler)
            throw new NullPointerException("handler");

        mHandler = handler;

        mEmoteManager = mHandler.getEmoteManager();
        if (null == mEmoteManager)
            throw new NullPointerException("getEmoteManager()");

        mStickerManager = mHandler.getStickerManager();
        if (null == mStickerManager)
            throw new NullPointerException("getStickerManager()");

        initLayout();
    }

    public void close() {
        if (mOpen) {
            // The Y values are fractions of the panel height, 1 meaning fully hidden and 0 fully
            // shown.
            FunDrawerAnimation closeAnim = new FunDrawerAnimation(1.0f, 0f, new CloseDrawerListener());
            startAnimation(closeAnim);
            // The flag flips as soon as the animation starts, so a call made while it is still
            // running counts as already open or closed and is ignored.
            mOpen = false;
        }
    }

    public void open() {
        if (!mOpen) {
            FunDrawerAnimation openAnim = new FunDrawerAnimation(0f, 1.0f, new OpenDrawerListener());
            startAnimation(openAnim);
            mOpen = true;
        }
    }

    public boolean isOpen () {
        return mOpen;
    }

    /**
     * The panel is made visible when sliding in starts, but stays disabled until the slide ends.
     */
    private class OpenDrawerListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            mHandler.dismissKeyboard();

            setVisibility(View.VISIBLE);
            setEnabled(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            setEnabled(true);
        }
    }

    /**
     * The inherited empty repeat handler is kept; closing does not dismiss the keyboard, and at
     * the end the panel is left gone and still disabled until the next open re-enables it.
     */
    private class CloseDrawerListener extends OpenDrawerListener {
        @Override
        public void onAnimationStart(Animation animation) {
            setEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    }

    private class FunDrawerAnimation extends TranslateAnimation {
        private static final float VIEW_HEIGHT = 200f;
        private static final int ANIMATION_DURATION = 50;
        private int mFromMargin;
        private int mToMargin;
        private LayoutParams mParams;

        public FunDrawerAnimation(float fromYDelta, float toYDelta, AnimationListener listener) {
            // These translate values are in pixels, so the visible slide comes from the margin
            // change in applyTransformation, not from this translation.
            super(1f, 1f, fromYDelta, toYDelta);

            setDuration(ANIMATION_DURATION);
            setAnimationListener(listener);

            // The cast needs the panel's layout params to be LinearLayout.LayoutParams; the margin
            // is set at once, so the panel jumps to its start position when the animation is
            // built.
            mParams = (LayoutParams) getLayoutParams();
            // The panel height is taken as a fixed 200 dip, converted to pixels for this screen.
            final int height = (int) airGImage.dipToPx(getContext(), VIEW_HEIGHT);
            // Closing, 1 to 0, with height 300 px: margin reset to 0, delFrom 300, delTo 0, from
            // 0, to 300, so the margin runs from 0 to -300.
            if (fromYDelta > toYDelta) { // down
                mParams.bottomMargin = 0;

                final int delFrom = (int) (fromYDelta * height);
                final float delTo = toYDelta * height;

                final int from = (int) (0 - (delTo + mParams.bottomMargin));
                final int to = 0 + delFrom + mParams.bottomMargin;

                mToMargin = from - height;
                mFromMargin = to - height;
            } else {
                // Opening, 0 to 1, with height 300 px: margin -300, delFrom 0, delTo 300, from
                // -300, to 0, so the margin runs from -300 to 0.
                mParams.bottomMargin = -height;

                final int delFrom = (int) (fromYDelta * height);
                final float delTo = toYDelta * height;

                final int from = 0 + delFrom + mParams.bottomMargin;
                final int to = (int) (0 - (delTo + mParams.bottomMargin));

                mFromMargin = from;
                mToMargin = to;
            }

            airGLogger.d("From %d-%d", mFromMargin, mToMargin);
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // At time 0.5 while opening a 300 px panel the margin is -300 + 150 = -150; the parent
            // must relayout for the new margin to move the panel.
            mParams.bottomMargin = mFromMargin + (int) ((mToMargin - mFromMargin) * interpolatedTime);
            getParent().requestLayout();
        }
    }

    private void initLayout() {
        mEmoticonTab = (TextView) findViewById(R.id.emoticonTab);
        mEmoticonTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmoticons();
            }
        });

        mStickerTab = (TextView) findViewById(R.id.stickerTab);
        mStickerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStickers();
            }
        });

        mEmoticonGallery = (GridView) findViewById(R.id.emoticonDialogContent);
        mStickerGallery = (Gallery) findViewById(R.id.stickerContent);

        mBtnDelete = (Button) findViewById(R.id.btnDelete);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.backSpace();
            }
        });
        initEmoticonComponents();
        initStickerComponents();
    }

    private void handleEmoticonClick (int position) {
        // The grid position indexes LITERALS directly, so the adapter must list emoticons in the
        // same order; null entries are skipped.
        String emoteLiteral = EmoteManager.LITERALS[position];
        if (null != emoteLiteral)
            mHandler.handleEmoticon(emoteLiteral);
    }

    /**
     * Only one of the two pickers is visible at a time, and the tab backgrounds swap to show which
     * one is active.
     */
    private void showEmoticons() {
        mStickerGallery.setVisibility(View.GONE);
        mEmoticonGallery.setVisibility(View.VISIBLE);

        mEmoticonTab.setBackgroundResource(R.drawable.fun_drawer_left_toggle_active);
        mStickerTab.setBackgroundResource(R.drawable.fun_drawer_right_toggle_inactive);
    }

    private void showStickers() {
        mEmoticonGallery.setVisibility(View.GONE);
        mStickerGallery.setVisibility(View.VISIBLE);

        mEmoticonTab.setBackgroundResource(R.drawable.fun_drawer_left_toggle_inactive);
        mStickerTab.setBackgroundResource(R.drawable.fun_drawer_right_toggle_active);
    }

    private void initEmoticonComponents () {
        final GridView emoticonDialogContent = (GridView) findViewById(R.id.emoticonDialogContent);
        emoticonDialogContent.setAdapter(new EmoticonDialogAdapter(getContext(), mEmoteManager));
        emoticonDialogContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                handleEmoticonClick(position);
            }
        });
    }

    private void initStickerComponents () {
        final Gallery stickerGridViewContent = (Gallery) findViewById(R.id.stickerContent);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wMgr = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
        wMgr.getDefaultDisplay().getMetrics(metrics);

        // Devices below high density shift the gallery a further 30 px and the rest 60 px.
        final int offset = metrics.densityDpi < DisplayMetrics.DENSITY_HIGH ? 30 : 60;

        MarginLayoutParams mlp = (MarginLayoutParams) stickerGridViewContent.getLayoutParams();
        // shift the gallery to the left
        mlp.setMargins(-(metrics.widthPixels / 2 + offset), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
        stickerGridViewContent.setAdapter(new StickerDialogAdapter(getContext()));
        stickerGridViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The gallery position indexes STICKER_IDS directly, so the adapter order must
                // match that array.
                mHandler.handleSticker(StickerManager.STICKER_IDS[position]);
            }
        });
    }
}
