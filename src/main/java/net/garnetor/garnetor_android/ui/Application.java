package net.garnetor.garnetor_android.ui;

import android.content.Context;

/**
 * Keeps the application context in a static field so code without a Context (static
 * initialisers, Config) can reach it; set in onCreate, before any component runs.
 */
public class Application extends android.app.Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
