package com.lanberel.healthpie;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: the system runs the work that the app enqueues on its
 * JobIntentServices. Work is recorded as it is enqueued (this shadow is named in robolectric.properties)
 * and run by {@link #runJobs()}, each on a worker thread as the system would, while the main looper turns.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class Host extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Each entry is {JobInfo, JobWorkItem}, taken first in, first out. The list is synchronized
     * because worker threads enqueue while runJobs removes.
     */
    static final List<Object[]> WORK = Collections.synchronizedList(new ArrayList<Object[]>());
    public static final List<String> RAN = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Throwable> CRASHES = Collections.synchronizedList(new ArrayList<Throwable>());

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        WORK.add(new Object[]{job, work});
        // The work is still passed to Robolectric's scheduler, so its own record is kept too.
        return super.enqueue(job, work);
    }

    /** Runs every enqueued piece of work, and the work that it enqueues in turn, up to a bound. */
    public static void runJobs() throws Exception {
        // At most 200 items per call, so work that keeps enqueuing more cannot loop forever.
        // Anything left stays queued for the next call.
        for (int n = 0; n < 200 && !WORK.isEmpty(); n++) {
            Object[] item = WORK.remove(0);
            String name = ((JobInfo) item[0]).getService().getClassName();
            final Intent intent = ((JobWorkItem) item[1]).getIntent();
            // A new service instance for each item, created through Robolectric.
            final JobIntentService service = (JobIntentService) Robolectric.buildService(
                    Class.forName(name).asSubclass(JobIntentService.class)).create().get();
            // onHandleWork is protected and is called directly, without going through
            // JobIntentService's own dispatch.
            final Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            final Throwable[] failure = new Throwable[1];
            // Work runs off the main thread, as on a device, so the main looper is free to deliver
            // what the work posts to it.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle.invoke(service, intent);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }
            });
            worker.start();
            // The main looper turns while the worker lives, so a worker waiting on the main thread
            // cannot block forever.
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(10);
            }
            // Delivers whatever the worker posted just before it ended.
            shadowOf(Looper.getMainLooper()).idle();
            RAN.add(name.substring(name.lastIndexOf('.') + 1));
            // The item is already removed, so a later runJobs call continues with the rest. The
            // thrown error wraps the reflective exception, whose cause is the service's own
            // failure.
            if (failure[0] != null) {
                throw new AssertionError("work on " + name + " failed", failure[0]);
            }
        }
    }

    /**
     * A device runs one application per process; Robolectric runs each test with a new application in the
     * same JVM. The app's classes keep the first application's context in static fields, so each test
     * starts as a new process would: those fields point at this test's application, caches are empty.
     */
    public static void newProcess(Context app) throws Exception {
        // Work and run records left by an earlier test are dropped.
        WORK.clear();
        RAN.clear();
        // Unsafe can write static final fields, which Field.set refuses.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Method base = unsafe.getClass().getMethod("staticFieldBase", Field.class);
        Method offset = unsafe.getClass().getMethod("staticFieldOffset", Field.class);
        Method put = unsafe.getClass().getMethod("putObject", Object.class, long.class, Object.class);
        String[][] fields = {{"MTSettings", "appContext"}, {"MTProfiles", "appContext"}, {"MTVolleySingleton", "appContext"},
                {"ClearActionQueueIS", "appContext"}, {"MTVolleySingleton", "mInstance"},
                {"MTAppLiveSingleton$TempMemory", "box"}, {"MTAppLiveSingleton$OngoingProcesses", "ongoingProcesseBundle"},
                {"MTThreadPoolExecutorsSingleton", "MTRecordImageFetchThreadPoolExecutor"}, {"MTThreadPoolExecutorsSingleton", "MTQueuedRecordImageFetch"}};
        for (String[] f : fields) {
            Field field = Class.forName("com.lanberel.healthpie.model." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            Object old = field.get(null); // the old process's threads end with it
            if (old instanceof java.util.concurrent.ExecutorService) ((java.util.concurrent.ExecutorService) old).shutdownNow();
            if (old instanceof com.lanberel.healthpie.model.MTVolleySingleton) ((com.lanberel.healthpie.model.MTVolleySingleton) old).getRequestQueue().stop();
            // Context fields get this test's application, Bundle fields an empty Bundle, and every
            // other field null.
            Object value = Context.class.isAssignableFrom(field.getType()) ? app
                    : field.getType() == android.os.Bundle.class ? new android.os.Bundle() : null;
            if (Modifier.isFinal(field.getModifiers())) {
                put.invoke(unsafe, base.invoke(unsafe, field), offset.invoke(unsafe, field), value);
            } else {
                field.setAccessible(true);
                field.set(null, value);
            }
        }
        // With the singleton cleared, the next getInstance call makes a new manager for this
        // application.
        Field broadcasts = Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager").getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null); // no receivers of an earlier test's screens
    }

    public static Activity start(Intent intent) throws Exception {
        return start(intent, false);
    }

    /** Starts the activity, grants the permissions that it requests, and runs its looper (and its background work) until it asks for the next screen. */
    public static Activity start(Intent intent, boolean withJobs) throws Exception {
        // Throws if the intent names no component.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Application app = activity.getApplication();
        // Only the last permission request is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Takes the permission screen off the started list, so the loop below does not mistake
            // it for the next screen.
            shadowOf(app).getNextStartedActivity(); // the system's permission screen
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Up to 100 rounds of about 100 ms, stopping as soon as any activity has been started.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            if (withJobs) runJobs();
            idleFor(100);
        }
        // Runs the work queued in the round that ended the loop.
        if (withJobs) runJobs();
        return activity;
    }

    /** Runs the app's background work and its looper until the condition holds. */
    public static void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception {
        // Up to 200 rounds of jobs plus about 50 ms of idling each.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            runJobs();
            idleFor(50);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the main looper and the app's own threads run for about the given time. */
    public static void idleFor(long millis) throws InterruptedException {
        // Timed by wall clock. The loop idles at least once even for zero.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the app's own threads time to run.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
