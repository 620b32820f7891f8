/*
 * Singleton that finds reaction packs in the app's assets, resolves reaction names to reaction
 * objects, and loads their images into views through its own Picasso instance. Construction runs
 * enumeratePacks, which lists the "reactions" asset folder, keeps each subfolder holding at least
 * one .png file, and builds a ReactionPack for it; the MeactionsPack is added afterwards. Full
 * names such as "pack_id" or "pack/id" are lowercased and split with REACTION_REGEX before the
 * pack and then the id are looked up. Asset images go through get(), which scales them to the
 * reaction_size dimension, and an unresolved reaction shows one of two "unsupported" images chosen
 * by the caller's showUpdate flag.
 */
package com.jaldelor.hookt.emotics;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.android.core.util.ImmutableSparseArray;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facilitates the loading of public reaction icon resources
 * 
 */
public class ReactionManager {

	/**
	 * Package-visible so ReactionPack logs under the same tag.
	 */
	static final String LOGTAG = "Reactions";

	private final Log.Tagged LOG = Log.tag(LOGTAG);

	/**
	 * Edge length in pixels read from R.dimen.reaction_size; get() fits every asset image into a
	 * square of this size.
	 */
	final int reactionPixelSize;

	// asset directory holding the reaction packs
	private static final String REACTIONS_DIR = "reactions";
	// extension of a reaction file
	static final String REACTION_SUFFIX = ".png";
	// group in regex which represents pack name
	private static final int REGEX_GROUP_PACK = 1;
	// group in regex which represents id name
	private static final int REGEX_GROUP_ID = 2;

	// pattern: packName_id or packName/id where id must be lowercase
	private static final Pattern REACTION_REGEX = Pattern
			.compile("^([^_\\/]*)[_\\/]([a-z0-9]*)$");

	// base path for asset URIs (BASE_URI + "/" + path = URI)
	private static final Uri BASE_ASSET_URI = Uri
			.parse("file:///android_asset");

	/**
	 * Fallback for a reaction that cannot be resolved, at "reactions/unsupported.png", with a null
	 * pack name.
	 */
	private static final Reaction UNSUPPORTED_REACTION = new Reaction(
			"unsupported", String.format(Locale.ENGLISH, "%s/unsupported%s",
					REACTIONS_DIR, REACTION_SUFFIX), null);
	/**
	 * Same fallback at "reactions/unsupported_update.png", chosen when the caller passes
	 * showUpdate as true.
	 */
	private static final Reaction UNSUPPORTED_REACTION_WITH_UPDATE_BUTTON = new Reaction(
			"unsupported", String.format(Locale.ENGLISH,
					"%s/unsupported_update%s", REACTIONS_DIR, REACTION_SUFFIX),
			null);

	// static map of former numeric reactions to their equivalent pack/post name
	private static final ImmutableSparseArray<String> POST_REACTIONS;
	static {
		// Legacy ids 0 to 3 map to names in pack "p1"; for example id 2 becomes "p1_115", which
		// getReaction then splits into pack "p1" and id "115".
		final SparseArray<String> r = new SparseArray<String>();
		r.put(0, "p1_100");
		r.put(1, "p1_160");
		r.put(2, "p1_115");
		r.put(3, "p1_110");
		POST_REACTIONS = new ImmutableSparseArray<String>(r);
	}

	private Context mContext;
	private AssetManager assetMgr;

	/**
	 * Pack lookup by name and by index; asset packs are keyed by their lowercased directory name,
	 * the meactions pack by meactions.name.
	 */
	private ArrayHash<String, BaseAbstractPack> packs;

	private final MeactionsPack meactions;

	private static ReactionManager sInstance;
	private final Picasso picasso;

	/**
	 * assetMgr must be set before enumeratePacks runs, because enumeration lists assets through
	 * it.
	 */
	private ReactionManager(Context ctx) {
		mContext = ctx;
		assetMgr = mContext.getAssets();
		reactionPixelSize = mContext.getResources().getDimensionPixelSize(
				R.dimen.reaction_size);
		picasso = new Picasso.Builder(mContext).debugging(false).build();
		packs = new ArrayHash<String, BaseAbstractPack>();
		enumeratePacks();
		meactions = MeactionsPack.get(mContext);
		// The meactions pack is added after the asset packs, through putHead rather than put.
		packs.putHead(meactions.name, meactions);
	}

	/**
	 * Lazy singleton: only the context from the first call is used, and later calls return that
	 * instance whatever context they pass.
	 */
	public static ReactionManager get(Context ctx) {
		if (sInstance == null)
			sInstance = new ReactionManager(ctx);

		return sInstance;
	}

