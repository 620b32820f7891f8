/*
 * Base for system messages: SignalType.which maps a JSON object to a signal by testing for marker
 * keys, and each subclass constructor passes its own fixed signal up and reads its fields from the
 * "sys" block that getSys returns. isSystem reports true for every subclass.
 */
package com.jaldelor.hookt.model.message.system;

import com.jaldelor.hookt.model.message.AbstractHooktMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * High level view of a Hookt system message
 */
public abstract class HooktSystemMessage extends AbstractHooktMessage {
    /**
     * Indicates what this system message is talking about.
     */
    public static enum SignalType {
        UNSUPPORTED,

        MATCHED_FRIEND,
        FRIEND_REQUEST,
        NEW_FRIEND,
        PROFILE_UPDATE,
        DELIVERY,
        REMOVE_FRIEND,
        WALL,
        NEW_CONVERSATION,
        STATUS_UPDATE,
        REMOVE_USER,
        NEW_MEACTION,
        REPLACE_MEACTION,

        REMOVE_WALL_ITEM,
        REMOVE_WALL_COMMENT,
        REMOVE_WALL_REACTION;

        /**
         * Keys are tested in a fixed order and the first match wins, so an object carrying several
         * markers takes the earliest one; for example an object with both "rwi" and "wall" gives
         * REMOVE_WALL_ITEM, not WALL. When no key matches, the result is UNSUPPORTED.
         */
        public static SignalType which(final JSONObject jo) {
            if (jo.has("hu")) {
                return MATCHED_FRIEND;
            }

            if (jo.has("req")) {
                return FRIEND_REQUEST;
            }

            if (jo.has("frn")) {
                return NEW_FRIEND;
            }

            if (jo.has("pu")) {
                return PROFILE_UPDATE;
            }

            if (jo.has("mdn")) {
                return DELIVERY;
            }

            if (jo.has("rwi")) {
                return REMOVE_WALL_ITEM;
            }

            if (jo.has("rwc")) {
                return REMOVE_WALL_COMMENT;
            }

            if (jo.has("rra")) {
                return REMOVE_WALL_REACTION;
            }

            if (jo.has("wall")) {
                return WALL;
            }

            if (jo.has("rf")) {
                return REMOVE_FRIEND;
            }

            if (jo.has("nc")) {
                return NEW_CONVERSATION;
            }

            if (jo.has("su")) {
                return STATUS_UPDATE;
            }

            if (jo.has("rhu")) {
                return REMOVE_USER;
            }

            if (jo.has("mea")) {
                return NEW_MEACTION;
            }

            if (jo.has("rpma")) {
                return REPLACE_MEACTION;
            }

            return UNSUPPORTED;
        }
    }

    /**
     * Retrieve the "sys" block from a raw system message.
     */
    protected static final JSONObject getSys(final JSONObject raw) throws JSONException {
        // getJSONObject throws JSONException when "sys" is absent or not an object, so every
        // subclass constructor that calls this fails on a message without that block.
        return raw.getJSONObject("sys");
    }

    /**
     * Signal
     */
    public final SignalType signal;

    /**
     * The signal is stored as passed, not derived from raw; each subclass supplies its own
     * constant.
     */
    protected HooktSystemMessage(final JSONObject raw, final SignalType signal) throws JSONException {
        super(raw);

        this.signal = signal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSystem() {
        return true;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // not supported
        return null;
    }
}
