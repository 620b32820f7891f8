/*
 * Keeps up to eight user meactions as names like ma/xxx in numbered slots of a shared-preferences
 * store, and mirrors them into the inherited reactions map. Changes write the store under $LOCK,
 * and when they report a change, onMeactionSetUpdated rebuilds reactions from the slots through
 * enumerateMeactions and then calls each registered listener. Lookups go through get, which falls
 * back to Meaction.byShortName when the map has no entry. The single instance comes from
 * get(Context), and getMeactionDrawable loads a meaction's image into a view at pixelSize.
 */
package com.jaldelor.hookt.emotics;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.model.message.system.SysNewMeaction;
import com.jaldelor.hookt.model.message.system.SysReplaceMeaction;
import com.jaldelor.hookt.preferences.SharedPreferenceWrapper;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString
public final class MeactionsPack extends BaseAbstractPack {
    final static String LOGTAG = "Meactions";
    private final Log.Tagged LOG = Log.tag(LOGTAG); 
    
    private final static String MEACTIONS_STORE = "meactions";
    static final String MEACTION_PACK_NAME = "ma";  // URI contains either ma/xxx, ma\xxx or this.
    private final static String KEY_MEACTION_FORMAT = "me_%d", KEY_LAST_RESTORED = "last_restored";
    static final int MAX_MEACTION_COUNT = 8;
    /**
     * Serves both as the first slot number and as the regex group number that holds the id.
     */
    private final static int MEACTION_NAME_MAIN = 1;
    /**
     * Matches a whole name: the pack name, one separator, then group 1 holding the rest, which may
     * not contain a dot or separator; enumerateMeactions reads group 1 as the id.
     */
    private final static Pattern MEACTION_NAME_REGEX = Pattern.compile("^" + MEACTION_PACK_NAME + "[\\\\/\\\\\\\\]([^\\\\.\\\\/]*)$");
    /**
     * Created by the first get(Context) call and kept from then on, together with that call's
     * context.
     */
    private static MeactionsPack Instance = null;
    
    /**
     * Guards reactions and the slot store; getKey and enumerateMeactions take it again while it is
     * already held, which works because Java monitors are reentrant.
     */
    private final Object $LOCK = new Object();

    private final SharedPreferenceWrapper store;
    private final ArrayList<MeactionUpdateListener> listeners;

	private final Context context;	
	public final int pixelSize;
	private final Picasso picasso;
	    
    public interface MeactionUpdateListener {
        void onMeactionsUpdated();
    }
    
    /**
     * Reads the size once, builds the Picasso used for own meactions, and fills reactions from the
     * store before returning.
     */
    private MeactionsPack(Context context) {
        super(MEACTION_PACK_NAME);
        this.context = context;
        pixelSize = this.context.getResources().getDimensionPixelSize(R.dimen.reaction_size);
        picasso = new Picasso.Builder(this.context)//
        	.debugging(false)//
        	.build();
        store = new SharedPreferenceWrapper(MEACTIONS_STORE, this.context);
        listeners = new ArrayList<MeactionsPack.MeactionUpdateListener>();
        enumerateMeactions();
    }
    
    /**
     * Not synchronized; the first caller's context is the one kept, and later contexts are
     * ignored.
     */
    public static MeactionsPack get(Context context) {
        if (Instance == null)
            Instance = new MeactionsPack(context);
        
        return Instance;
    }
    
    private SharedPreferenceWrapper.Editor edit() {
        return store.edit();
    }

    /**
     * Returns the path unchanged when the whole string matches, e.g. ma/wave, and null otherwise,
     * e.g. ma/wave.png, because the dot is excluded.
     */
    public static String extractMeaction(String path) {
        if (MEACTION_NAME_REGEX.matcher(path).matches())
            return path;
        return null;
    }

    /**
     * Duplicate registrations are ignored, so each listener is called once per update, in
     * registration order.
     */
    public void registerListener(MeactionUpdateListener listener) {
        if (listeners.contains(listener))
            // already attached.
            return;
        listeners.add(listener);
    }
    
    public void unregisterListener(MeactionUpdateListener listener) {
        if (!listeners.contains(listener))
            return;
        listeners.remove(listener);
    }
    
    /**
     * Maps slots 1 to 8 to store keys, e.g. 3 gives me_3; 0 or 9 throws, which also bounds add and
     * restore.
     */
    private String mkKey(int index) {
        if (index <= 0 || index > MAX_MEACTION_COUNT) throw new IllegalArgumentException(
                String.format(Locale.ENGLISH, "Invalid index (%d) reguested. Only positive indice <= %d are acceptable ", index, MAX_MEACTION_COUNT));
        return String.format(Locale.ENGLISH, KEY_MEACTION_FORMAT, index);
    }

