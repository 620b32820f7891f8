/*
 * Implements SharedPreferences over either the default preferences or a named store, passing most
 * calls straight through. It adds doubles, which are kept as long bit patterns through getDouble
 * and putDouble. String sets are kept as JSON array text under a string key rather than as
 * platform string sets. The nested Editor wraps the platform editor, returns itself for chaining,
 * and chooses apply or commit by SDK level.
 */
package com.jaldelor.hookt.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages storing and retrieving preferential data.
 *
 */
public final class SharedPreferenceWrapper implements SharedPreferences {	
	/**
	 * The wrapped store. It is fixed at construction, and every read and edit goes through it.
	 */
	private final SharedPreferences prefs;
	
	/**
	 * Wraps the default shared preferences.
	 * @param context
	 */
	public SharedPreferenceWrapper(final Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferenceWrapper(final String storeName, final Context context) {
		// Named stores default to MODE_PRIVATE.
		this(storeName, Context.MODE_PRIVATE, context);
	}

	public SharedPreferenceWrapper(final String storeName, final int mode, final Context context) {
		prefs = context.getSharedPreferences(storeName, mode);
	}

	@Override
	public boolean contains(final String key) {
		return this.prefs.contains(key);
	}

	@Override
	public Editor edit() {
		// Each call wraps a new platform editor, so edits must be committed or applied on the
		// editor that staged them.
		return Editor.wrap(this.prefs.edit());
	}

	@Override
	public Map<String, ?> getAll() {
		return this.prefs.getAll();
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		return this.prefs.getBoolean(key, defValue);
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		return this.prefs.getFloat(key, defValue);
	}

	@Override
	public int getInt(final String key, final int defValue) {
		return this.prefs.getInt(key, defValue);
	}

	@Override
	public long getLong(final String key, final long defValue) {
		return this.prefs.getLong(key, defValue);
	}
	
	public double getDouble(final String key, final double defValue) {
		// The default is converted to bits so a missing key reads back exactly defValue. A stored
		// value is meaningful only if it was written by putDouble; for example, 1.5 is stored as
		// the long 0x3FF8000000000000.
		final long defBits = Double.doubleToLongBits(defValue);
		final long bits = this.prefs.getLong(key, defBits);
		
		return Double.longBitsToDouble(bits);
	}

	@Override
	public String getString(final String key, final String defValue) {
		return this.prefs.getString(key, defValue);
	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defValues) {
		final JSONArray json;
		
		try {
			// "[]" is the fallback, so a missing key still parses. Because parsing runs before the
			// contains check, stored text that is not a JSON array returns defValues.
			json = new JSONArray(this.prefs.getString(key, "[]"));
		} catch (JSONException e) {
			return defValues;
		}
		
		// A missing key returns defValues; a stored empty array reads back as an empty set.
		if(!this.prefs.contains(key)) {
			return defValues;
		}
		
		final Set<String> set = new HashSet<String>();
		
		for(int i = 0; i < json.length(); ++i) {
			try {
				// If any element cannot be read as a string, the whole default is returned rather
				// than a partial set.
				set.add(json.getString(i));
			} catch (JSONException e) {
				return defValues;
			}
		}
		
		return set;
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(
			final OnSharedPreferenceChangeListener listener) {
		this.prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(
			final OnSharedPreferenceChangeListener listener) {
		this.prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	public static class Editor implements SharedPreferences.Editor {
		private final SharedPreferences.Editor editor;
		
		private static Editor wrap(final SharedPreferences.Editor editor) {
			return new Editor(editor);
		}
		
		private Editor(final SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public void apply() {
			// apply exists only from Gingerbread on. Older devices fall back to a synchronous
			// commit, and its result is discarded.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				this.editor.apply();
			}
			else {
				this.editor.commit();
			}
		}

		@Override
		public Editor clear() {
			this.editor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return this.editor.commit();
		}

		@Override
		public Editor putBoolean(final String key, final boolean value) {
			this.editor.putBoolean(key, value);
			return this;
		}

		@Override
		public Editor putFloat(final String key, final float value) {
			this.editor.putFloat(key, value);
			return this;
		}

		@Override
		public Editor putInt(final String key, final int value) {
			this.editor.putInt(key, value);
			return this;
		}

		@Override
		public Editor putLong(final String key, final long value) {
			this.editor.putLong(key, value);
			return this;
		}
		
		public Editor putDouble(final String key, final double value) {
			// Pairs with getDouble. The bit pattern keeps the exact value, which a float could
			// not.
			final long bits = Double.doubleToLongBits(value);
			this.editor.putLong(key, bits);
			return this;
		}

		@Override
		public Editor putString(final String key, final String value) {
			this.editor.putString(key, value);
			return this;
		}

		@Override
		public Editor putStringSet(final String key, final Set<String> values) {
			// Saved as JSON array text, so getStringSet is the only reader that turns it back into
			// a set. Element order follows the set's iteration order.
			final JSONArray ja = new JSONArray(values);
			this.editor.putString(key, ja.toString());
			return this;
		}

		@Override
		public Editor remove(final String key) {
			this.editor.remove(key);
			return this;
		}
	}
}
