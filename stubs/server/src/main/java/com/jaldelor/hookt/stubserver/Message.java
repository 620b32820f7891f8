// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// A chat message as stored: sender, chat (user or conversation) and the inner "msg" object.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Message {
    public final String mid;
    public final long ct;
    /** Sender uid. */
    public final String from;
    /** Recipient uid for 1:1 messages, conversation id for group messages. */
    public final String chat;
    public final boolean group;
    /** The inner object, e.g. {"txt":"hi"}, {"pho":pid}, {"mr":mid}, {"rm":mid}, {"ul":1}. */
    public final JsonObject msg;
    /** Readers whose inbox acknowledged it (sys.mdn sent to the sender). */
    public final Set<String> deliveredTo = new LinkedHashSet<String>();
    /** Readers who sent an "mr" receipt for it. */
    public final Set<String> readBy = new LinkedHashSet<String>();
    /** Set by an "rm" from its sender. */
    public boolean removed;

    Message(String mid, long ct, String from, String chat, boolean group, JsonObject msg) {
        this.mid = mid;
        this.ct = ct;
        this.from = from;
        this.chat = chat;
        this.group = group;
        this.msg = msg;
    }

    /** The tag of the inner object: txt, pho, sti, mr, ut, rm, uj or ul. */
    public String type() {
        return msg.keySet().isEmpty() ? "" : msg.keySet().iterator().next();
    }

    /** Text, photo and sticker messages are kept by the client and get delivery receipts. */
    boolean isStorable() {
        return msg.has("txt") || msg.has("pho") || msg.has("sti");
    }

    /**
     * The chat-message envelope; cid null leaves "cid" out, as 1:1 messages go to their recipient.
     */
    JsonObject envelope(String cid) {
        return Json.of("mid", mid, "ct", ct, "uid", from, "cid", cid, "msg", msg.deepCopy());
    }
}
