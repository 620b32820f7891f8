package com.jaldelor.hookt.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;

import com.jaldelor.hookt.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to manage emotes for encoding and displaying of emotes
 * inside Html text views.
 */
public class EmoteManager {

	/**
	 * Create an enum as type-safe way 
	 * of mapping drawable resources to 
	 * ordinal positions.
	 * 
	 */
	private static enum Emoticon {
		/**
		 * Each constant's position must match the same position in RESOURCE_IDS and LITERALS,
		 * since one ordinal indexes all three. Only the constant count is used here, to cap
		 * numEmotes().
		 */
		SMILE,
		GRIN,
		TONGUE,
		CRY,
		SHOCKED,
		SAD,
		BLANK,
		SMILEY,
		WINK,
		MUSIC_NOTE,
		ANGRY,
		BLUSH,
		SICK,
		SEXY,
		POOP,
		HEART_BROKEN,
		PIG,
		DOG,
		METAL,
		HEART,
		FLOWER,
		ANGEL,
		BEER,
		COOL,
		DEVIL,
	}
	
	/**
	 * Emoticon drawable resources.
	 */
	public static Integer[] RESOURCE_IDS = {
		R.drawable.emoticon_smile,
		R.drawable.emoticon_grin,
		R.drawable.emoticon_tongue,
		R.drawable.emoticon_cry,
		R.drawable.emoticon_shocked,
		R.drawable.emoticon_sad,
		R.drawable.emoticon_blank,
		R.drawable.emoticon_smiley,
		R.drawable.emoticon_wink,
		R.drawable.emoticon_music_note,
		R.drawable.emoticon_angry,
		R.drawable.emoticon_blush,
		R.drawable.emoticon_sick,
		R.drawable.emoticon_sexy,
		R.drawable.emoticon_poop,
		R.drawable.emoticon_brokenheart,
		R.drawable.emoticon_pig,
		R.drawable.emoticon_dog,
		R.drawable.emoticon_rockon,
		R.drawable.emoticon_hearts,
		R.drawable.emoticon_flower,
		R.drawable.emoticon_angel,
		R.drawable.emoticon_beer,
		R.drawable.emoticon_cool,
		R.drawable.emoticon_devil,
	};
	
	/**
	 * Returns -1 when the literal is not among the first numEmotes() literals. The match is exact
	 * and case-sensitive, so ":D" gives -1.
	 */
	public int getResourceId(String literal) {
		
		final int ordinal = getLiteralOrdinal(literal);
		return ordinal == -1 ? -1 : RESOURCE_IDS[ordinal];
	}

	/**
	 * The text literals representing the emoticon drawable resources
	 * in {@link EmoteManager#RESOURCE_IDS}
	 */
	public static final String[] LITERALS = {
		":)",
		":d",
		":p",
		":((",
		":o",
		":(",
		":|",
		":]",
		"!)",
		"(dd)",
		":@",
		":$",
		"+o(",
		"(sx)",
		"(b~)",
		"(u)",
		"(p)",
		"(wuf)",
		"(m)",
		"(l)",
		"(f)",
		"(a)",
		"(b)",
		"(h)",
		"(6)",
	};
	
	/**
	 * Singleton instance.
	 */
	private static EmoteManager mInstance = null;

	/**
	 * The regex to find and match all the possible
	 * literal tokens in a given text string.
	 * 
	 * Matching is done in a case insensitive manner.
	 */
	private static Pattern mEmoteLiteralRegexPattern = null;
	
	/**
	 * # emotes
	 */
	private int mNumEmotes = -1;
	
	/**
	 * Image getter resolving emote literals to drawables.
	 * @see #getImageGetterDrawable(String)
	 */
	private Html.ImageGetter mImageGetter = null;
	
	/**
	 * Context from which to get resources.
	 */
	private Context mContext = null;
	
	/**
	 * Height and width of emoticon drawable resources.
	 * In Pixels.
	 */
	private int mSizePx = 0;

	
	/**
	 * Ctor.
	 * 
	 * @param context - context from which to get resources
	 * @param sizeDips - emoticon drawable size in dips
	 */
	private EmoteManager(Context context, int sizeDips) {
		// The application context is kept so the singleton does not hold on to an activity.
		mContext = context.getApplicationContext();
		// The pixel size is fixed when the instance is built. Later getInstance calls with another
		// sizeDips still get the first size.
		mSizePx = (int) airGImage.dipToPx(context, sizeDips);
		mImageGetter = new Html.ImageGetter() {
			public android.graphics.drawable.Drawable getDrawable(String source) {
					return getImageGetterDrawable(source);
			}
		};
		compileEmoteLiteralRegexPattern();
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @param context - Context
	 * @param sizeDips - Emoticon size in Dips
	 * @return EmoteManager instance
	 */
	public static EmoteManager getInstance(Context context, int sizeDips) {
		// The first caller's context and size are kept. Arguments on later calls are ignored.
		if (mInstance == null) { 
			mInstance = new EmoteManager(context, sizeDips);
		}
		
		return mInstance;
	}
	
	/**
	 * Compile a regex pattern for finding and matching the text
	 * literal emote tokens.
	 */
	private void compileEmoteLiteralRegexPattern() {
		
		// The pattern is static, so it is built once and shared.
		if (mEmoteLiteralRegexPattern == null) {
			String sPattern = "";
			// Alternatives follow LITERALS order, and regex alternation takes the first one that
			// matches at a position. ":((" must stay ahead of ":(", or "::((" would encode as ":("
			// plus a stray "(". Pattern.quote makes "(", "|" and "$" match literally.
			final int numEmotes = numEmotes();
			for (int i = 0; i < numEmotes; ++i) {
				if (sPattern.length() != 0) 
					sPattern += "|";
				sPattern += Pattern.quote(LITERALS[i]);
			}
			
			// Case-insensitive, so ":D" and ":P" are found. The encode method lowercases each
			// match before the exact lookup.
			mEmoteLiteralRegexPattern = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE);
		}
	}
	
