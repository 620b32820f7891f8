/*
 * Fills TextViews with chat message text: either a one-line preview chosen by message type, or the
 * full text rendered from HTML with emoticon images and optional links. Previews for photos,
 * reactions, removed messages, presence changes and unsupported messages use string resources in
 * italics. Plain text goes through setPrettyMessageText without links, in normal style.
 */
package com.jaldelor.hookt.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.jaldelor.android.core.string.StringUtils;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.emotics.EmoticonManager;
import com.jaldelor.hookt.model.message.MessageFactory;

public final class ChatUtils {
    /**
     * Throws IllegalArgumentException for any message type that has no case below; name fills the
     * placeholder in the strings about other users.
     */
    public static void setMessageTextPreview(final TextView view, final MessageFactory.MessageType action, 
    		final String text, final boolean isSender, final String name) {
    	
        view.invalidate();
        switch (action) {
            case PICTURE:
                if (isSender) {
                    view.setText(R.string.you_sent_photo);
                } else {
                    view.setText(view.getContext().getString(R.string.x_sent_photo, name));
                }
                view.setTypeface(null, Typeface.ITALIC);
                break;
            case STICKER:
                if (isSender) {
                    view.setText(R.string.you_reacted);
                } else {
                    view.setText(view.getContext().getString(R.string.x_reacted, name));
                }
                view.setTypeface(null, Typeface.ITALIC);
                break;
            case TEXT:
            	setPrettyMessageText(view, text, false, 0); // don't linkify
                view.setTypeface(null, Typeface.NORMAL);
            	break;
            case REMOVED:
            	setPrettyMessageText(view, view.getContext().getString(R.string.removed_message), false, 0);
                view.setTypeface(null, Typeface.ITALIC);
            	break;
            case PRESENCE:
                // text holds the presence flag: "true" in any letter case gives the joined string,
                // and anything else, null included, gives the left string.
                view.setText(view.getContext().getString(Boolean.parseBoolean(text) ? 
                    R.string.x_joined_conversation : R.string.x_left_conversation, 
                    name));
                view.setTypeface(null, Typeface.ITALIC);
                break;
            case RAW:
                view.setText(view.getContext().getString(R.string.unsupported_message_check_updates));
                view.setTypeface(null, Typeface.ITALIC);
                break;
            default:
                throw new IllegalArgumentException("No preview possible for the provided message type");
        }
    }
    
    public static void setPrettyMessageText(final TextView view, final String text, final boolean linkify, final int linkcolor) {
    	// The text is encoded by EmoticonManager before HTML parsing, and each image source in the
    	// result is resolved to an emoticon drawable for this view's context.
    	Spannable htmlSpannable = (Spannable) Html.fromHtml(EmoticonManager.encode(text), new Html.ImageGetter() {
			@Override
            public Drawable getDrawable(String source) {
				return EmoticonManager.get().getEmoticonDrawable(source, view.getContext());
            }
    	}, null);

        if (linkify) {
        	// Without LinkMovementMethod the link spans would be displayed but would not respond
        	// to taps.
        	view.setMovementMethod(LinkMovementMethod.getInstance());
        	view.setText(StringUtils.linkify(htmlSpannable, Linkify.ALL, linkcolor, false /* don't underline*/));
        } else {
        	view.setText(htmlSpannable);
        }
    }
}