    /**
     * Checks the pack's map under the lock first; a miss falls through to a Meaction built from
     * the short name, so names in no slot still get a lookup.
     */
    @Override
    public BaseReaction get(String reaction) {
        synchronized ($LOCK) {
            BaseReaction r = super.get(reaction);
            if (r != null) {
                return r;
            }
        }

        // it's not found in the pack, look it up by short name
        return Meaction.byShortName(reaction, pixelSize);
    }

    @Override
    boolean has(String reaction) {
    	// every name is treated as belonging to this pack
    	return true;
    }
    
    /**
     * Rebuilds reactions from scratch, so slots that were emptied or replaced in the store drop
     * out of the map.
     */
    void enumerateMeactions() {
        synchronized ($LOCK) {
            // we *know* the number of meactions, so we can simply enumerate
            // over 'em
        	if (reactions.isEmpty() == false)
        		reactions.clear();
        	
            for (int i = MEACTION_NAME_MAIN; i <= MAX_MEACTION_COUNT; ++i) {
                String key = mkKey(i);
                String name = store.getString(key, null);
                LOG.d("%d - Stored at '%s' : '%s'", i, key, name);
                if (TextUtils.isEmpty(name)) {
                    LOG.w("No name for reaction slot %d", i);
                    continue;
                }
                final Matcher m = MEACTION_NAME_REGEX.matcher(name);
                if (m.matches() == false) {
                    LOG.w("Invalid name '%s' for reaction slot %d", name, i);
                    continue;
                }

                // Keys are the lower-cased group, e.g. stored ma/Wave gives id wave while the
                // Meaction keeps ma/Wave; two slots with the same id leave only the later one.
                final String id = m.group(MEACTION_NAME_MAIN).toLowerCase(Locale.ENGLISH);
                LOG.d("%s - meaction %s (%s)", key, id, name);
                reactions.put(id, new Meaction(name, pixelSize, true));
            }
        }
    }
    
    /**
     * Uses the entry at index 0 of reactions as the pack icon, or null when no slot holds a valid
     * name.
     */
    @Override
    public String icon() {
    	if (reactions.size() <= 0)
    		return null;
    	
        return ((Meaction) reactions.getAtIndex(0)).uri().toString();
    }

    /**
     * Scans slots in order and returns the first whose stored name equals the argument exactly,
     * case included, e.g. me_2; returns null for empty input or no match.
     */
    private String getKey(String meaction) {
        if (TextUtils.isEmpty(meaction))
            return null;
        
        synchronized ($LOCK) {
            for (int i = MEACTION_NAME_MAIN; i <= MAX_MEACTION_COUNT; ++i) {
                String key = mkKey(i);
                String m = store.getString(key, null);
                if (TextUtils.isEmpty(m) == false && meaction.equals(m))
                    return key;
            }

        }
        
        return null;
    }
    
    /**
     * Listeners are called only when replace actually changed a slot.
     */
    public void processReplacedMeaction(SysReplaceMeaction meaction) {
        LOG.d("Request ro replaced meaction %s with %s", meaction.replaces, meaction.meaction);
        if (replace(meaction.replaces, meaction.meaction) == false)
            return;

        onMeactionSetUpdated();
    }

    public void processNewMeaction(SysNewMeaction meaction) {
        LOG.d("New meaction: %s", meaction);
        if (add(meaction.meaction) == false)
            return;

        onMeactionSetUpdated();
    }

    /**
     * Returns false for a name already in a slot or for a failed commit; commit writes
     * synchronously, so the refresh that follows sees the new slot.
     */
    private boolean add(String meaction) {
        synchronized ($LOCK) {
            String key = getKey(meaction);
            if (TextUtils.isEmpty(key) == false) {
                // already in the list.
                LOG.d("Already have %s in %s", meaction, key);
                return false;
            }

            // Takes the first slot with no stored name, e.g. slots 1, 2 and 4 used gives slot 3.
            // With all 8 used, mkKey throws.
            int slot = MEACTION_NAME_MAIN;
            while (slot <= MAX_MEACTION_COUNT && TextUtils.isEmpty(store.getString(mkKey(slot), null)) == false)
                ++slot;
            key = mkKey(slot);
            if (edit().putString(key, meaction).commit()) {
                LOG.d("Stored %s in %s", meaction, key);
                return true;
            }
            LOG.e("Failed to store meaction in slot %d", slot);
            return false;
        }
    }

