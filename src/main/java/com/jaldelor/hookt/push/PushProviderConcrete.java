/*
 * Starts push registration by fetching the Firebase instance token and handing it to
 * FirebaseService for registration with the server. The work is skipped while the account is
 * unregistered or recovering. Stopping only clears the stored push-enabled flag.
 */
package com.jaldelor.hookt.push;

import android.content.Context;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.FirebaseService;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Concrete version of {@link PushProvider}
 */
class PushProviderConcrete extends PushProvider {
    private final Log.Tagged LOG = Log.tag("GCM");

    PushProviderConcrete(final Context context) {
        super(context);
    }

    @Override
    public void start() {
        // Both checks must pass, so a recovering account is skipped even when it is registered.
        if(!AccountProvider.isRegistered() || AccountProvider.isRecovering()) {
            LOG.w("Account not registered or is recovering. Skipping GCM init.");
            return;
        }

        PreferenceStore.setPushEnabled(context, false);

        try {
            final String pushId = FirebaseInstanceId.getInstance().getToken();
            // A null token sends nothing to the server.
            if(pushId != null)
                FirebaseService.registerIdWithServer(context, pushId);
        }
        catch (Exception e) {
            e.printStackTrace();
            LOG.e("Cannot start push: %s", e.getMessage());
        }
    }


    @Override
    public void stop() {
        PreferenceStore.setPushEnabled(context, false);
    }
}
