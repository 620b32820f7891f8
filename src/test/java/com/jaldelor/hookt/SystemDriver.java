package com.jaldelor.hookt;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.OnAccountChangedListener;
import com.jaldelor.hookt.emotics.EmoticonManager;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.provider.HooktContentProvider;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.inbox.PollMonitor;
import com.jaldelor.hookt.serverapi.inbox.PollService;
import com.jaldelor.hookt.util.PicassoUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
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
    /** The screens on the stack that were started for a result: the activity that started each, and the request code. */
    private final Map<Activity, Object[]> requests = new HashMap<>();
    /** What the app asked other apps to show (SMS or e-mail app, choosers), which nothing here starts. */
    public final List<Intent> otherApps = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The driver of the test that runs: ServiceBinding hands it the app's bindService calls. */
    static volatile SystemDriver running;
    /**
     * The app's services (other than IntentServices and jobs) that run: one instance each, by class
     * name, from its first start or binding until it is stopped, as the system keeps them.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /** Of those, the started ones, with the id of their last start. */
    private final Map<String, Integer> starts = new HashMap<>();
    /** The binder a running service gave on its first binding, and the intent it was bound with. */
    private final Map<String, IBinder> binders = new HashMap<>();
    private final Map<String, Intent> bindIntents = new HashMap<>();
    /** The connections bound now, to the class name of their service. */
    private final Map<ServiceConnection, String> bindings = new HashMap<>();

    public SystemDriver(PrintStream log) {
        this.log = log;
        RecordingJobScheduler.WORK.clear();
        running = this;
        // as on a phone since Android 4.0, where this setting always reads as on
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
    }

    /** Starts an activity as the launcher would. */
    public Activity launch(Class<? extends Activity> activity) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    /** Starts the activity the intent names, with its extras (as a notification or shortcut would). */
    public Activity launch(Intent intent) {
        // as on a device, the public folders (Pictures, ...) lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        startProviders();
        return start(intent, null);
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

    /** Turns the device: the activity on top is saved and made anew, as on a rotation; returns the new one. */
    public Activity recreate() {
        stack.peek().recreate();
        return current();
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
            if (service.getComponent() == null) {
                // an implicit intent goes to the service whose filter matches, as the system does
                final ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
                if (found == null) {
                    continue;
                }
                service.setClassName(found.serviceInfo.packageName, found.serviceInfo.name);
            }
            runService(service.getComponent().getClassName(), service);
        }
        stopServices();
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
        try {
            if (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
            while (!stack.isEmpty()) {
                stack.pop().stop().destroy();
            }
        } finally {
            // the process ends even when a screen failed (one that failed to start cannot stop)
            stack.clear();
            try {
                endServices();
            } finally {
                endProcess();
            }
        }
    }

    private void endProcess() {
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
            for (Map.Entry<Field, Object> initial : OLD_PROCESS_STATE.entrySet()) {
                initial.getKey().set(null, initial.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        FirebaseApp.clearInstancesForTest();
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
        com.jaldelor.android.core.util.Log.class, FirebaseInstanceId.class,
    };

    /**
     * The older generation's classes that hold process-wide state in static fields (singletons of
     * its databases, storage and notifications, the service's timings, screens' flags); shutdown()
     * sets those fields back to the values they had when the process started.
     */
    private static final Map<Field, Object> OLD_PROCESS_STATE = new HashMap<>();
    static {
        final Class<?>[] types = {
            com.jaldelor.hookt.service.CommunicationService.class, com.jaldelor.hookt.service.ServiceBroadcastReceiver.class,
            com.jaldelor.hookt.c2dm.C2DMReceiver.class, com.jaldelor.hookt.datahelper.ContactDataHelper.class,
            com.jaldelor.hookt.datahelper.GlobalDataHelper.class, com.jaldelor.hookt.datahelper.IMSessionsDataHelper.class,
            com.jaldelor.hookt.datahelper.IMMessagesDataHelper.class, com.jaldelor.hookt.notification.HooktNotificationHelper.class,
            com.jaldelor.hookt.notification.HooktNotificationManager.class, com.jaldelor.hookt.util.StorageManager.class,
            com.jaldelor.hookt.util.StickerManager.class, com.jaldelor.hookt.util.EmoteManager.class,
            com.jaldelor.hookt.util.ShakeManager.class, com.jaldelor.hookt.ui.AppRater.class,
            com.jaldelor.hookt.activity.SignIn.class, com.jaldelor.hookt.activity.ForgotPassword.class,
            com.jaldelor.hookt.activity.Conversation.class,
        };
        try {
            for (Class<?> type : types) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        OLD_PROCESS_STATE.put(field, field.get(null));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of one of the app's services, or null. */
    public synchronized <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /**
     * Lets time pass on the device's clock (the app's delayed work falls due with it) and fires the
     * alarms of the AlarmManager that fall due meanwhile, as the system does; then runs one turn.
     */
    public void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            final boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
        step();
    }

    /**
     * bindService for one of the app's own services, as the system does it: BIND_AUTO_CREATE creates
     * the service if it does not run yet, and its onBind binder (asked once) reaches the connection
     * on the main thread. Null for any other service, which is left to Robolectric.
     */
    synchronized Boolean bind(Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = ownService(intent);
        if (component == null || (!services.containsKey(component.getClassName()) && (flags & Context.BIND_AUTO_CREATE) == 0)) {
            // (binding without creating waits for a start; the app always binds with BIND_AUTO_CREATE)
            return null;
        }
        final String name = component.getClassName();
        final Service service = instance(name, intent);
        if (!binders.containsKey(name)) {
            binders.put(name, service.onBind(intent));
            bindIntents.put(name, intent);
        }
        final IBinder binder = binders.get(name);
        bindings.put(connection, name);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (binder != null && name.equals(bindings.get(connection))) {
                    connection.onServiceConnected(component, binder);
                }
            }
        });
        return true;
    }

    /**
     * unbindService of a connection bind() made: when it was the service's last binding, the service
     * gets onUnbind, and is destroyed unless it was started. False for any other connection.
     */
    synchronized boolean unbind(ServiceConnection connection) {
        final String name = bindings.remove(connection);
        if (name == null) {
            return false;
        }
        if (!bindings.containsValue(name)) {
            services.get(name).onUnbind(bindIntents.remove(name));
            binders.remove(name);
            if (!starts.containsKey(name)) {
                destroy(name);
            }
        }
        return true;
    }

    /** The component of the app's own service that the intent names or whose filter matches, or null. */
    private static ComponentName ownService(Intent intent) {
        final Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            final ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
            component = found == null ? null : new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
        }
        return component != null && component.getPackageName().equals(app.getPackageName()) ? component : null;
    }

    /** The running instance of the service, created (onCreate) if it does not run yet. */
    private synchronized Service instance(String name, Intent intent) {
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /**
     * Destroys the started services that were stopped (stopService, or stopSelf for their last
     * start) and are not bound.
     */
    private synchronized void stopServices() {
        final Set<String> stopped = new HashSet<>();
        Intent stop;
        while ((stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            if (stop.getComponent() != null) {
                stopped.add(stop.getComponent().getClassName());
            }
        }
        for (Map.Entry<String, Integer> start : starts.entrySet()) {
            final ShadowService shadow = shadowOf(services.get(start.getKey()));
            if (shadow.isStoppedBySelf() || shadow.getStopSelfId() == start.getValue() || shadow.getStopSelfResultId() == start.getValue()) {
                stopped.add(start.getKey());
            }
        }
        for (String name : stopped) {
            if (starts.remove(name) != null && !bindings.containsValue(name)) {
                destroy(name);
            }
        }
    }

    private synchronized void destroy(String name) {
        binders.remove(name);
        services.remove(name).onDestroy();
    }

    /**
     * As the process ends, its services end: each is destroyed (ending its threads) and the timers it
     * left go with it.
     */
    private synchronized void endServices() {
        starts.clear();
        bindings.clear();
        for (String name : new ArrayList<>(services.keySet())) {
            final Service service = services.get(name);
            try {
                destroy(name);
            } catch (RuntimeException e) {
                // a killed process runs no onDestroy: it is called here only to end the threads,
                // so one that trips over a thread still at work does not fail the test
                if (log != null) {
                    e.printStackTrace(log);
                }
            }
            for (Class<?> c = service.getClass(); c != Service.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getType() == Timer.class && !Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            final Timer timer = (Timer) field.get(service);
                            if (timer != null) {
                                timer.cancel();
                            }
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
            }
        }
        if (running == this) {
            running = null;
        }
    }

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
        final int requestCode = requestCode(intent);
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
        if (caller != null && requestCode >= 0) {
            requests.put(controller.get(), new Object[] {caller, requestCode});
        }
        controller.setup();
        if (log != null) {
            log.println("showing: " + describe(controller.get()));
        }
        return controller.get();
    }

    /** The request code the intent was started with, -1 when it was started without one. */
    private static int requestCode(Intent started) {
        final Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        for (ShadowActivity.IntentForResult start : reflector(Starts.class, instrumentation).getStartedActivitiesForResults()) {
            if (start.intent == started) {
                return start.requestCode;
            }
        }
        return -1;
    }

    /** Robolectric's record of each activity start, with its request code. */
    @ForType(className = "org.robolectric.shadows.ShadowInstrumentation")
    interface Starts {
        @Accessor("startedActivitiesForResults")
        List<ShadowActivity.IntentForResult> getStartedActivitiesForResults();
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
            final Object[] request = requests.remove(done.get());
            if (!stack.isEmpty()) {
                final Activity below = stack.peek().get();
                if (request != null && request[0] == below) {
                    // the result goes only to the activity that started this one for a result
                    final ShadowActivity finished = shadowOf(done.get());
                    final ShadowActivity caller = shadowOf(below);
                    if (!(caller instanceof RealTabs.Embedded)
                            || !((RealTabs.Embedded) caller).toEmbedded(done.get().getIntent(), finished.getResultCode(), finished.getResultIntent())) {
                        caller.internalCallDispatchActivityResult(null, (Integer) request[1], finished.getResultCode(), finished.getResultIntent());
                    }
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
            final String method = JobIntentService.class.isAssignableFrom(type) ? "onHandleWork"
                    : IntentService.class.isAssignableFrom(type) ? "onHandleIntent" : null;
            if (method == null) {
                // one instance, created on its first start, gets every start until it is stopped
                final Service instance = instance(className, intent);
                final Integer last = starts.get(className);
                starts.put(className, last == null ? 1 : last + 1);
                instance.onStartCommand(intent, 0, starts.get(className));
                return;
            }
            final Service service = Robolectric.buildService(type, intent).create().get();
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