    /**
     * Overwrites all slots with the list in order, the first name going to me_1, and records the
     * restore time under its own key, which enumerateMeactions never reads.
     */
    public void restore(List<String> meactions) {
        int count = 0;
        synchronized ($LOCK) {
            SharedPreferenceWrapper.Editor e = edit();
            LOG.i("Clearing meactions before restore");
            e.clear();
            final int size = (meactions == null)?0:meactions.size();
            if (size > 0) {
                LOG.i("Restoring %d meactions", size);

                for (String name : meactions) {
                    // A ninth name makes mkKey throw before apply, so nothing from this restore is
                    // written.
                    String key = mkKey(++count);
                    LOG.d("Restoring %s in %s", name, key);
                    e.putString(key, name);
                }
            }
            else {
                LOG.d("No meactions to restore");
            }
            
            e.putLong(KEY_LAST_RESTORED, System.currentTimeMillis()).apply();
        }

        // count stays 0 for a null or empty list, so the cleared store is not re-read into
        // reactions and listeners are not called.
        if (count <= 0)
            return;

        onMeactionSetUpdated();
    }
    
    /**
     * Clears every slot and the restore time, then refreshes and notifies listeners.
     */
    public void wipe() {
        synchronized ($LOCK) {
            edit().clear().apply();
        }
        
        onMeactionSetUpdated();
    }

    /**
     * Returns false when meaction is already stored, and throws after reporting to Analytics when
     * replaces is in no slot; otherwise it writes meaction into the slot of replaces, so the
     * position is kept.
     */
    private boolean replace(String replaces, String meaction) {
        synchronized ($LOCK) {
            String key = getKey(meaction);

            if (TextUtils.isEmpty(key) == false) {
                // got it - nothing to do.
                LOG.d("Already have %s in %s", meaction, key);
                return false;
            }

            key = getKey(replaces);
            if (TextUtils.isEmpty(key)) {
                Analytics.replacedMeactionMissing();
                throw new IllegalStateException("Missing replacement meaction");
            }

            if (edit().putString(key, meaction).commit() == false) {
                LOG.e("Failed to replaced meaction in slot %s", key);
                return false;
            }

            LOG.d("Replaced '%s' in '%s' with '%s'", replaces, key, meaction);
            return true;
        }
    }

    private boolean remove(String meaction) {
        synchronized ($LOCK) {
            String key = getKey(meaction);
            if (store.edit().remove(key).commit()) {
                LOG.d("Removed '%s' from '%s'", meaction, key);
                return true;
            }

            LOG.e("Failed to remove meaction '%s'", key);
            return false;
        }
    }

    // @formatter:off
    public void notifyMeactionAdded(String meaction) {
        if (add(meaction) == false)
            return;

        onMeactionSetUpdated();
    }

    /**
     * The new name comes first here, the reverse of replace's argument order.
     */
    public void notifyMeactionReplaced(String newmeaction, String replaces) {
        if (replace(replaces, newmeaction) == false)
            return;

        onMeactionSetUpdated();
    }

    public void notifyMeactionDeleted(String meaction) {
        if (remove(meaction) == false)
            return;

        onMeactionSetUpdated();
    }

	// @formatter:on
    private void notifyMeactionsUpdated() {
        // Runs on the caller's thread outside $LOCK and iterates the live list.
        for(MeactionUpdateListener l : listeners)
            l.onMeactionsUpdated();
    }
    
    /**
     * Own meactions (r.mine) load through this pack's Picasso and others through the shared
     * reaction one; the view shows a downloading drawable meanwhile and a not-found one on
     * failure, scaled into a pixelSize square.
     */
    public void getMeactionDrawable(Meaction r, SquarableImageView iv) {
    	final Uri uri = r.uri();
    	LOG.d(uri.toString());
        (r.mine?picasso:ReactionManager.getReactionPicasso())//
            .load(uri)//
        	.placeholder(R.drawable.ic_meaction_downloading)//
        	.error(R.drawable.ic_meaction_not_found)//
        	.resize(pixelSize, pixelSize)//
        	.centerInside()//
        	.into(iv);
    }
    
    /**
     * Order matters: the map is rebuilt before listeners run, so they read the new set.
     */
    private void onMeactionSetUpdated() {
        enumerateMeactions(); // refresh internal
        notifyMeactionsUpdated();
    }

	/**
	 * Case-insensitive prefix test on the pack name, e.g. MA/wave gives true, and so does any name
	 * starting with ma, such as mango; a null name throws.
	 */
	public static boolean isMeaction(String name) {
		return (name.toLowerCase(Locale.ENGLISH).startsWith(MEACTION_PACK_NAME.toLowerCase(Locale.ENGLISH)));
	}
}
