/*
 * Reaction that belongs to a named pack; its full name joins pack and short name with an
 * underscore, e.g. pack emo and name grin give emo_grin.
 */
package com.jaldelor.hookt.emotics;

import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper=false) @ToString
public final class Reaction extends BaseReaction {
    public final String pack;
    
    Reaction(String short_name, String uri, String pack) {
        super(short_name, uri);
        this.pack = pack;
    }

    @Override
    public String fullName() {
        return String.format(Locale.ENGLISH, "%s_%s", pack, name);
    }
}
