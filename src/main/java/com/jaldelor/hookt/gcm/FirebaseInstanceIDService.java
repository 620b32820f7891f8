package com.jaldelor.hookt.gcm;

import com.jaldelor.hookt.FirebaseService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseInstanceIDService";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }
    /**
     * Registers the token with the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Only a non-null token is sent to the server. getToken() can return null while no token
        // has been generated yet, and then nothing is registered.
        if(token != null) {
            FirebaseService.registerIdWithServer(getApplicationContext(), token);
        }
    }
}
