/*
 * Runs a delayed one-shot job. After the service is created, it waits
 * JobSchedulerTool.getDurationTime() seconds, stops itself and, if the app is in the background,
 * posts cached blogs through BlogSender. Whether the post succeeds or fails, the callback then
 * tries to kill the app's own process. It does so only while isRunning is still true and the app
 * is still in the background.
 */
package com.evnofen.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class MyService extends Service {
    private static final String LOG_TAG = "GRJL MyService";
    /**
     * Set true on create, start and bind, and false on unbind and destroy; a false value stops
     * TryKillProcess from killing the process.
     */
    private boolean isRunning = false;

    public void onCreate() {
        super.onCreate();
        this.isRunning = true;

        // A Handler made without a Looper uses the current thread's looper, so the runnable runs
        // on the main thread where onCreate is called.
        final Handler handler = new Handler();
        // After the configured delay, stop the service and post cached blogs if the app is in the background
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isRunning) {
                        stopSelf();
                        if (!((WordsMultiDexApplication) getApplication()).isForeground) {
                            BlogSender.getInstance().PostCacheBlog(m_callback);
                        }
                    } else {
                        stopSelf();
                    }
                } catch (Exception e) {
                    LogUtil.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        // The duration is in seconds, so a value of 30 gives a 30000 ms delay.
        handler.postDelayed(runnable, JobSchedulerTool.getDurationTime() * 1000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.isRunning = true;
        // START_STICKY asks the system to recreate the service after its process is killed.
        return Service.START_STICKY;
    }

    public boolean onUnbind(Intent intent) {
        this.isRunning = false;
        return super.onUnbind(intent);
    }

    public void onDestroy() {
        super.onDestroy();
        this.isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.isRunning = true;
        return null;
    }

    /**
     * Success and failure differ only in the log message; both then attempt the process kill.
     */
    private JobSchedulerTool.IPostBlogResultCallback m_callback = new JobSchedulerTool.IPostBlogResultCallback() {
        @Override
        public void success() {
            LogUtil.d(LOG_TAG, "post success");
            TryKillProcess();
        }

        @Override
        public void failed() {
            LogUtil.d(LOG_TAG, "post failed");
            TryKillProcess();
        }
    };

    private void TryKillProcess() {
        try {
            // The foreground check is repeated because the app may have come to the foreground
            // while the post was running.
            if (isRunning && !((WordsMultiDexApplication) getApplication()).isForeground) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception ex) {
            LogUtil.e(LOG_TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }
}
