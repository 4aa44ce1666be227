/*
 * Runs once when the process starts, before any activity, so Common's static context is set before
 * any setting is read or written.
 */
package com.mellario.camerafind;

import android.app.Application;

import com.mellario.camerafind.util.Common;

/**
 * The application: hands its context to Common, which reads the app's settings.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Common.init(this);
    }
}
