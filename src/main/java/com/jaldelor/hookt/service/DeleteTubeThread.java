/*
 * Runs on its own thread to send one sign-out request for a tube: it wraps the tube in a
 * SignOutAdapter, sends it through the dispatcher with the API token, and only logs the outcome.
 */
package com.jaldelor.hookt.service;

import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.SignOutAdapter;
import com.jaldelor.hookt.util.airGLogger;

/**
 * Thread that deletes the current tube
 * 
 */
public class DeleteTubeThread extends Thread {
    
    private Dispatcher mDispatcher;
    private String mTube;
    private String mApiToken;

    public DeleteTubeThread(Dispatcher dispatcher, String tube,
        String apiToken) {
        
        mDispatcher = dispatcher;
        mTube = tube;
        mApiToken = apiToken;
    }

    @Override
    public void run() {

        try {

            // Without a tube or a token nothing is sent or logged, and the thread just ends.
            if (mTube == null || mApiToken == null) {
                return;
            }
            
            airGLogger.d("**** DeleteTubeThread ****",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);

            SignOutAdapter signOutAdapterObj = new SignOutAdapter(mTube);
            // The boolean result only picks the log message below; a failed send is not retried or
            // reported back.
            boolean signOutStatus = mDispatcher.sendAdapter(signOutAdapterObj,
                mApiToken);

            airGLogger.v(signOutStatus ? "signOutUser adapter done"
                : "signOutUser adapter failed",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } catch (Exception ex) {

            // Any exception, including one from the dispatcher, is caught here, so the thread ends
            // after logging.
            airGLogger.e("**** DeleteTubeThread err" + ex.toString(),
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }

    }
}
