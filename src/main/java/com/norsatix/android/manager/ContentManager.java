/*
 * Keeps the local lesson database in step with the lessons API and reports to registered
 * callbacks. A load runs on one background thread: topics are fetched, then either every lesson or
 * only those newer than the saved last-update stamp. The lessons are written through DBHelper and
 * the newest stamp is saved in SharedPrefsManager. Results and errors are posted to the main
 * looper, so callbacks always run on the main thread. While the stamp is empty, every load fetches
 * everything.
 */
package com.norsatix.android.manager;

import android.os.Handler;
import android.os.Looper;

import com.norsatix.android.ApiClient;
import com.norsatix.android.DBHelper;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

/** Loads topics and lessons from the API into the database and tells registered callbacks. */
public class ContentManager {

    /**
     * Per load, a callback gets either onTopicsLoaded then onLessonsLoaded, or onError alone.
     */
    public interface Callback {
        /**
         * showMessage is false on the first full load and true on incremental ones, even when zero
         * lessons come back.
         */
        void onLessonsLoaded(Lessons lessons, boolean showMessage);

        void onTopicsLoaded(Topics topics);

        void onError(String error);
    }

    private final ApiClient mApiClient;
    private final DBHelper mDBHelper;
    private final SharedPrefsManager mPrefs;
    /**
     * One thread runs the loads one after another, so two loads never write the stamp at the same
     * time.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a callback unregister itself or another during a dispatch loop without a
     * ConcurrentModificationException.
     */
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    private volatile boolean mValidSubscription;

    public ContentManager(ApiClient apiClient, DBHelper dbHelper, SharedPrefsManager prefs) {
        mApiClient = apiClient;
        mDBHelper = dbHelper;
        mPrefs = prefs;
    }

    public void registerCallback(Callback callback) {
        // The contains check keeps a callback from being listed, and so notified, twice.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** All stored lessons. */
    public Lessons getLessons() {
        return mDBHelper.getAllLessons();
    }

    /**
     * On a background thread: topics, then all lessons the first time or only those modified
     * since the last update after that. Stores them and reports on the main thread.
     */
    public void getLessonsFromRemoteWithoutProgressDialog() {
        mExecutor.execute(() -> {
            try {
                final Topics topics = fetch(mApiClient.getTopics());
                String lastUpdate = mPrefs.getLastUpdate();
                // An empty stamp calls getAllLessons and passes false to the callbacks; a saved
                // stamp asks only for lessons modified since it and passes true.
                final boolean update = !lastUpdate.isEmpty();
                final Lessons lessons = fetch(update
                        ? mApiClient.getLessons(lastUpdate) : mApiClient.getAllLessons());

                // Lessons are stored before the stamp moves, so a failed store keeps the old stamp
                // and the next load asks for the same range again.
                mDBHelper.storeLessons(lessons);
                // Starting from the old stamp means an empty reply leaves it unchanged. Stamps are
                // compared as strings, which orders yyyy-MM-dd HH:mm:ss values by time, and null
                // stamps are skipped.
                String newest = lastUpdate;
                for (Lesson lesson : lessons.getLessons()) {
                    if (lesson.getModified() != null && lesson.getModified().compareTo(newest) > 0) {
                        newest = lesson.getModified();
                    }
                }
                mPrefs.setLastUpdate(newest);

                mHandler.post(() -> {
                    for (Callback callback : mCallbacks) {
                        callback.onTopicsLoaded(topics);
                    }
                    for (Callback callback : mCallbacks) {
                        callback.onLessonsLoaded(lessons, update);
                    }
                });
            } catch (Exception e) {
                // Some exceptions carry no message, so toString, which holds the class name, is
                // reported instead.
                final String message = e.getMessage() != null ? e.getMessage() : e.toString();
                mHandler.post(() -> {
                    for (Callback callback : mCallbacks) {
                        callback.onError(message);
                    }
                });
            }
        });
    }

    /**
     * Blocks on the calling thread, so it belongs on the executor only. A non-2xx status or an
     * empty body becomes an IOException with the HTTP reason phrase, or "HTTP 500" for a 500 reply
     * with no phrase.
     */
    private static <T> T fetch(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        if (!response.isSuccessful() || response.body() == null) {
            String message = response.message();
            throw new IOException(message == null || message.isEmpty() ? "HTTP " + response.code() : message);
        }
        return response.body();
    }

    /** Ids of the favourite lessons, as strings. */
    public List<String> getFavorites() {
        List<String> ids = new ArrayList<>();
        for (Lesson lesson : mDBHelper.getFavoritedLessons().getLessons()) {
            ids.add(String.valueOf(lesson.getId()));
        }
        return ids;
    }

    public boolean hasFavorites() {
        return !mDBHelper.getFavoritedLessons().getLessons().isEmpty();
    }

    /**
     * The flag is held only in memory and starts false in every new ContentManager.
     */
    public boolean isValidSubscription() {
        return mValidSubscription;
    }

    public void setValidSubscription(boolean validSubscription) {
        mValidSubscription = validSubscription;
    }

    /** Marks the lesson with this store SKU as purchased. */
    public void loadPurchasedSkusFromGoogle(String sku) {
        mDBHelper.setLessonPurchased(sku);
    }
}
