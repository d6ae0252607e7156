/*
 * Keeps the running Application in a static field set by onCreate, so code without a Context can
 * reach the application context and the settings file; getContext and getPrefs fail with a
 * NullPointerException before onCreate has run.
 */
package com.elneria.painrelief.pro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /** HomeActivity's preferences: the file its getPreferences() uses, where the app keeps its settings. */
    public static SharedPreferences getPrefs() {
        return instance.getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FacebookSdk.sdkInitialize(this);
    }
}
