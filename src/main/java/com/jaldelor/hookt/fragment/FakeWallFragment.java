/*
 * Fills a list with ten identical placeholder posts. Their text and date come from fixed string
 * resources, and their title is a contact's display name when one is known. onAttach reads the
 * small icon size. onCreateView keeps the inflater and inflates the faded feed layout.
 * onViewCreated resolves the contact from the arguments and installs the adapter, which builds
 * items lazily and loads the same contact photo into every row.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.fragment.base.BaseHooktListFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.ui.tags.NewsRow;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays a fixed list of placeholder wall posts.
 * 
 *
 */
public class FakeWallFragment extends BaseHooktListFragment {
	private ListView mListView;
	private String mUserHash;
	/**
	 * Stays -1 until onAttach stores the pixel size. The adapter passes it to the photo loader.
	 */
	private int mIconSize = -1;
	private LayoutInflater mInflater;
	private Contact mContact;

	public FakeWallFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mInflater = inflater;
		
		return inflater.inflate(R.layout.faded_news_feed, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (ListView)view.findViewById(android.R.id.list);
		final Bundle extras = getArguments();

		// A parcelled contact takes precedence. The user hash is read only when there is no
		// contact argument, and the contact is then loaded through the content resolver. With
		// neither argument, mContact stays null, and rows show the default icon and a null title.
		if(extras != null && extras.containsKey("contact"))
			mContact = extras.getParcelable("contact");
		else if(extras != null && extras.containsKey("user_hash"))
			mUserHash = getArguments().getString("user_hash");
		
		if(StringUtils.isNotEmpty(mUserHash)) {
			mContact = Contact.load(getActivity().getContentResolver(), mUserHash);
		}
		
		mListView.setAdapter(new FakeNewsAdapter());		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mIconSize = activity.getResources().getDimensionPixelSize(R.dimen.photo_icon_size_small);
	}

	class FakeNewsItem {
		FakeNewsItem() {
			statement = getString(R.string.noyb_profile);
			date = getString(R.string.noyb);
			// Read when the item is first built. It is null when no contact was resolved.
			name = mContact != null ? mContact.displayName : null;
		}
		String statement;
		String date;
		String name;
		
		@Override
		public String toString() {
			return statement;
		}
	}
	
	class FakeNewsAdapter extends BaseAdapter {
		/**
		 * The fixed length gives the list exactly ten rows. Slots start null, and getItem fills
		 * each one on its first request.
		 */
		private FakeNewsItem[] mNews = new FakeNewsItem[10];
		
		public FakeNewsAdapter() {}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
				convertView = newView();
			final NewsRow tag = (NewsRow)convertView.getTag();
			
			// These are hidden on every bind, including for recycled rows, because placeholder
			// posts have no counts, unread state or photo.
			tag.UnreadIndicator.setVisibility(View.GONE);
			tag.CommentCount.setVisibility(View.GONE);
			tag.ReactionCount.setVisibility(View.GONE);
			tag.ReactionBoundary.setVisibility(View.GONE);
			tag.Photo.setVisibility(View.GONE);
			
			final FakeNewsItem item = getItem(position);
			
			tag.Message.invalidate();
			tag.Message.setText(item.statement);
			tag.Title.setText(item.name);
			
			if(mContact == null) {
				tag.Icon.setImageResource(R.drawable.ic_photo_default);
			}
			else {
				Contact.loadHooktOrAddressbookPhoto(convertView.getContext(), mIconSize, mContact.photoId, mContact.lookupKey, R.drawable.ic_photo_default).
					   into(tag.Icon);
			}
			
			tag.Timestamp.setText(item.date);
			
			return convertView;
		}
		
		private View newView() {
	    	View view = mInflater.inflate(R.layout.news_card, null);
	    	view.setTag(new NewsRow(view));
	    	return view;
		}

		@Override
		public int getCount() {
			return mNews.length;
		}

		@Override
		public FakeNewsItem getItem(int position) {
			if(mNews[position] == null)
				mNews[position] = new FakeNewsItem();
			return mNews[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
