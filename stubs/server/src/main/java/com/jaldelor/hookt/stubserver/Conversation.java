// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// A group conversation: its id, owner and the users still in it.
package com.jaldelor.hookt.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Conversation {
    public final String cid;
    public final String owner;
    public final long ct;
    /** Users still in it; one who deletes the conversation leaves it. */
    public final List<String> users;

    Conversation(String cid, String owner, long ct, Collection<String> users) {
        this.cid = cid;
        this.owner = owner;
        this.ct = ct;
        this.users = new ArrayList<String>(users);
    }
}
