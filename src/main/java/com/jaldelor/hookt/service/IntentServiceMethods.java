/*
 * Callbacks IntentServiceHelper calls for start, stop and abort requests.
 */
package com.jaldelor.hookt.service;

import android.content.Intent;

public interface IntentServiceMethods {

    void run(Intent intent) throws Exception;
    void onAbortRequested();
    void onStopRequested();

    
}
