/*
 * Holds the reactions of one asset directory: the constructor lists the directory, drops icon.png
 * regardless of case, sorts the other file names and stores one Reaction for each in the inherited
 * reactions map, keyed by its lowercased name without the .png suffix. Each Reaction keeps its
 * full asset path and this pack's name. icon() gives the icon file's path in the same directory,
 * and equality and hashing combine the base class result with LOG and path.
 */
package com.jaldelor.hookt.emotics;

import android.content.res.AssetManager;

import com.jaldelor.android.core.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class ReactionPack extends BaseAbstractPack {

	static final String ICON_FILE = "icon.png";

	private final Log.Tagged LOG = Log.tag(ReactionManager.LOGTAG);

	public final String path;

	@Override
	public boolean canEqual(Object other) {
		return other instanceof ReactionPack;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ReactionPack)) {
			return false;
		}
		final ReactionPack other = (ReactionPack) o;
		// Both sides must accept the comparison, so equality stays symmetric with other
		// BaseAbstractPack types.
		if (!other.canEqual(this)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		final Log.Tagged thisLog = LOG;
		final Log.Tagged otherLog = other.LOG;
		if (thisLog == null ? otherLog != null : !thisLog.equals(otherLog)) {
			return false;
		}
		final String thisPath = this.path;
		final String otherPath = other.path;
		if (thisPath == null ? otherPath != null : !thisPath.equals(otherPath)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds in the same fields equals compares, LOG and path, with multiplier 31.
		int result = super.hashCode() + 31;
		final Log.Tagged log = LOG;
		result = result * 31 + (log == null ? 0 : log.hashCode());
		final String thisPath = this.path;
		return result * 31 + (thisPath != null ? thisPath.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "ReactionPack(LOG=" + LOG + ", path=" + path + ")";
	}

	ReactionPack(String name, String path, AssetManager mgr) {
		super(name);
		// path must be set before enumeration, which lists this.path.
		this.path = path;
		enumerateReactions(mgr);
	}

	private void enumerateReactions(AssetManager mgr) {
		String[] files;
		try {
			files = mgr.list(path);
		} catch (IOException e) {
			// A listing error leaves the pack with no reactions.
			e.printStackTrace();
			return;
		}

		final ArrayList<String> names = new ArrayList<String>(
				files.length);

		// strip icon file
		for (String file : files) {			
			if (file.compareToIgnoreCase(ICON_FILE) != 0) {
				names.add(file);
			}
		}

		// sort list
		Collections.sort(names);

		for (String fileName : names) {
			// For example file "100.png" in path "reactions/p1" gives name "100" and full path
			// "reactions/p1/100.png".
			final String reactionName = fileName.toLowerCase(Locale.ENGLISH).split(
					ReactionManager.REACTION_SUFFIX)[0];
			final String fullPath = String.format(Locale.ENGLISH, "%s/%s",
					this.path, fileName);
			final Reaction r = new Reaction(reactionName, fullPath, name);
			reactions.put(r.name, r);
		}
	}

	@Override
	public String icon() {
		return String.format(Locale.ENGLISH, "%s/%s", path, ICON_FILE);
	}
}
