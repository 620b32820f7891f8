/*
 * Callback for a chosen sticker, which receives the sticker's id as a string.
 */
package com.jaldelor.hookt.emotics;

public interface ReactionListener {
    void onStickerSelected(String id);
}
