package com.evnofen.notification;

/**
 * When the background post runs, and how its result is told.
 */
public class JobSchedulerTool {
    /** Seconds from the service's start to the post. */
    private static final int DURATION_TIME = 30;

    public interface IPostBlogResultCallback {
        void success();

        void failed();
    }

    public static int getDurationTime() {
        return DURATION_TIME;
    }
}
