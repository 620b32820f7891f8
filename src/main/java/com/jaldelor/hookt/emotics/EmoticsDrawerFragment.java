/*
 * Builds a drawer fragment with one tab per reaction pack from ReactionManager, plus an optional
 * emoticon tab, and slides it in and out over a container. start adds a single hidden instance
 * under a fixed tag, or returns the one already present. open and close show or hide it with slide
 * animations, push or pop a named back stack entry, and tell the host's DrawerListener. onAttach
 * must run before onViewCreated, because initTabs reads the pack manager and the seen-tab set
 * loaded there. Switching tabs marks the tab as seen in preferences and hides its "new" ribbon,
 * and while resumed, meaction updates refresh the meactions tab icon.
 */
package com.jaldelor.hookt.emotics;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.adapter.TabHostAdapter;
import com.jaldelor.hookt.preferences.PreferenceStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class EmoticsDrawerFragment extends Fragment
implements MeactionsPack.MeactionUpdateListener {
	protected final Log.Tagged LOG = Log.tag("FunDrawer");
	
	/**
	 * Name of the back stack entry that open pushes and close pops; the inclusive pop also drops
	 * every entry above it.
	 */
	public static final String DRAWER_BACKSTACK = "drawer_opened";
	
	/**
	 * Lets find locate the drawer, so start keeps at most one instance per FragmentManager under
	 * this tag.
	 */
	private static final String FRAGMENT_TAG = "emotix_drawer";
	public static final String TAG_EMOTICONS = "Emoticons";
	private static final String ARG_SHOW_EMOTICONS = "show_emote";
	
	private DrawerListener listener;
	private TabHost tabHost;
	private TabHostAdapter tabsAdapter; 
	/**
	 * Names of packs whose tab has been opened; loaded in onAttach, grown and saved by addTabSeen.
	 */
	private Set<String> seenTabs;
	private ViewPager reactionsPager;
	private MeactionsPack meactions;
	private ReactionManager reactManager;
	/**
	 * Ribbons of non-meaction pack tabs keyed by pack name, so addTabSeen can hide one when its
	 * tab is first shown.
	 */
	private final Map< String, ImageView> ribbonViews = new HashMap< String, ImageView>();
	private LayoutInflater inflater;
	/**
	 * Set only when a MeactionsPack tab exists; while null, onMeactionsUpdated does nothing.
	 */
	private ImageView meactionsTabIcon;
	private boolean emoticonsEnabled;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so getATabIndicator can inflate tab indicators after this method returns.
		this.inflater = inflater;
		final View rootView = inflater.inflate(R.layout.fun_drawer, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		reactionsPager = (ViewPager) view.findViewById(R.id.fun_pager);
		final Bundle args = getArguments();
		// Defaults to true when the arguments lack the flag.
		this.emoticonsEnabled = args.getBoolean(ARG_SHOW_EMOTICONS, true);
		// Must follow the pager lookup, because the ReactionTabHostAdapter constructor passes
		// reactionsPager along.
		initTabs(view);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		if(activity instanceof DrawerListener)
			listener = (DrawerListener)activity;
		this.seenTabs = PreferenceStore.getSeenReactionsTabs(activity);
		reactManager = ReactionManager.get(activity);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		listener = null;
		reactManager = null;
		super.onDetach();
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so icon updates only arrive while the fragment
		// is in the foreground.
		meactions.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		final FragmentActivity a = getActivity();
		if(a == null)
			return;
		// The pack is fetched again on each resume, before this fragment registers with it.
		meactions = MeactionsPack.get(a);
		meactions.registerListener(this);
	}

	private void initTabs(final View view) {
        tabHost = (TabHost)view.findViewById(android.R.id.tabhost);
        tabHost.setup(); // required before adding tabs
        // The constructor reads tabHost and reactionsPager, so both must already be set.
        tabsAdapter = new ReactionTabHostAdapter();
        final int packCount = reactManager.getPackCount();
        for(int i=0; i < packCount; ++i) {
        	final BaseAbstractPack pack = reactManager.getPack(i);
        	final View indicator = getATabIndicator();
        	final TabTag tag = (TabTag)indicator.getTag();
        	final ImageView icon = tag.icon;
        	final ImageView ribbon = tag.ribbon;
        	reactManager.getPackIcon(pack, icon);
        	// The meactions tab never shows a ribbon and gets no arguments; its icon is kept so
        	// later pack updates can redraw it.
        	if(pack instanceof MeactionsPack) {
        		ribbon.setVisibility(View.GONE);
        		this.meactionsTabIcon = icon;
        		tabsAdapter.addTab(tabHost.newTabSpec(pack.name).setIndicator(indicator), MeactionDrawer.class, null);
        	}
        	else {
            	// The ribbon shows only for packs whose name is not in seenTabs.
            	ribbon.setVisibility(seenTabs.contains(pack.name) ? View.GONE : View.VISIBLE);
        		tabsAdapter.addTab(tabHost.newTabSpec(pack.name).setIndicator(indicator), ReactionDrawer.class, ReactionDrawer.createArgsBundle(pack.name));
        		ribbonViews.put(pack.name, ribbon);
        	}
        }
        if(emoticonsEnabled) {
        	final View emote = getATabIndicator();
        	final TabTag emoteTag = (TabTag)emote.getTag();
        	final ImageView icon = emoteTag.icon;
        	final ImageView ribbon = emoteTag.ribbon;
        	icon.setImageResource(R.drawable.selector_emoticon_tab_icon);
        	ribbon.setVisibility(View.GONE);
        	if(this.emoticonsEnabled)
        		tabsAdapter.addTab(tabHost.newTabSpec(TAG_EMOTICONS).setIndicator(emote), EmoticonDrawer.class, null);
        }
        // With zero or one tab, for example a single pack and emoticons disabled, the tab strip is
        // hidden and the empty view is shown instead.
        if(tabsAdapter.getCount() <= 1) {
        	view.findViewById(android.R.id.tabs).setVisibility(View.GONE);
        	view.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        	
        }
	}
	
	@Override
	public void onMeactionsUpdated() {
		if(this.meactionsTabIcon == null)
			return;
		final Activity a = getActivity();
		if(a == null)
			return;
		// The view change is posted to the activity's UI thread because the caller's thread is not
		// known here.
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateMeactionsIconTab();				
			}
		});
	}
	
	private void updateMeactionsIconTab() {
		// onDetach clears reactManager, and a posted update can still run after that, so it is
		// skipped.
		if(reactManager == null)
			return;
    	reactManager.getPackIcon(meactions, meactionsTabIcon);
	}
	
	private View getATabIndicator() {
		final View indicator = inflater.inflate(R.layout.emotix_drawer_tab, null);
		// The TabTag caches the icon and ribbon lookups so initTabs can read them from the
		// indicator's tag.
		indicator.setTag(new TabTag(indicator));
		return indicator;
	}
	
	private static final class TabTag {
		public final ImageView icon;
		public final ImageView ribbon;
		TabTag(View indicator) {
			icon = (ImageView)indicator.findViewById(android.R.id.icon);
			ribbon = (ImageView)indicator.findViewById(R.id.new_ribbon);
		}
	}
	
	/**
	 * Private; callers go through start, which also adds the fragment to the manager.
	 */
	private static EmoticsDrawerFragment create(final boolean showEmote) {
		final EmoticsDrawerFragment drawer = new EmoticsDrawerFragment();
		final Bundle args = new Bundle();
		args.putBoolean(ARG_SHOW_EMOTICONS, showEmote);
		drawer.setArguments(args);
		drawer.setRetainInstance(false);
		return drawer;
	}

	public static EmoticsDrawerFragment find(final FragmentManager fm) {
		return (EmoticsDrawerFragment) fm.findFragmentByTag(FRAGMENT_TAG);
	}
	
	/**
	 * If a drawer already exists it is returned unchanged, so showEmote only applies when a new
	 * drawer is created.
	 */
	public static EmoticsDrawerFragment start(final FragmentManager fm, final int containerId,
			boolean showEmote) {
		EmoticsDrawerFragment drawer = find(fm);
		if(drawer != null)
			return drawer;
		drawer = create(showEmote);
		// The drawer is added and hidden in one transaction, so it starts closed until open shows
		// it.
		fm
			.beginTransaction()
			.add(containerId, drawer, FRAGMENT_TAG)
			.hide(drawer)
			.commit();
		return drawer;
	}

	/**
	 * Does nothing if the drawer is already visible; otherwise it shows the drawer as a back stack
	 * entry and then notifies the listener.
	 */
	public synchronized void open(final FragmentManager fm) {
        if(!isHidden()) {
        	LOG.d("Fun drawer is already open");
        	return;
        }
        LOG.d("opening fun drawer");
		fm.beginTransaction()
			.setCustomAnimations(
				R.anim.slide_in_from_top,
				R.anim.slide_out_to_top,
				R.anim.slide_in_from_top,
				R.anim.slide_out_to_top
			)
			.show(this)
			.addToBackStack(DRAWER_BACKSTACK)
			.commit();
        if(listener != null)
        	listener.onDrawerOpened();
	}
	
	public synchronized void close(final FragmentManager fm) {
        if(isHidden()) {
        	LOG.d("Fun drawer is already closed");
        	return;
        }
        LOG.d("closing fun drawer");
		// Pops the entry that open pushed, with everything above it, before committing a separate
		// hide of the drawer.
		fm.popBackStack(DRAWER_BACKSTACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction()
			.setCustomAnimations(
					R.anim.slide_in_from_top,
					R.anim.slide_out_to_top,
					R.anim.slide_in_from_top,
					R.anim.slide_out_to_top
				)
			.hide(this)
			.commit();
        if(listener != null)
        	listener.onDrawerClosed();
	}
	
	/**
	 * Opens or closes the drawer depending on whether it is hidden right now.
	 */
	public void toggle(final FragmentManager fm) {
        if(isHidden())
        	open(fm);
        else
        	close(fm);
	}

	/**
	 * Builds itself from getActivity(), so it must be created while the fragment is attached.
	 */
	private class ReactionTabHostAdapter extends TabHostAdapter {
		public ReactionTabHostAdapter() {
			super((AppCompatActivity)EmoticsDrawerFragment.this.getActivity(), EmoticsDrawerFragment.this.tabHost, EmoticsDrawerFragment.this.reactionsPager);
		}
		
		@Override
		public void onTabChanged(String tabId) {
			super.onTabChanged(tabId);
			// Runs for every tab, including the meactions and emoticon tabs, which have no ribbon
			// entry.
			addTabSeen(tabId);
		}
		
		/**
		 * Already-seen tabs return early, so preferences are written once per newly seen tab; tabs
		 * without a ribbon are saved but have nothing to hide.
		 */
		private void addTabSeen(String tabId) {
			if(seenTabs.contains(tabId))
				return;
			seenTabs.add(tabId);
			PreferenceStore.setSeenReactionsTabs(mActivity, seenTabs);
			final ImageView ribbon = ribbonViews.get(tabId);
			if(ribbon == null)
				return;
			ribbon.setVisibility(View.GONE);
		}
	}
}
