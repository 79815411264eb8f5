package com.lanberel.healthpie;

import com.lanberel.healthpie.model.MTApplicationClass;

import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own Application, started as in a new process (see {@link Host#newProcess}). The app's handler
 * of uncaught exceptions ends its process with System.exit, which here would end the whole test JVM: a
 * crash on one of the app's threads is printed and kept in {@link Host#CRASHES} instead.
 */
public class TestApplication extends MTApplicationClass {
    @Override
    public void onCreate() {
        try {
            Host.newProcess(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // A device makes a manifest receiver when its broadcast comes, after the application has started;
        // Robolectric makes them before onCreate, so they are made again after it.
        java.util.List<ShadowApplication.Wrapper> manifestReceivers = shadowOf(this).getRegisteredReceivers();
        // Taken before super.onCreate, so the list holds only the receivers Robolectric made from
        // the manifest, not any the app registers during its own onCreate.
        super.onCreate();
        for (ShadowApplication.Wrapper made : manifestReceivers) {
            unregisterReceiver(made.broadcastReceiver);
            try {
                // A fresh instance of the same class under the same filter and flags replaces the
                // early one; the class needs an accessible no-argument constructor.
                registerReceiver(made.broadcastReceiver.getClass().newInstance(), made.intentFilter, made.flags);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        // Set after super.onCreate, so it replaces any handler set there.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                System.out.println("[host] the app crashed on thread " + thread.getName());
                e.printStackTrace(System.out);
                Host.CRASHES.add(e);
            }
        });
    }
}
