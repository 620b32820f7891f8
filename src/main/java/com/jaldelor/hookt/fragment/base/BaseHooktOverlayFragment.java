/*
 * Lets a fragment take over the activity's content area and action bar, then puts both back.
 * start() adds the fragment to android.R.id.content under its class name, or returns the instance
 * already there. onCreateView moves every existing child of that content view into a hidden
 * FrameLayout, and onDestroyView moves them back. onCreate saves the action bar state (or the
 * activity title) for onDetach to restore, and onPrepareOptionsMenu keeps only system-category
 * menu items; subclasses pass their layout resource to the constructor.
 */
package com.jaldelor.hookt.fragment.base;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Views;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.util.ApiLevel;

import org.apache.commons.lang3.ObjectUtils;

public abstract class BaseHooktOverlayFragment extends BaseHooktFragment {

	private final int contentViewResourceId;

	private Runnable restoreOnDestroyView;
	private Runnable restoreOnDetach;

	/**
	 * start() creates instances with Class.newInstance, so each subclass needs a public
	 * no-argument constructor that passes its layout id here.
	 */
	protected BaseHooktOverlayFragment(int contentViewResourceId) {
		super();
		this.contentViewResourceId = contentViewResourceId;
	}

	protected static <OverlayFragment extends BaseHooktOverlayFragment> OverlayFragment start(BaseHooktFragmentActivity our_activity, Class<OverlayFragment> clazz, boolean addToBackstack, Bundle args) {
		// A null args becomes an empty Bundle, so a newly created fragment always has arguments.
		args = ObjectUtils.defaultIfNull(args, new Bundle());
		final String key = clazz.getName();
		final FragmentManager fm = our_activity.getSupportFragmentManager();

		// A fragment already tagged with this class name is returned as it is, and the new args
		// are not applied to it.
		final Fragment frag = fm.findFragmentByTag(key);

		// if we're already in the activity, reuse it
		if (null != frag && frag instanceof BaseHooktOverlayFragment)
			return (OverlayFragment) frag;

		final FragmentTransaction transaction = fm.beginTransaction();

		// Only with addToBackstack does the transaction get an entry named by the key, which
		// popInCaseOfBackStack pops by that name.
		if (addToBackstack)
			transaction.addToBackStack(key);

		try {
			final OverlayFragment instance = clazz.newInstance();
			instance.setArguments(args);
			// The fragment's view goes into android.R.id.content, the same view whose existing
			// children onCreateView hides.
			transaction.add(android.R.id.content, instance, key).commit();
			return instance;
		} catch (java.lang.InstantiationException e) {
			throw DebugUtils.logThenFailOrRethrow(e);
		} catch (IllegalAccessException e) {
			throw DebugUtils.logThenFailOrRethrow(e);
		}
	}