	/**
	 * Called for every emote usage; reloads the
	 * drawable from the resource each time.
	 */
	private android.graphics.drawable.Drawable getImageGetterDrawable(String source) {
		android.graphics.drawable.Drawable drawable = null;

		// The source is the img src written by getHtmlLiteral, which is the literal itself. An
		// unknown source yields null.
		int ordinal = getLiteralOrdinal(source);
		if (ordinal == -1) {
			return drawable;
		}
		
		final int resId = RESOURCE_IDS[ordinal];
		if (resId == -1)
			return drawable;
		
        // A fresh drawable is loaded for every occurrence, so each one can have its own bounds.
        drawable = mContext.getResources().getDrawable(resId);
        if (drawable != null) {
        	final float w = drawable.getIntrinsicWidth();
        	final float h = drawable.getIntrinsicHeight();
        	float scalingFactor = airGImage.getScalingFactor(w, h, mSizePx, mSizePx, true);
        	// A drawable's bounds start empty, so they must be set or nothing is drawn. For
        	// example, a 32x32 drawable with factor 0.75 gets bounds of 24x24.
        	drawable.setBounds(0, 0, Math.round(w * scalingFactor), Math.round(h * scalingFactor));
        }
        
        return drawable;
	}
	
	/**
	 * @return ImageGetter - does not load emotes into imageviews, 
	 * does them merely as static drawables.
	 */
	public Html.ImageGetter getImageGetter() {
        return mImageGetter;
	}
	
	/**
	 * Get this number of defined emotes.
	 * 
	 * @return number of emotes
	 */
	public int numEmotes() {
		if (mNumEmotes == -1) {
			// The smallest of the three lengths is used so a mismatch never indexes past an array.
			// Extra entries are ignored, and the result is computed once.
			mNumEmotes = Math.min(Math.min(LITERALS.length, RESOURCE_IDS.length), 
                                  Emoticon.values().length);
		}
		
		return mNumEmotes;
	}

	/**
	 * Get the image html representation for the emote
	 * at the specified index.
	 * 
	 * @param ordinal - desired emote's position in the emote list
	 * @return String - The Html representation of the emote
	 */
	private String getHtmlLiteral(int ordinal) {
		final String literal = LITERALS[ordinal];
		// The literal goes into src unchanged, so getImageGetterDrawable can map it back with
		// getLiteralOrdinal.
		return literal == null ? null : "<img src=\"" + literal + "\"/>";
	}
	
	/**
	 * Get an Emoticon constant at the specified index.
	 * 
	 * @param ordinal - index in the LITERALS array
	 * @return Emoticon constant at the specified ordinal, or null if not defined.
	 */
	public Emoticon getEmoticon(int ordinal) {
		Emoticon ret = null;
		// Returns null for any ordinal outside 0..values().length-1.
		if (ordinal >= 0) {
			final Emoticon[] vals = Emoticon.values();
			if (ordinal < vals.length) {
				ret = vals[ordinal];
			}
		}
		
		return ret;
	}
	
	/**
	 * Get the ordinal of the emote literal (the actual string representing the emote).
	 * 
	 * @param literal - The emote literal, ex. ":)"
	 * @return index of the literal, or -1 if not found.
	 */
	public int getLiteralOrdinal(String literal) 
	{	
		int ret = -1;
		if (literal != null) {
			final int numEmotes = numEmotes();
			for (int i = 0; i < numEmotes; ++i) {
				// The first exact match wins, and a null literal returns -1.
				if (literal.equals(LITERALS[i])) {
					ret = i;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Encode a string, replacing all emote literal
	 * tokens with their HTML representations.
	 * 
	 * @param text - String to encode
	 * @return String - encoded with emotes into HTML
	 */
	public String encode(String text) {
		
		// Text is HTML-escaped before matching, so user text cannot become markup. The img tags
		// are inserted afterwards and are not escaped. No literal contains a character that
		// htmlEncode rewrites, so they still match.
		if (text == null) return text;
		
		/* Escape the HTML encoding */
		text = TextUtils.htmlEncode(text);
		
		if (text.length() == 0) return text;
		
		final Matcher m = mEmoteLiteralRegexPattern.matcher(text);
		final StringBuilder sbText = new StringBuilder(text.length());
		int startOfCopy = 0;
		
		while (m.find()) {
			int matchStart = m.start();
			if (matchStart > startOfCopy) {
				sbText.append(text.substring(startOfCopy,matchStart));
			}
			// ":D" is lowercased to ":d" because the pattern ignores case but the lookup does not.
			sbText.append(getHtmlLiteral(getLiteralOrdinal(m.group().toLowerCase())));
			startOfCopy = m.end();
		}
		// Copies the tail after the last match, or the whole text when nothing matched.
		sbText.append(text.substring(startOfCopy, text.length()));
		
		return sbText.toString();
	}

}
