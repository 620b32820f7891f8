package com.jaldelor.hookt;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands bindService/unbindService for the app's own services to the SystemDriver that runs, so a
 * bound service is the one running instance and the connection gets its real binder (Robolectric's
 * own bindService hands over no binder). Anything else goes to Robolectric as before.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceBinding extends ShadowContextImpl {

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        final SystemDriver system = SystemDriver.running;
        final Boolean bound = system == null ? null : system.bind(service, connection, flags);
        return bound != null ? bound : super.bindService(service, connection, flags);
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        final SystemDriver system = SystemDriver.running;
        if (system == null || !system.unbind(connection)) {
            super.unbindService(connection);
        }
    }
}
