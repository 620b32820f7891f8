/*
 * Maps integer account status codes to constants that say whether PIN verification and forced
 * verification apply. Negative codes mean no account, 0 is guest and positive codes mean verified.
 * The nested Serializer writes and reads the status as a bare integer through fromInt, so codes
 * with no constant still map to a constant.
 */
package com.jaldelor.hookt.auth.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

public enum AccountStatus {

    /**
     * The MIN_VALUE and MAX_VALUE constants are fallbacks that fromInt returns for unknown
     * negative or positive codes.
     */
    NO_REASON_UNKNOWN(Integer.MIN_VALUE, PinVerify.MAYBE, ForceVerify.YES),
    NO_LOCKED_ACCOUNT(-2, PinVerify.YES, ForceVerify.YES),
    NO_EXISTING_ACCOUNT_ELSEWHERE(-3, PinVerify.YES, ForceVerify.YES),
    NO_NEED_PHONE_NUMBER(-4, PinVerify.MAYBE, ForceVerify.YES),
    NO_BUT_NO_PIN_NECESSARY(-5, PinVerify.MAYBE, ForceVerify.MAYBE),
    NO_ACOUNT_RECOVERING(-6, PinVerify.MAYBE, ForceVerify.YES),
    GUEST(0, PinVerify.MAYBE, ForceVerify.NO),
    YES_IS_VERIFIED(1, PinVerify.NO, ForceVerify.NO),
    YES_IS_AUTO_VERIFIED(2, PinVerify.NO, ForceVerify.NO),
    YES_IS_PITA_VERIFIED(3, PinVerify.NO, ForceVerify.NO),
    YES_REASON_UNKNOWN(Integer.MAX_VALUE, PinVerify.NO, ForceVerify.NO),
    ;

    public final int asInt;
    public final PinVerify pinVerify;
    public final ForceVerify forceVerify;

    /**
     * Cached because values() builds a new array on every call.
     */
    private static final AccountStatus[] values = values();

    public enum ForceVerify {
        MAYBE, NO, YES
    }

    public enum PinVerify {
        MAYBE, NO, YES
    }

    /**
     * YES always forces, MAYBE forces only when the number is null, empty or whitespace, NO never
     * does; for example NO_BUT_NO_PIN_NECESSARY with "  " gives true, GUEST with "" gives false.
     */
    public final boolean forcedToVerify(String phoneNumber) {
        return forceVerify == ForceVerify.YES
                || (forceVerify == ForceVerify.MAYBE && StringUtils.isBlank(phoneNumber));
    }

    /**
     * Only positive codes count, so GUEST and every NO_ constant is unverified, while
     * YES_REASON_UNKNOWN is verified.
     */
    public final boolean isVerified() {
        return asInt > GUEST.asInt;
    }

    public final boolean isRecovering() {
        return this == NO_ACOUNT_RECOVERING;
    }

    public PinVerify pinVerify() {
        return this.pinVerify;
    }

    AccountStatus(int value, PinVerify pinVerify, ForceVerify forceVerify) {
        this.asInt = value;
        this.pinVerify = pinVerify;
        this.forceVerify = forceVerify;
    }

    /**
     * Exact match first, then fall back by sign: -9 gives NO_REASON_UNKNOWN and 7 gives
     * YES_REASON_UNKNOWN.
     */
    public static AccountStatus fromInt(int value) {
        for (final AccountStatus status : values) {
            if (value == status.asInt) {
                return status;
            }
        }
        if (value < GUEST.asInt) {
            return NO_REASON_UNKNOWN;
        }
        if (value > GUEST.asInt) {
            return YES_REASON_UNKNOWN;
        }
        return GUEST;
    }

    public static final class Serializer implements JsonSerializer<AccountStatus>, JsonDeserializer<AccountStatus> {
        @Override
        public JsonElement serialize(final AccountStatus src, final Type typeOfSrc, final JsonSerializationContext context) {
            return new JsonPrimitive(src.asInt);
        }

        @Override
        public AccountStatus deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            // Throws if the element is not a primitive; unknown numbers are folded by fromInt
            // instead of failing.
            final JsonPrimitive primitive = json.getAsJsonPrimitive();
            return AccountStatus.fromInt(primitive.getAsInt());
        }
    }
}
