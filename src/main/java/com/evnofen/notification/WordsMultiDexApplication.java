/*
 * Publishes itself as the static instance in onCreate, so getInstance is null until then. It
 * counts started activities to keep isForeground current.
 */
package com.evnofen.notification;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. isForeground is true while any of its activities is started.
 */
public class WordsMultiDexApplication extends Application {
    private static WordsMultiDexApplication instance;
    public boolean isForeground = false;
    private int startedActivities = 0;

    public static WordsMultiDexApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, and BlogSender reads it to open its preferences.
        instance = this;
        // A started activity adds one and a stopped activity subtracts one, while the other
        // callbacks do nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                isForeground = true;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // Example: A starts (1), B starts (2), A stops (1, still true), B stops (0,
                // false).
                isForeground = startedActivities > 0;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
