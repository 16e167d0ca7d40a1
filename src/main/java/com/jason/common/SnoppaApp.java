package com.jason.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the app context and the activity in front for the code that has neither.
 */
public class SnoppaApp extends Application {
    private static Context context;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static void setAppContext(Context appContext) {
        context = appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
