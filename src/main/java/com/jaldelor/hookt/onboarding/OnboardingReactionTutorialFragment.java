/*
 * Runs a scripted tutorial on a mock feed. After a short delay, run() dims the fake bars and the
 * second post, then places a click target over the first post's react button. Tapping it opens a
 * fake drawer, and tapping the target reaction there applies it to the post, closes the drawer and
 * shows the close button that completes the wizard step. A Crosshair measures each target, then
 * sizes and positions the shared clickTarget in the overlay and scrolls the ScrollView to keep it
 * visible. An orientation change resets the views and replays the script from the first step.
 */
package com.jaldelor.hookt.onboarding;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;

public class OnboardingReactionTutorialFragment extends BaseHooktFragment implements OnboardingWizardStep, Runnable{
	protected OnboardingWizardActivity wizard = null;
	
	/**
	 * Read into scrollPadding, and read again on every configuration change, because the dimension
	 * can differ between configurations.
	 */
	protected static final int SCROLL_PADDING_DIM_RES = R.dimen.medium_spacing;
	
	/**
	 * Alpha used to dim views that are not the focus of the current step.
	 */
	protected static final float FADED_OUT = 0.35f;
	protected static final float FULLY_OPAQUE = 1.0f;
	protected static final int FADE_DURATION_MS = 500;
	
	/**
	 * Scales the crosshair side to the diagonal of a square whose side is the target's larger
	 * dimension.
	 */
	protected static final float SQRT_2 = 1.41421356237f;
	/**
	 * X and Y index the two-element location and size arrays used by Crosshair.
	 */
	protected static final int X = 0;
	protected static final int Y = 1;
	/**
	 * Delay between view creation and the first run() of the script.
	 */
	protected static final int IDLE_DELAY_MS = 500;
	
	private int orientation;
	/**
	 * Tutorial progress sent to Analytics.cardReaction: 1 before the drawer opens, 2 while it is
	 * shown, 3 after a reaction is picked.
	 */
	protected int page = 1;
	protected TextView title;
	protected TextView message;
	protected View button;
	
	private ScrollView main;
	
	protected View fakeActionBar;
	protected View fakeStatusBar;
	
	private View fakeDrawer;
	private View targetReaction;
	
	private RelativeLayout overlay;
	private ImageButton clickTarget;
	private LinearLayout feedContainer;
	/**
	 * This is the object clickTarget holds, and Crosshair changes its fields in place.
	 */
	private RelativeLayout.LayoutParams clickTargetParams;
	
	/**
	 * Kept from onCreateView so that onViewCreated can inflate the fake feed items.
	 */
	private LayoutInflater inflater;
	
	protected OnboardingFakeNewsItem firstFakeItem;
	protected OnboardingFakeNewsItem secondFakeItem;
	
	private int scrollPadding;
	
