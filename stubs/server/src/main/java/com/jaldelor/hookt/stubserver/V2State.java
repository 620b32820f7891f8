// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// The API v2 part of the Store: v2 users, tubes, conversation names, the status sequence and the switch.
package com.jaldelor.hookt.stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class V2State {
    /** uid to v2 data, made on first use. */
    final Map<String, V2User> users = new LinkedHashMap<String, V2User>();
    final Map<String, V2Tube> tubes = new HashMap<String, V2Tube>();
    /** Conversation names set over v2 (v3 conversations have none). */
    final Map<String, String> names = new HashMap<String, String>();
    /** Number of the newest status change, the "statusToken". */
    long statusSeq;
    /** Non-null: every v2 call over HTTP answers 410 {"code":214,"msg":deprecated}. */
    String deprecated;
}
