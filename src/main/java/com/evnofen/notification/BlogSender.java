/*
 * Sends cached entries one at a time on a background thread and reports the outcome through the
 * callback on that thread. After each successful post the remaining entries are written back, so
 * if a post fails, the entries not yet sent stay cached for a later call. Once all succeed, the
 * key is removed. WordsMultiDexApplication.onCreate must have run first, because the preferences
 * come from its instance.
 */
package com.evnofen.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Posts the blog entries cached in the "blog_cache" preferences ("entries") to the blog server
 * ("server_url" there), each as the body of a POST, and drops each from the cache once the server
 * has taken it.
 */
public class BlogSender {
    private static final String LOG_TAG = "GRJL BlogSender";
    static final String PREFS_NAME = "blog_cache";
    static final String KEY_SERVER_URL = "server_url";
    static final String KEY_ENTRIES = "entries";
    private static BlogSender instance;

    public static synchronized BlogSender getInstance() {
        if (instance == null) {
            instance = new BlogSender();
        }
        return instance;
    }

    /**
     * Posts on a thread of its own and answers through the callback there.
     */
    public void PostCacheBlog(final JobSchedulerTool.IPostBlogResultCallback callback) {
        final SharedPreferences prefs = WordsMultiDexApplication.getInstance()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serverUrl = prefs.getString(KEY_SERVER_URL, null);
                    Set<String> entries = prefs.getStringSet(KEY_ENTRIES, Collections.<String>emptySet());
                    // The set from getStringSet must not be modified, so a copy tracks what is
                    // left.
                    Set<String> remaining = new HashSet<>(entries);
                    for (String entry : entries) {
                        post(serverUrl, entry);
                        remaining.remove(entry);
                        // commit writes synchronously, and a fresh set is stored each time. If the
                        // third post throws after two have succeeded, the cache holds only that
                        // third entry and any after it.
                        prefs.edit().putStringSet(KEY_ENTRIES, new HashSet<>(remaining)).commit();
                    }
                    prefs.edit().remove(KEY_ENTRIES).commit();
                    callback.success();
                } catch (IOException e) {
                    LogUtil.e(LOG_TAG, e.toString());
                    callback.failed();
                }
            }
        }).start();
    }

    private static void post(String serverUrl, String entry) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(entry.getBytes(StandardCharsets.UTF_8));
            out.close();
            // getResponseCode completes the request. A status outside 200 to 299, such as 404,
            // becomes an IOException, while 204 passes.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Blog server answered " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
