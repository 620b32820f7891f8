package com.jaldelor.hookt;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs as a phone has them, for the old tabbed home screen (activity/HomeTab): Robolectric's own
 * shadows of TabActivity, ActivityGroup, TabHost and its TabSpec only keep the tab specs and start
 * no tab's activity, and its Activity shadow gives an embedded activity no parent. With these
 * shadows the framework's code runs: the TabHost of the layout, each tab's activity started in it
 * by the LocalActivityManager with its host as parent, and the result of a screen a tab's activity
 * started going back to that activity. A test class takes them with
 * {@code @Config(shadows = {RealTabs.Embedded.class, RealTabs.Group.class, RealTabs.Activity.class,
 * RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class})}.
 */
public final class RealTabs {

    private RealTabs() {
    }

    /** Every activity: its real parent, and the results for its embedded activities. */
    @Implements(android.app.Activity.class)
    public static class Embedded extends ShadowActivity {
        /** The screens the embedded activities started for a result: intent, request code, embedded id. */
        private final List<Object[]> fromChildren = new ArrayList<>();

        @Implementation
        @Override
        protected android.app.Activity getParent() {
            final android.app.Activity parent = super.getParent();
            return parent != null ? parent : reflector(Fields.class, realActivity).getParent();
        }

        @Implementation
        protected void startActivityFromChild(android.app.Activity child, Intent intent, int requestCode, Bundle options) {
            if (requestCode >= 0) {
                fromChildren.add(new Object[] {intent, requestCode, reflector(Fields.class, child).getEmbeddedId()});
            }
            reflector(Fields.class, realActivity).startActivityFromChild(child, intent, requestCode, options);
        }

        /** A result for a screen an embedded activity started goes to that activity, through this host. */
        @Override
        public void receiveResult(Intent requested, int resultCode, Intent data) {
            if (!toEmbedded(requested, resultCode, data)) {
                super.receiveResult(requested, resultCode, data);
            }
        }

        /** Hands the result to the embedded activity that started that screen for a result; false if none did. */
        boolean toEmbedded(Intent requested, int resultCode, Intent data) {
            for (int i = fromChildren.size() - 1; i >= 0; i--) {
                final Object[] started = fromChildren.get(i);
                if (((Intent) started[0]).filterEquals(requested)) {
                    fromChildren.remove(i);
                    // as ActivityGroup.dispatchActivityResult does with the embedded id
                    final android.app.Activity child = ((ActivityGroup) realActivity).getLocalActivityManager().getActivity((String) started[2]);
                    if (child != null) {
                        ((ShadowActivity) Shadow.extract(child)).internalCallDispatchActivityResult(null, (Integer) started[1], resultCode, data);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends Embedded {
    }

    /** TabActivity. */
    @Implements(TabActivity.class)
    public static class Activity extends Group {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /**
     * A tab's activity is the app's own, never one of an SDK sandbox (the framework's check reads
     * the system context, which Robolectric's ActivityThread lacks).
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @ForType(android.app.Activity.class)
    interface Fields {
        @Accessor("mParent")
        android.app.Activity getParent();

        @Accessor("mEmbeddedID")
        String getEmbeddedId();

        @Direct
        void startActivityFromChild(android.app.Activity child, Intent intent, int requestCode, Bundle options);
    }
}
