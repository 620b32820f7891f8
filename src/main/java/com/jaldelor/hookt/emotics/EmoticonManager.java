package com.jaldelor.hookt.emotics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import com.jaldelor.android.core.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility that converts an input string (with emoji literals) into HTML with the proper image tags for display in
 * WebView's.
 * 
 */
public final class EmoticonManager {

	/**
	 * A Map of the emoji literal and it's Emoticon object representation
	 */
	private static final Map<String, Emoticon> EmoticonMap;

	/**
	 * The line break HTML in tag form
	 */
	private static final String HTML_LINE_BREAK = "<br/>";

	/**
	 * The empty space HTML in entity form
	 */
	private static final String HTML_DOUBLE_SPACE = " &nbsp;";

	private static final Pattern NEWLINE_REGEX = Pattern.compile("\\n");
	private static final Pattern TAB_REGEX = Pattern.compile("\\t");
	private static final Pattern CONSEQUTIVE_SPACE_REGEX = Pattern
			.compile("  ");
	private static final Pattern EMOTICON_DETECTOR_REGEX;

	/**
	 * The desired size for the emoticon
	 */
	private static final int EMOTICON_SIZE_DP = 15;
	/**
	 * Fixed at creation from the creating context's display metrics.
	 */
	private final int mSizePx;

	/**
	 * The static singleton instance
	 */
	private static EmoticonManager sInstance;

	static {
		Emoticon[] items = Emoticon.values();
		Map<String, Emoticon> localMap = new HashMap<String, Emoticon>(
				items.length);

		StringBuffer buffer = new StringBuffer();
		for (Emoticon item : items) {
			localMap.put(item.Literal, item);

			// Each quoted literal gets a leading bar, and substring(1) drops the first, e.g.
			// \Q:)\E|\Q:d\E. Enum order decides which overlapping literal matches.
			buffer.append('|');
			buffer.append(Pattern.quote(item.Literal));
		}

		EmoticonMap = Collections.unmodifiableMap(localMap);
		EMOTICON_DETECTOR_REGEX = Pattern.compile(buffer.substring(1),
				Pattern.CASE_INSENSITIVE);
	}

	protected final Log.Tagged LOG = Log.tag("Emoticons");

	/**
	 * Creates a new EmoticonManager for the specified context. Defines
	 * the pixel size of the emoticon. This constructor is private as we only
	 * want to be able to have one instance exist. The instance can be retrieved
	 * via {@link #get()}
	 * 
	 * @param context
	 *            the context to create the instance for.
	 */
	private EmoticonManager(Context context) {
		Resources resources = context.getResources();

		/*
		 * Go from DP to PX
		 */
		mSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				EMOTICON_SIZE_DP, resources.getDisplayMetrics());

