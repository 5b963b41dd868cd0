/*
 * Application subclass whose onCreate only calls the base implementation.
 */
package com.prirobex.android.wootchecker;

import android.app.Application;

public class WootWatcherApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