	/**
	 * Returns the number of packs in the map afterwards, or 0 if the top-level folder cannot be
	 * listed.
	 */
	private int enumeratePacks() {
		String[] candidateDirs;
		try {
			candidateDirs = assetMgr.list(REACTIONS_DIR);
		} catch (IOException e) {
			return 0;
		}

		LOG.d("%d candidate directories", candidateDirs.length);

		final ArrayList<String> dirs = new ArrayList<String>();

		// lower case all the names
		for (String candidate : candidateDirs) {
			// Lowercasing here makes the pack path and the map key match the lowercased lookups in
			// getPack and getReaction.
			dirs.add(candidate.toLowerCase(Locale.ENGLISH));
		}

		// sort them
		Collections.sort(dirs);

		for (String dir : dirs) {
			String pack = getPackPath(dir);
			// For example, entry "p1" gives path "reactions/p1", which is kept only if it lists at
			// least one .png file.
			if (isReactionDirectory(pack)) {
				final ReactionPack rp = new ReactionPack(dir, pack, assetMgr);
				final String lcName = rp.name.toLowerCase(Locale.ENGLISH);
				packs.put(lcName, rp);
				LOG.d("Added %s", dir);
			}
		}

		return packs.size();
	}

	/**
	 * Reads the singleton, so get() must have run before this is called.
	 */
	static Picasso getReactionPicasso() {
		return sInstance.picasso;
	}

	public int getPackCount() {
		return packs.size();
	}

	public BaseAbstractPack getPack(final String pack) {
		return packs.get(pack.toLowerCase(Locale.ENGLISH));
	}

	public BaseAbstractPack getPack(final int index) {
		return packs.getAtIndex(index);
	}