	private final Log.Tagged LOG  = Log.tag("ReactionsTutorial");
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Inflated with a null parent, so the root's layout attributes are not resolved against
		// the container.
		return this.inflater.inflate(R.layout.onboarding_reaction_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		main = (ScrollView)view.findViewById(R.id.hookt_content);
		orientation = getResources().getConfiguration().orientation;
		
		title = (TextView)view.findViewById(android.R.id.title);
		message = (TextView)view.findViewById(android.R.id.message);
		button = view.findViewById(android.R.id.closeButton);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The close button only becomes visible in closeDrawer, at the end of the script.
				wizard.stepComplete();				
			}
		});
		
		fakeActionBar = view.findViewById(R.id.onboarding_fake_action_bar);
		fakeStatusBar = view.findViewById(R.id.onboarding_fake_status_bar);
		fakeDrawer = view.findViewById(R.id.onboarding_fake_drawer);
		targetReaction = fakeDrawer.findViewById(R.id.onboarding_fake_target_reaction);
		
		overlay = (RelativeLayout)view.findViewById(R.id.onboarding_fake_reactions_content);
		clickTarget = (ImageButton)overlay.findViewById(R.id.onboarding_fake_click_target);
		clickTargetParams = (RelativeLayout.LayoutParams)clickTarget.getLayoutParams();
		
		feedContainer = (LinearLayout)overlay.findViewById(R.id.onboarding_fake_feed_container);
		initFirstFakeItem(inflater);
		initSecondFakeItem(inflater);
		
		scrollPadding = getResources().getDimensionPixelSize(SCROLL_PADDING_DIM_RES);
		
		// Posting this to the overlay makes run() start step one on the UI thread after the delay.
		overlay.postDelayed(this, IDLE_DELAY_MS);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		scrollPadding = getResources().getDimensionPixelSize(SCROLL_PADDING_DIM_RES);
		// Padding is refreshed on any change, but the script is reset only when the orientation
		// differs.
		if (orientation == newConfig.orientation)
			return;
		
		orientation = newConfig.orientation;
		reset();
	}
	
	private void reset() {
		// Hides the crosshair and drawer, restores both items, brings dimmed views back to full
		// opacity over 100 ms, then posts run() to start again.
		clickTarget.setVisibility(View.GONE);
		fakeDrawer.setVisibility(View.GONE);
		firstFakeItem.reset();
		secondFakeItem.reset();
		fadeViews(FADED_OUT, FULLY_OPAQUE, 100, null, firstFakeItem.content, secondFakeItem.content, fakeActionBar, fakeStatusBar);
		overlay.post(this);
	}
	
	@Override
	public synchronized void onAttach(Activity activity) {
		// The host must be the wizard, because the close button and onWizardNext call it.
		if(!(activity instanceof OnboardingWizardActivity)) {
			throw new IllegalArgumentException("activity is not an instance of OnboardingWizardActivity");
		}
		
		wizard = (OnboardingWizardActivity) activity;
		
		super.onAttach(activity);
	}

	@Override
	public synchronized void onDetach() {
		wizard = null;
		super.onDetach();
	}
	
	private void initFirstFakeItem(LayoutInflater inflater) {
		firstFakeItem = new OnboardingFakeNewsItem(inflater);
		firstFakeItem.message.setText(R.string.onboarding_reactions_status_example_1);
		feedContainer.addView(firstFakeItem.content);
	}
	
	private void initSecondFakeItem(LayoutInflater inflater) {
		secondFakeItem = new OnboardingFakeNewsItem(inflater);
		secondFakeItem.message.setText(R.string.onboarding_reactions_status_example_2);
		secondFakeItem.setFirstReaction(R.drawable.onboarding_fake_example_meaction1);
		secondFakeItem.setSecondReaction(R.drawable.onboarding_fake_example_meaction2);
		feedContainer.addView(secondFakeItem.content);
	}

	@Override
	public boolean onWizardNext() {
		// Logs how far the user got, then finishes the wizard activity.
		Analytics.cardReaction(page);
		
		wizard.finish();
		
		return false;
	}

	@Override
	public boolean onBackPressed() {
		Analytics.cardReaction(page);
		return true;
	}
	
	@Override
	public void run() {
		title.setText(R.string.react);
		message.setText(R.string.onboarding_reaction_msg_1);
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener removes itself and hides the click target, so a second tap cannot
				// repeat the step.
				view.setOnClickListener(null);
				view.setVisibility(View.GONE);
				openDrawer();
			}
		};
		fadeViews(FULLY_OPAQUE, FADED_OUT, FADE_DURATION_MS, new AnimationTask() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The crosshair is placed only once the dimming has finished.
				target(firstFakeItem.reactButton, listener);
			}
		}, fakeActionBar, fakeStatusBar, secondFakeItem.content);
	}
	
	protected void openDrawer() {
		title.setText(R.string.onboarding_reaction_title_2);
		message.setText(R.string.onboarding_reaction_msg_2);
		
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setOnClickListener(null);
				view.setVisibility(View.GONE);
				
				// Shows the chosen reaction on the first post and restores that post's opacity
				// before the drawer closes.
				firstFakeItem.setSelfReaction(R.drawable.onboarding_fake_reaction_2);
				fadeViews(FADED_OUT, FULLY_OPAQUE, FADE_DURATION_MS, null, firstFakeItem.content);
				closeDrawer();
			}
		};
		fadeViews(FULLY_OPAQUE, FADED_OUT, FADE_DURATION_MS, new AnimationTask() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The drawer is made visible before target() measures the reaction inside it.
				fakeDrawer.setVisibility(View.VISIBLE);
				target(targetReaction, listener);
			}
		}, firstFakeItem.content);
		// Set at once, before the fade ends.
		page = 2;
	}
	
	protected void closeDrawer() {
		title.setText(R.string.onboarding_reaction_title_4);
		message.setText(R.string.onboarding_reaction_msg_4);
		button.setVisibility(View.VISIBLE);
		fakeDrawer.setVisibility(View.GONE);
		page = 3;
	}
	
	/**
	 * Starts one shared AlphaAnimation on every visible, non-null view. Fill-before and fill-after
	 * hold the start alpha before it runs and the end alpha after it. A null or empty array does
	 * nothing, and hidden views are skipped.
	 */
	protected void fadeViews(
			final float fromA, 
			final float toA, 
			final long duration, 
			final Animation.AnimationListener listener, 
			final View ... views) {
		
		if (views == null || views.length == 0)
			return;
		AlphaAnimation fade = new AlphaAnimation(fromA, toA);
		fade.setFillBefore(true);
		fade.setFillAfter(true);
		fade.setDuration(duration);
		if (listener != null)
			fade.setAnimationListener(listener);
		
		for(View view: views) {
			if (view != null && view.getVisibility() == View.VISIBLE)
				view.startAnimation(fade);
		}
	}
	
	/**
	 * Empty repeat and start callbacks, so anonymous subclasses only supply onAnimationEnd.
	 */
	protected abstract class AnimationTask implements Animation.AnimationListener {		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	/**
	 * The constructor hides clickTarget and clears its listener at once, so the previous target
	 * cannot be tapped while the new one waits to be measured.
	 */
	protected class Crosshair implements Runnable {
		private final View target;
		private final View.OnClickListener listener;
		private final int[] center;
		private final int[] view;
		
		Crosshair(View _target, View.OnClickListener _listener) {
			target = _target;
			listener = _listener;
			clickTarget.setVisibility(View.GONE);
			clickTarget.setOnClickListener(null);
			center = new int[2];
			view = new int[2];
		}
		
		/**
		 * Converts the target's screen center to overlay coordinates. For example, a 60x40 target
		 * at (300,800) with the overlay at (0,200) gives a center of (330,620).
		 */
		private void calculateCenter() {
			int[] overlayPos = new int[2];
			overlay.getLocationOnScreen(overlayPos);
			
			int targetPos[] = new int[2];
			target.getLocationOnScreen(targetPos);
			view[X] = target.getRight() - target.getLeft();
			view[Y] = target.getBottom() - target.getTop();
			center[X] = targetPos[X] + view[X]/2 - overlayPos[X];
			center[Y] = targetPos[Y] + view[Y]/2 - overlayPos[Y];
		}
		
		/**
		 * delta is how far the target's bottom, plus padding, lies below the visible bottom of the
		 * ScrollView. For example, with the scroll top at 100 and height 1000, bottom is 1100; a
		 * target at 1080 with height 60 and padding 16 gives delta 56.
		 */
		private void scrollIfNeeded() {
			int[] ScrollP = new int[2];
			int[] targetP = new int[2];
			main.getLocationOnScreen(ScrollP);
			clickTarget.getLocationOnScreen(targetP);
			int targetHeight = clickTarget.getBottom() - clickTarget.getTop();
			int bottom = ScrollP[Y] + main.getBottom() - main.getTop();
			int delta = targetP[Y] - bottom + targetHeight + scrollPadding;
			LOG.d("Bottom: %d, View: %d", bottom, targetP[Y]);
			if (delta <= 0)
				return;
			LOG.d("Scroll down by %d", delta);
			
			
			main.smoothScrollBy(0, delta);
		}
		
		@Override public void run() {
			calculateCenter();
			
			// For a 40x30 target, radius is 40 times √2 ≈ 56.57, so the side is 56 and r2 is 28.
			float radius = Math.max(view[X], view[Y]);
			
			radius *= SQRT_2;
			
			int r2 = (int)(radius/2.0);
			// Margins are clamped at 0, so a target near the top or left edge gets a shifted
			// crosshair instead of a negative offset.
			int top = Math.max(0, center[Y] - r2);
			int left = Math.max(0, center[X] - r2);
			
			clickTargetParams.width = (int)radius;
			clickTargetParams.height = clickTargetParams.width;
			clickTargetParams.leftMargin = left;
			clickTargetParams.topMargin = top;
			
			clickTarget.setOnClickListener(listener);
			clickTarget.setVisibility(View.VISIBLE);
			
			// The scroll check runs on a later UI pass, after the new size and margins are applied
			// to clickTarget.
			clickTarget.post(new Runnable() {
				@Override public void run() {scrollIfNeeded();}
			});
		}
	} // fin: Crosshair
	
	/**
	 * Makes the target visible and posts a Crosshair on it, so measuring waits for the target's
	 * queued UI work. A null target throws at once.
	 */
	protected void target(View target, View.OnClickListener listener) {
		if (target == null)
			throw new NullPointerException("target");
		
		if (target.getVisibility() != View.VISIBLE)
			target.setVisibility(View.VISIBLE);
		
		target.post(new Crosshair(target, listener));
		
		// On releases before Honeycomb, the click target's image is set here from the selector
		// drawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			clickTarget.setImageResource(R.drawable.selector_target);
		}
	}
	
	@Override
	public Fragment getFragment() {
		return this;
	}
}
