/*
 * Stand-in for com.tapjoy.TapjoyConnect of the Tapjoy ad SDK, which no registry serves: connecting
 * does nothing, so no ad is shown and nothing is paid.
 */
package com.tapjoy;

import android.content.Context;

public final class TapjoyConnect {

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
    }
}
