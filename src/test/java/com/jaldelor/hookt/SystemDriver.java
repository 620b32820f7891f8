package com.jaldelor.hookt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.OnAccountChangedListener;
import com.jaldelor.hookt.emotics.EmoticonManager;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.provider.HooktContentProvider;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.inbox.PollMonitor;
import com.jaldelor.hookt.serverapi.inbox.PollService;
import com.jaldelor.hookt.util.PicassoUtil;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plays the part of the Android system for the tests and the start run: it starts the activities
 * the app starts (delivering results back), runs the services and jobs it starts on worker threads,
 * and runs the main looper, the way a device would.
 */
public final class SystemDriver {

    static {
        // a host lookup that failed while a test ended must not be remembered into the next test
        java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final PrintStream log;
    private ShadowActivity.PermissionsRequest answered;
    /** What the app asked other apps to show (SMS or e-mail app, choosers), which nothing here starts. */
    public final List<Intent> otherApps = new java.util.concurrent.CopyOnWriteArrayList<>();

    public SystemDriver(PrintStream log) {
        this.log = log;
        RecordingJobScheduler.WORK.clear();
    }

    /** Starts an activity as the launcher would. */
    public Activity launch(Class<? extends Activity> activity) {
        // as on a device, the public folders (Pictures, ...) lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        startProviders();
        return start(new Intent(RuntimeEnvironment.getApplication(), activity), null);
    }

    /** As the process starts, the content providers the manifest declares are created. */
    private static void startProviders() {
        final Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).release();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity on top, or null once every activity finished. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the app until the activity on top is of the given class, or fails after the timeout. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntil(Class<T> activity, long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (activity.isInstance(current())) {
                step();
                return (T) current();
            }
            pause();
        }
        throw new AssertionError("expected " + activity.getSimpleName() + " but showing " + describe(current()));
    }

    /** Runs the app for a while, for things that take no visible step. */
    public void run(long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            pause();
        }
    }

    /** One turn: the main looper, then what the app started meanwhile. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Object[] work;
        while ((work = RecordingJobScheduler.WORK.poll()) != null) {
            final JobInfo job = (JobInfo) work[0];
            runService(job.getService().getClassName(), ((JobWorkItem) work[1]).getIntent());
        }
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            runService(service.getComponent().getClassName(), service);
        }
        allowPermissions();
        finishActivities();
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                // an implicit intent goes to the activity whose filter matches its action and the
                // type of its data, as the system does
                final Intent typed = new Intent(next).setDataAndType(next.getData(), next.resolveType(RuntimeEnvironment.getApplication()));
                next.setComponent(typed.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            }
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(next, current());
            } else {
                otherApps.add(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the app's process: stops the worker threads (the app's loops end with them) and forgets
     * the process-wide state that Robolectric keeps from one test to the next, as a new process
     * would start without it.
     */
    public void shutdown() {
        if (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        while (!stack.isEmpty()) {
            stack.pop().stop().destroy();
        }
        workers.shutdownNow();
        try {
            workers.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            for (String name : new String[] {"handlersByType", "producersByType"}) {
                final Field field = Bus.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(HooktApplication.BUS)).clear();
            }
            for (Class<?> type : PROCESS_STATE) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, DEFAULTS.get(field.getType()));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final Map<Class<?>, Object> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put(boolean.class, Boolean.FALSE);
        DEFAULTS.put(int.class, 0);
        DEFAULTS.put(long.class, 0L);
    }

    /** The classes that hold process-wide state in static fields. */
    private static final Class<?>[] PROCESS_STATE = {
        HooktApplication.class, ServerAPI.class, AccountProvider.class, OnAccountChangedListener.class,
        EmoticonManager.class, ServerEventsReceiver.class, PollMonitor.class, PollService.class,
        PicassoUtil.class, Picasso.class, HooktContentProvider.class,
        com.jaldelor.android.core.util.Log.class,
    };

    /** The activity's name and the texts a person sees on it. */
    public static String describe(Activity activity) {
        if (activity == null) {
            return "(nothing)";
        }
        final List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " " + texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private Activity start(Intent intent, Activity caller) {
        final ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        stack.push(controller);
        controller.setup();
        if (log != null) {
            log.println("showing: " + describe(controller.get()));
        }
        return controller.get();
    }

    /** Taps "Allow" on the permission prompt the activity on top asked for. */
    private void allowPermissions() {
        final Activity top = current();
        final ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        final int[] results = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void finishActivities() {
        boolean changed = false;
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            final ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            changed = true;
            if (!stack.isEmpty()) {
                final ShadowActivity finished = shadowOf(done.get());
                try {
                    // delivered only where the activity below asked for a result
                    shadowOf(stack.peek().get()).receiveResult(done.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
                } catch (RuntimeException e) {
                    // started without a request code
                }
                stack.peek().resume();
            }
        }
        if (changed && log != null) {
            log.println("showing: " + describe(current()));
        }
    }

    private void runService(String className, final Intent intent) {
        try {
            final Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            final Service service = Robolectric.buildService(type, intent).create().get();
            final String method = JobIntentService.class.isAssignableFrom(type) ? "onHandleWork"
                    : IntentService.class.isAssignableFrom(type) ? "onHandleIntent" : null;
            if (method == null) {
                service.onStartCommand(intent, 0, 1);
                return;
            }
            final Method handler = find(type, method);
            handler.setAccessible(true);
            workers.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.invoke(service, intent);
                    } catch (Exception e) {
                        if (log != null) {
                            e.printStackTrace(log);
                        }
                    }
                }
            });
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Method find(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, Intent.class);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new AssertionError(type + " has no " + name);
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