	protected void popInCaseOfBackStack() {
        BaseHooktFragmentActivity our_activity = getHooktActivity();
	    final String key = getClass().getName();
	    final FragmentManager fm = our_activity.getSupportFragmentManager();
	    // Pops only when the tagged fragment is this instance; POP_BACK_STACK_INCLUSIVE also
	    // removes the entry named by the key.
	    if (fm.findFragmentByTag(key) == this)
		    fm.popBackStack(key, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The cast requires the host to be an AppCompatActivity.
		final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (null != ab) {
			// Saves the title, subtitle, display options, icon and navigation mode before anything
			// changes them, so restoreOnDetach can put them all back.
			final CharSequence actionBarTitle = ab.getTitle();
			final CharSequence subtitle = ab.getSubtitle();
			final int displayOptions = ab.getDisplayOptions();
			final Drawable icon = getActionBarIcon();
			final int navigationMode = ab.getNavigationMode();

			// Up navigation is shown only when the fragment manager holds this instance under its
			// class-name tag.
			if (onBackStack())
				ab.setDisplayHomeAsUpEnabled(true);
			else
				ab.setDisplayHomeAsUpEnabled(false);

			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

			restoreOnDetach = new Runnable() {
				@Override
				public void run() {
					ab.setIcon(icon);
					ab.setDisplayOptions(displayOptions);
					ab.setTitle(actionBarTitle);
					ab.setSubtitle(subtitle);
					ab.setNavigationMode(navigationMode);
				}
			};
		} else {
			// Without an action bar, only the activity title is saved and restored.
			final CharSequence title = getHooktActivity().getTitle();
			restoreOnDetach = new Runnable() {
				@Override
				public void run() {
					getHooktActivity().setTitle(title);
				}
			};
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup rootContentView = (ViewGroup) Views.findById(getActivity(), android.R.id.content);
		final FrameLayout hiderView = new FrameLayout(getActivity());
		hiderView.setVisibility(View.GONE);

		// Always takes index 0 because removing a child shifts the rest down, so all children move
		// over in their original order.
		while (rootContentView.getChildCount() > 0) {
			final View child = rootContentView.getChildAt(0);
			rootContentView.removeView(child);
			hiderView.addView(child);
		}

		// The hidden holder stays inside the content view, so the moved views stay in the window
		// and restoreOnDestroyView can move them back in order.
		rootContentView.addView(hiderView);

		restoreOnDestroyView = new Runnable() {
			@Override
			public void run() {
				while (hiderView.getChildCount() > 0) {
					final View child = hiderView.getChildAt(0);
					hiderView.removeView(child);
					rootContentView.addView(child);
				}
				rootContentView.removeView(hiderView);
			}
		};

		// Requests a rebuild of the options menu, which runs onPrepareOptionsMenu and strips the
		// items that are not application-wide.
		getActivity().supportInvalidateOptionsMenu();

		// The fragment manager attaches the view to container, so it is not attached here.
		return inflater.inflate(contentViewResourceId, container, false);
	}

	/**
	 * Overridden to remove all but application-wide items so the fragment can show its own actions.
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// i advances only when an item is kept, because removing item i shifts the next one into
		// index i. Example: [A, S, B] with only S system: A removed gives [S, B], S kept so i
		// becomes 1, B removed gives [S].
		for (int i = 0; i < menu.size();)
			if (!isApplicationWideMenuItem(menu.getItem(i)))
				menu.removeItem(menu.getItem(i).getItemId());
			else
				i++;
	}

	@Override
	public void onDestroyView() {
		// The restore runnables exist only once onCreateView and onCreate have run, hence the null
		// checks here and in onDetach.
		if (null != restoreOnDestroyView)
			restoreOnDestroyView.run();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		if (null != restoreOnDetach)
			restoreOnDetach.run();
		super.onDetach();
	}

	@SuppressLint("InlinedApi")
	private Drawable getActionBarIcon() {
		// Tries the icon shown in the home view first, then the activity's declared icon, and on
		// NameNotFoundException the application icon.
		final FragmentActivity activity = getActivity();
		Drawable drawable = null;

		try {
			// When POST_HONEYCOMB is false the home view lookup is skipped and the package manager
			// icon is used.
			if (ApiLevel.POST_HONEYCOMB) {
				final View view = activity.findViewById(android.R.id.home);
				if (view instanceof ImageView)
					drawable = ((ImageView) view).getDrawable();
			}

			if (null == drawable)
				drawable = activity.getPackageManager().getActivityIcon(activity.getComponentName());
		} catch (PackageManager.NameNotFoundException e) {
			drawable = activity.getResources().getDrawable(activity.getApplicationInfo().icon);
		}

		return drawable;
	}

	private boolean isApplicationWideMenuItem(final MenuItem item) {
		// An item counts as application-wide when its order carries the Menu.CATEGORY_SYSTEM bits,
		// as happens when it is added with that category.
		return (item.getOrder() & Menu.CATEGORY_SYSTEM) != 0;
	}

	private boolean onBackStack() {
        BaseHooktFragmentActivity our_activity = getHooktActivity();
	    final String key = getClass().getName();
	    return this == our_activity.getSupportFragmentManager().findFragmentByTag(key);
	}
}
