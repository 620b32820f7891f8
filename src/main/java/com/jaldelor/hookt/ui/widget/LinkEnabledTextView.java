/*
 * Text view that turns URLs, @ screen names and # hashtags in a plain string into underlined
 * clickable spans, and reports clicks to a listener. setLinkEnabledText rebuilds the span list for
 * the new string by running the three patterns in turn, skipping any match that overlaps one
 * already taken. It then attaches the spans and sets the text. Each span passes its matched text
 * to whatever listener the view holds at click time, so the listener may be set before or after
 * the text.
 */
package com.jaldelor.hookt.ui.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEnabledTextView extends TextView
{

	private static final Pattern screenNamePattern = Pattern.compile("(@[a-zA-Z0-9_]+)");
	private static final Pattern hashTagsPattern = Pattern.compile("(#[a-zA-Z0-9_-]+)");
	private static final Pattern hyperLinksPattern = Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])");
	private SpannableString linkableText;
	private ArrayList<Hyperlink> links = new ArrayList<LinkEnabledTextView.Hyperlink>();
	private TextLinkClickListener listener;
	
	public LinkEnabledTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setLinkEnabledText(String rawText)
	{
		linkableText = new SpannableString(rawText);
		// links from a previous text do not apply to the new one
		links.clear();
		
		// Spans are collected in this order: URLs, then screen names, then hashtags.
		gatherLinks(hyperLinksPattern);
		gatherLinks(screenNamePattern);
		gatherLinks(hashTagsPattern);
		
		for(Hyperlink link : links)
		{
			linkableText.setSpan(link.span, link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// The link movement method, which lets taps reach the spans, is set only when at least one
		// link was found.
		if(links.size() > 0)
			setMovementMethod(LinkMovementMethod.getInstance());
		
		setText(linkableText);
	}
	
	public void setOnTextLinkClickListener(TextLinkClickListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Appends one span per match that does not overlap a span already collected. The clicked
	 * string is the matched text including its @, # or
	 * scheme.
	 */
	private final void gatherLinks(final Pattern pattern)
	{
		final Matcher matcher = pattern.matcher(linkableText);
		while(matcher.find())
		{ 
			final int matchStart = matcher.start();
			final int matchEnd = matcher.end();
			if(overlapsExisting(matchStart, matchEnd))
				continue;
		
			final CharSequence sequence = linkableText.subSequence(matchStart, matchEnd);
			final LinkEnabledSpan linkEnabledSpan = new LinkEnabledSpan(sequence.toString());
		
			links.add(new Hyperlink(linkEnabledSpan, matchStart, matchEnd));
		}
	}
	
	private boolean overlapsExisting(int start, int end)
	{
		for(Hyperlink link : links)
		{
			// Ranges are half-open, so spans that only touch, such as 0 to 5 and 5 to 8, do not
			// count as overlapping.
			if(start < link.end && end > link.start)
				return true;
		}
		return false;
	}
	
	/**
	 * A collected span with its start and end offsets in linkableText; the end is exclusive.
	 */
	private static final class Hyperlink
	{
		LinkEnabledSpan span;
		int start;
		int end;
		public Hyperlink(LinkEnabledSpan span, int start, int end)
		{
			this.span = span;
			this.start = start;
			this.end = end;
		}
	}
		
	private class LinkEnabledSpan extends ClickableSpan
	{
		private final String clickedString;
		
		public LinkEnabledSpan(final String clickString)
		{
			super();
			clickedString = clickString;
		}
		
		@Override
		public void updateDrawState(final TextPaint ds)
		{
			// The superclass is not called, so only underlining is applied and the link color that
			// ClickableSpan would set is left out.
			ds.setUnderlineText(true);
		}
		
		@Override
		public void onClick(final View widget)
		{
			// Reads the outer view's current listener; with none set, the click is ignored.
			if(null != listener)
			{
				listener.onTextLinkClick((TextView) widget, clickedString);
			}
		}
	}

}
