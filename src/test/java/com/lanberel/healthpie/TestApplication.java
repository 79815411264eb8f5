package com.lanberel.healthpie;

import com.lanberel.healthpie.model.MTApplicationClass;

/** The app's own Application, started as in a new process (see {@link Host#newProcess}). */
public class TestApplication extends MTApplicationClass {
    @Override
    public void onCreate() {
        try {
            Host.newProcess(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