	static private String getPackPath(String pack) {
		return String.format(Locale.ENGLISH, "%s/%s", REACTIONS_DIR,
				pack.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Case-insensitive, so "Smile.PNG" counts as a reaction file.
	 */
	private boolean isReactionFile(String file) {
		return file.toLowerCase(Locale.ENGLISH).endsWith(REACTION_SUFFIX);
	}

	/**
	 * A path counts as a pack when it does not end in .png and listing it yields at least one .png
	 * entry; a listing error also gives false.
	 */
	private boolean isReactionDirectory(String dir) {
		// first check it is not a reaction itself
		if (isReactionFile(dir)) {
			LOG.d("%s is not a dir", dir);
			return false;
		}

		// treat empty dirs and non-reaction dirs as invalid
		try {
			String[] contents = assetMgr.list(dir);
			for (String file : contents) {
				if (isReactionFile(file)) {
					return true;
				}
			}

			LOG.d("%s contains no reactions", dir);
		} catch (IOException e) {
			LOG.d("%s is not a dir", dir);
		}

		return false;
	}

	public int count(String pack) {
		final BaseAbstractPack p = packs.get(pack.toLowerCase(Locale.ENGLISH));
		// An unknown pack counts as 0 reactions.
		return p == null ? 0 : p.size();
	}

	/**
	 * Sums the sizes of all packs, the meactions pack included.
	 */
	public int count() {
		int i = 0;
		for (BaseAbstractPack p : packs.values()) {
			i += p.size();
		}
		return i;
	}

	public boolean hasReaction(String reaction) {
		String lcReaction = reaction.toLowerCase(Locale.ENGLISH);

		// For example "P1_100" becomes "p1_100", with pack "p1" and id "100"; "p1_1_0" does not
		// match, because the pack part excludes "_" and "/" and the id allows only lowercase
		// letters and digits.
		Matcher m = REACTION_REGEX.matcher(lcReaction);
		if (!m.matches()) {
			LOG.d("Invalid reaction name: %s", reaction);
			return false;
		}

		String pack = m.group(REGEX_GROUP_PACK);
		String name = m.group(REGEX_GROUP_ID);

		LOG.d("pack: %s reaction: %s", pack, name);

		BaseAbstractPack p = packs.get(pack);
		if (p == null) {
			LOG.d("Pack '%s' not found", pack);
			return false;
		}

		return p.has(name);
	}

	/**
	 * Get the reaction at the given index in the requested pack, or null if
	 * the pack does not exist
	 */
	public BaseReaction getReaction(String packName, int index, boolean withUpdate) {
		// packName goes to the map as given, so it must already be in the lowercased key form.
		BaseAbstractPack pack = packs.get(packName);
		return getReaction(pack, index, withUpdate);
	}

	public BaseReaction getReaction(BaseAbstractPack pack, int index, boolean withUpdate) {
		// A null pack gives null; otherwise the pack resolves the index itself.
		return pack == null ? null : pack.get(index);
	}

	/**
	 * Get the reaction with the given full name (pack_id or pack/id) or null
	 */
	public BaseReaction getReaction(String fullName) {
		final String lcFullName = fullName.toLowerCase(Locale.ENGLISH);
		Matcher m = REACTION_REGEX.matcher(lcFullName);
		if (!m.matches()) {
			LOG.d("Invalid reaction name: %s", fullName);
			return null;
		}

		final String packName = m.group(REGEX_GROUP_PACK);
		final String reactionName = m.group(REGEX_GROUP_ID);

		LOG.d("pack: %s reaction: %s", packName, reactionName);

		final BaseAbstractPack pack = packs.get(packName);

		if (pack == null) {
			LOG.d("Pack '%s' not found", packName);
			return null;
		}

		return pack.get(reactionName);
	}

	public void getReactionDrawable(String reaction, SquarableImageView reactIcon, boolean showUpdate) {
		// getReaction lowercases again, so the input's case does not matter.
		final BaseReaction r = getReaction(reaction.toLowerCase(Locale.ENGLISH));
		getReactionDrawable(r, reactIcon, showUpdate);
	}

	/**
	 * Load the image of the given reaction into the view, asynchronously.
	 * A null reaction shows the unsupported image instead.
	 */
	public void getReactionDrawable(BaseReaction reaction, SquarableImageView reactIcon, boolean showUpdate) {
		if (reaction == null) {
			LOG.d("null reaction. Falling back to unsupported");
			get(assetUri(unsupportedReaction(showUpdate).path), reactIcon);
			return;
		} 
		
		LOG.d("reaction: %s", reaction.fullName());
		// Names recognised by MeactionsPack.isMeaction are cast to Meaction and drawn by the
		// meactions pack; any other reaction loads from its asset path.
		if (MeactionsPack.isMeaction(reaction.fullName())) {
			meactions.getMeactionDrawable((Meaction)reaction, reactIcon);
		} else {
			get(assetUri(reaction.path), reactIcon);
		}
	}
	
	public void getReactionPackIcon(String pack, ImageView target) {
		// The name is used as the key as given, with no lowercasing.
		getPackIcon(packs.get(pack), target);
	}

	public void getReactionPackIcon(int idx, ImageView target) {
		getPackIcon(packs.get(idx), target);
	}
	
	private void getReactionPackIcon(ReactionPack pack, ImageView target) {
		get(assetUri(pack.icon()), target);
	}
	
	private void getMeactionPackIcon(MeactionsPack pack, ImageView target) {
		final String icon = pack.icon();
		
		// A null or empty icon shows the bundled meactions drawable; otherwise the icon string is
		// loaded as a URI, with that drawable as placeholder and error image.
		if (TextUtils.isEmpty(icon)) {
			picasso.load(R.drawable.ic_action_meactions).into(target);
			return;
		}
		
		picasso.load(Uri.parse(icon))
			.placeholder(R.drawable.ic_action_meactions)
			.error(R.drawable.ic_action_meactions)
			.into(target);
	}
	
	public void getPackIcon(BaseAbstractPack pack, ImageView target) {
		// Any pack that is not a ReactionPack is cast to MeactionsPack.
		if (pack instanceof ReactionPack) {
			getReactionPackIcon((ReactionPack)pack, target);
		} else {
			getMeactionPackIcon((MeactionsPack)pack, target);
		}
	}
	
	private void get(Uri uri, ImageView target) {
		// centerInside keeps the aspect ratio within the reactionPixelSize square.
		picasso.load(uri).resize(reactionPixelSize, reactionPixelSize)
				.centerInside().into(target);
	}
	
	private static Uri assetUri(String path) {
		return Uri.withAppendedPath(BASE_ASSET_URI, path);
	}
	
	private Reaction unsupportedReaction(boolean update) {
		return ((update) ? UNSUPPORTED_REACTION_WITH_UPDATE_BUTTON : UNSUPPORTED_REACTION);
	}

	/**
	 * Map a legacy numeric reaction ID to a full reaction name, or
	 * defaultValue if there is no mapping
	 */
	public static String mapOldId(int reactionId, String defaultValue) {
		// Ids outside 0 to 3 return defaultValue.
		return POST_REACTIONS.get(reactionId, defaultValue);
	}
}