		LOG.d("Pixel size: %d", mSizePx);
	}

	/**
	 * Creates an instance of the EmoticonManager for the specified context.
	 * 
	 * @throws IllegalStateException
	 *             if an instance already exists
	 * @param context
	 *            the context for the instance
	 * @return the instance
	 */
	public synchronized static EmoticonManager create(Context context) {
		// create must run exactly once before any get(). A second call throws rather than
		// replacing the size.
		if (sInstance != null) {
			throw new IllegalStateException(
					"An instance already exists. Use get to obtain it");
		}

		sInstance = new EmoticonManager(context);
		return sInstance;
	}

	/**
	 * Obtains a static instance of the EmoticonManager
	 * 
	 * @throws IllegalStateException
	 *             if an instance does not yet exists
	 * @return the instance
	 */
	public synchronized static EmoticonManager get() {
		if (sInstance == null) {
			throw new IllegalStateException(
					"No instance exists. Use create to create it first.");
		}

		return sInstance;
	}

	/**
	 * Takes in a String and outputs the HTML version
	 * 
	 * @param inString
	 *            the normal string
	 * @return an HTML string with all line breaks, tabs, and emojis accounted
	 *         for
	 */
	public static String encode(String inString) 
	{
		// Null or empty input is returned unchanged.
		if (TextUtils.isEmpty(inString)) 
		{
			return inString;
		}
		
		// Encoding comes first so the br, nbsp and img markup added below is not escaped.
		String htmlEncoded = TextUtils.htmlEncode(inString);
		if(TextUtils.isEmpty(htmlEncoded))
		{
			return inString;
		}
		
		// No windows style newline here.  Only the UNIX style.
		Matcher matcher = NEWLINE_REGEX.matcher(htmlEncoded);
		htmlEncoded = matcher.replaceAll(HTML_LINE_BREAK);

		// Leading, trailing, and sequential spaces should be paid attention to
		// This matches sequential spaces and turns them into a space-nbsp
		matcher = CONSEQUTIVE_SPACE_REGEX.matcher(htmlEncoded);
		// Pairs are replaced left to right without overlap, so three spaces become " &nbsp; ",
		// with one plain space remaining.
		htmlEncoded = matcher.replaceAll(HTML_DOUBLE_SPACE);

		// Replace a tab with a space-nbsp
		matcher = TAB_REGEX.matcher(htmlEncoded);
		// For example, "a\tb" becomes "a &nbsp;b".
		htmlEncoded = matcher.replaceAll(HTML_DOUBLE_SPACE);

		/**
		 * Find emoticons and replace them in the HTML
		 */
		matcher = EMOTICON_DETECTOR_REGEX.matcher(htmlEncoded);
		StringBuilder htmlBuilder = new StringBuilder();
		int currentPosition = 0;
		while (matcher.find()) 
		{
			final int foundIdx = matcher.start();
			
			// Handle text before the found emoticon
			if (foundIdx > currentPosition)
			{
				String prior = htmlEncoded.substring(currentPosition, foundIdx);
				htmlBuilder.append(prior);
			}

			// Lowercased because the map keys are the lowercase literals while matching ignored
			// case. It is never null as long as literals stay lowercase.
			final String foundInput = matcher.group().toLowerCase(Locale.ENGLISH);
			Emoticon emo = EmoticonMap.get(foundInput);
			htmlBuilder.append(emo.toHtml());
			currentPosition = matcher.end();
		}

		// Handle tail end of any non-found emoticon detected text
		final String postfix = htmlEncoded.substring(currentPosition,
				htmlEncoded.length());
		htmlBuilder.append(postfix);

		return htmlBuilder.toString();
	}

	/**
	 * Gets a drawable for the specified emoticon literal and the instance context. If the emoticon is unknown, null
	 * will be returned instead.
	 * 
	 * @param emoticonLiteral
	 *            the emoticon literal to obtain
	 * @param context
	 *            the context to obtain for
	 * @return the drawable or null if none could be obtained
	 */
	public Drawable getEmoticonDrawable(String emoticonLiteral, Context context)
	{
		if (TextUtils.isEmpty(emoticonLiteral))
		{
			// An empty literal is rejected the same way as null.
			throw new NullPointerException("literal");
		}

		if (context == null)
		{
			throw new NullPointerException("context");
		}
		
		// Exact lookup without lowercasing, so ":D" returns null here although encode accepts it.
		Emoticon emo = EmoticonMap.get(emoticonLiteral);

		if (emo == null)
		{
			// No such emoticon
			return null;
		}

		Resources resources = context.getResources();
		Drawable icon = resources.getDrawable(emo.Resource);

		if (icon == null)
		{
			return null;
		}

		int emoticonWidth = 0;
		int emoticonHeight = 0;
		int widthAdjustment = icon.getIntrinsicWidth();
		int heightAdjustment = icon.getIntrinsicHeight();
		// The larger ratio scales the shorter side up to mSizePx and the other side past it,
		// keeping the aspect. Example: with a 30px target and a 60x40 icon, the ratios are 0.5 and
		// 0.75, giving bounds of 45x30.
		float dimensionAdjustment = Math.max((float) mSizePx
				/ (float) widthAdjustment, (float) mSizePx
				/ (float) heightAdjustment);

		emoticonWidth = Math.round(dimensionAdjustment * widthAdjustment);
		emoticonHeight = Math.round(dimensionAdjustment * heightAdjustment);
		icon.setBounds(0, 0, emoticonWidth, emoticonHeight);

		return icon;
	}
}
