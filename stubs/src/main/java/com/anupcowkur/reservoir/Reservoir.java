// Stand-in for the unserved library reservoir (com.anupcowkur.reservoir): written from this app's calls.
package com.anupcowkur.reservoir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A disk cache of objects stored as JSON, one file per key under the app's cache directory.
 * Writes and clears run on a background thread; their callbacks run on the main thread.
 */
public class Reservoir {
    private static final Gson gson = new Gson();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static File directory;

    /**
     * The size is not enforced: entries are kept until cleared.
     */
    public static void init(Context context, int size) {
        directory = new File(context.getCacheDir(), "reservoir");
        directory.mkdirs();
    }

    public static boolean contains(String key) {
        return new File(directory, key).exists();
    }

    public static <T> T get(String key, Class<T> classOfT) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(directory, key)), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, classOfT);
        }
    }

    public static void putAsync(String key, Object object, ReservoirPutCallback callback) {
        executor.execute(() -> {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(directory, key)), StandardCharsets.UTF_8)) {
                gson.toJson(object, writer);
            } catch (IOException e) {
                mainHandler.post(() -> callback.onFailure(e));
                return;
            }
            mainHandler.post(callback::onSuccess);
        });
    }

    public static void clearAsync(ReservoirClearCallback callback) {
        executor.execute(() -> {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            mainHandler.post(callback::onSuccess);
        });
    }
}
