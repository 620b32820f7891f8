/*
 * Shows the pack's meactions in a grid followed by extra add and share cells, and switches to an
 * empty page when the pack has none. The host activity must implement MeactionCreator, or onAttach
 * throws. Add taps and long presses hand off to the creator to create or replace a meaction, a
 * long press optionally going through a reminder dialog first, and the share cell publishes. The
 * adapter listens to MeactionsPack between onStart and onStop and refreshes the grid and page on
 * the UI thread. Each switch to the grid page schedules the instruction text to fade out on a
 * Timer that onDestroy cancels.
 */
package com.jaldelor.hookt.emotics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

import java.util.Timer;
import java.util.TimerTask;

public final class MeactionDrawer extends BaseReactionDrawer
implements View.OnClickListener, AdapterView.OnItemLongClickListener  {
	protected final Log.Tagged LOG = Log.tag("Meactions");
	
	/**
	 * Child indexes in the ViewSwitcher: the empty page is 0 and the grid is 1.
	 */
	private static final int SWITCHER_GRID_VIEW = 1;
	private static final int SWITCHER_EMPTY_VIEW = 0;
	/**
	 * Sentinel grid items compared by reference, so they match only these exact constants as
	 * returned by getItem.
	 */
	private static final String ADD_BTN = "ADD_BUTTON";
	private static final String SHARE_BTN = "SHARE";
	/**
	 * The fade starts 10000 ms after the grid page appears and lasts 500 ms.
	 */
	private static final int FADE_DELAY = 10000;
	private static final int FADE_DURATION = 500;
	
	/**
	 * One Timer serves the whole fragment; once onDestroy cancels it, it accepts no more tasks.
	 */
	private final Timer instructionFader = new Timer();
	private MeactionsPack pack;
	private ViewSwitcher switcher;
	private TextView instructions;
	private MeactionCreator creator;
	
	public MeactionDrawer() {
		super(R.layout.meaction_drawer);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		drawerGrid.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        pack = MeactionsPack.get(getActivity());
        if(pack == null) { 
        	// Fails early with a clear message when the activity has no meactions pack.
        	throw new NullPointerException("Meactions not found");
        }
		switcher = (ViewSwitcher)view.findViewById(R.id.switcher);
        final ImageButton createBtn = (ImageButton)view.findViewById(android.R.id.button1);
        createBtn.setOnClickListener(this);
        this.instructions = (TextView)switcher.findViewById(R.id.info);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected BaseAdapter getAdapter() {
		return new MeactionAdapter();
	}
	
	@Override
	public void onStart() {
		this.pack.registerListener((MeactionAdapter)adapter);
		super.onStart();
		// Syncs the page to the pack size after registering, so changes made while stopped are
		// reflected.
		selectDisplayedPage();
	}

	@Override
	public void onStop() {
		this.pack.unregisterListener((MeactionAdapter)adapter);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		instructionFader.cancel();
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws unless the host implements MeactionCreator, because clicks and long presses call
		// it without checking its type.
		if(!(activity instanceof MeactionCreator))
			throw new IllegalArgumentException(activity.getClass().getCanonicalName()
					+ " does not implement " + MeactionCreator.class.getCanonicalName());
		this.creator = (MeactionCreator)activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		this.creator = null;
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		creator.create();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final FragmentActivity activity = getActivity();
		if(activity == null)
			return false;
		final Object item = view.getTag();
		LOG.d("Long Clicked: %s", item);
		// Only cells tagged with a Meaction react; for the add and share cells this returns false,
		// so the long press is not consumed.
		if(!(item instanceof Meaction))
			return false;
		final Meaction meaction = (Meaction)item;
		// The reminder dialog comes first while the preference asks for it; otherwise the meaction
		// is replaced at once.
		if(PreferenceStore.shouldShowMeactionReplaceReminder(activity))
			showMeactionEditDialog(meaction.name);
		else
			creator.replace(meaction.name);
		return true;
	}
	
	private void shareMeactions() {
		if(this.creator == null)
			return;
		creator.publish();
	}
	
	@Override
	protected void onNonReactionItemClick(View v, Object item) {
		LOG.d("%s clicked", item);
		// Reference comparison against the sentinel items that getItem returns.
		if(ADD_BTN == item)
			creator.create();
		else if(SHARE_BTN == item)
			shareMeactions();
	}

	private class MeactionAdapter extends BaseReactionAdapter implements MeactionsPack.MeactionUpdateListener {
		MeactionAdapter() {
			super(getActivity());
		}
		
		@Override
		public int getCount() {
			// Adds extra cells only for a non-empty pack. For example, 3 meactions below the
			// maximum give 5 cells (add and share), exactly the maximum gives one extra (share),
			// and 0 gives 0 because the empty page takes over.
			int count = pack.size();
			LOG.d("Real count: %d", count);
			if(count > 0)
				if(count < MeactionsPack.MAX_MEACTION_COUNT)
					count += 2;
				else if(count == MeactionsPack.MAX_MEACTION_COUNT)
					++count;
			LOG.d("Returning: %d", count);
			return count;
		}

		@Override
		public Object getItem(int position) {
			final int count = pack.size();
			if(position < count) {
				// Positions below the pack size map directly to the pack's reactions.
				final Meaction m = (Meaction) reactionManager.getReaction(pack, position, false);
				LOG.d("Cell %d gets Meaction: %s", position, m.name);
				return m;
			}
			// Index past the real items. For example, with 3 meactions, position 3 gives fakeIdx 0
			// (add) and 4 gives 1 (share); a full pack turns index 0 into share.
			final int fakeIdx = position - count;
			LOG.d("Position: %d Real Count: %d, Fake idx: %d", position, count, fakeIdx);
			switch(fakeIdx) {
				case 0:
					return (count == MeactionsPack.MAX_MEACTION_COUNT) ? SHARE_BTN : ADD_BTN;
				case 1:
					return (SHARE_BTN);
				default:
					return null;
			}
		}
		
		@Override
		protected void bindView(SquarableImageView view, BaseReaction reaction) {
			setReactionDrawable(view, reaction);
		}

		@Override
		protected void bindNonReactionView(ImageView view, Object item) {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            if(item == ADD_BTN) 
            	view.setImageResource(R.drawable.selector_add_meaction_btn);
            else if(item == SHARE_BTN)
            	view.setImageResource(R.drawable.ic_share_meaction);
		}

		@Override
		public void onMeactionsUpdated() {
			// Pack updates may arrive off the UI thread, so the grid refresh and the page switch
			// are posted.
			safeRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
					selectDisplayedPage();
				}
			});
		}
	}
	
	/**
	 * Acts only when the page actually changes, so a fade is scheduled only on a switch to the
	 * grid.
	 */
	private void selectDisplayedPage() {
		final int page = switcher.getDisplayedChild();
		final int newPage = pack.size() == 0 ? SWITCHER_EMPTY_VIEW : SWITCHER_GRID_VIEW;
		if(page == newPage)
			return;
		switcher.setDisplayedChild(newPage);
		if(newPage != SWITCHER_GRID_VIEW)
			return;
		// vanish instructions after a few seconds
		fadeInstructionsOut();
	}
	
	private void fadeInstructionsOut() {
		final TimerTask fadeTask = new TimerTask() {
			@Override
			public void run() {
				// Hides the text when the fade ends; without this, an AlphaAnimation without
				// fillAfter leaves the view fully visible again.
				final Animation.AnimationListener l = new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						instructions.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {}
				};
				final Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(FADE_DURATION);
				fadeOut.setRepeatCount(0);
				fadeOut.setAnimationListener(l);
				// TimerTask runs on the Timer's background thread, so the animation has to be
				// started on the UI thread.
				safeRunOnUiThread(new Runnable() {
					@Override
					public void run() {
						instructions.startAnimation(fadeOut);
					}
				});
			}
		};
		instructionFader.schedule(fadeTask, FADE_DELAY);
	}
	
	private void showMeactionEditDialog(final String meaction) {
		final Activity activity = getActivity();
		if(activity == null)
			return;
		final View view = LayoutInflater.from(activity)
				.inflate(R.layout.meactions_replace_reminder, null);
		final CheckBox dontRemind = (CheckBox)view.findViewById(android.R.id.checkbox);
		final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	// The "don't remind" choice is saved whichever button is pressed.
		    	if(dontRemind.isChecked())
		    		PreferenceStore.dontDisplayMeactionReplaceReminder(activity);
		    	// Only the positive button replaces the meaction; cancel just closes the dialog.
		    	if(AlertDialog.BUTTON_POSITIVE == which)
		    		creator.replace(meaction);
		    }
		};
		new AlertDialog.Builder(activity)
			.setTitle(R.string.replace_meaction_dialog_title)
			.setView(view)
			.setPositiveButton(R.string.replace, l)
			.setNegativeButton(R.string.cancel, l)
			.show();
	}
}
