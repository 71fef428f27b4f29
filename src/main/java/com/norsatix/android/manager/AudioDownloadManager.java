/*
 * Fetches lesson media through the app's API client on background threads and keeps each file in a
 * downloads folder under the app's files directory. The ids of lessons being fetched sit in
 * mInProgress, which downloadFile checks and fills under one lock, so no lesson downloads twice
 * and no more than MAX_DOWNLOADS run together. Each task writes to a .part file and renames it
 * when complete, so lessonDownloaded and the other checks see only finished files. When a task
 * ends, whether it succeeded or not, its id is freed and every registered UpdateUICallback is
 * called on the main thread.
 */
package com.norsatix.android.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norsatix.android.BEPApp;
import com.norsatix.android.model.Lesson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;
import retrofit2.Response;

/** Downloads lesson media into the app's files, at most MAX_DOWNLOADS at once. */
public class AudioDownloadManager {

    public enum Status {
        NOT_DOWNLOADED,
        IN_PROGRESS,
        SLOTS_FULL,
        DOWNLOADED
    }

    public interface UpdateUICallback {
        void onAudioDownloadComplete();
    }

    private static final int MAX_DOWNLOADS = 3;

    private final Context mContext;
    /**
     * Synchronized so lessonStatus can read it from any thread; compound check-and-add steps still
     * lock it explicitly.
     */
    private final Set<Integer> mInProgress = Collections.synchronizedSet(new HashSet<>());
    /**
     * Copy-on-write so the main-thread loop over callbacks can run while others register or
     * unregister.
     */
    private final List<UpdateUICallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Completion callbacks are posted through this handler so they run on the main thread and can
     * touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AudioDownloadManager(Context context) {
        mContext = context;
    }

    public void registerUpdateCallback(UpdateUICallback callback) {
        // A callback added twice is still called once per completion.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterUpdateCallback(UpdateUICallback callback) {
        mCallbacks.remove(callback);
    }

    /** Starts downloading the lesson's media unless it is there, already downloading or all slots are busy. */
    public Status downloadFile(Context context, final Lesson lesson) {
        // A finished file takes priority over every other check.
        if (lessonDownloaded(lesson)) {
            return Status.DOWNLOADED;
        }
        // Check and add happen under one lock: two taps on the same lesson start one download, and
        // with three ids present a fourth lesson gets SLOTS_FULL.
        synchronized (mInProgress) {
            if (mInProgress.contains(lesson.getId())) {
                return Status.IN_PROGRESS;
            }
            if (mInProgress.size() >= MAX_DOWNLOADS) {
                return Status.SLOTS_FULL;
            }
            mInProgress.add(lesson.getId());
        }
        mExecutor.execute(() -> {
            try {
                download(lesson);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Frees the slot before posting, so callbacks that ask lessonStatus no longer see
                // IN_PROGRESS.
                mInProgress.remove(lesson.getId());
                mHandler.post(() -> {
                    for (UpdateUICallback callback : mCallbacks) {
                        callback.onAudioDownloadComplete();
                    }
                });
            }
        });
        // IN_PROGRESS here means the task was queued, not that any bytes have arrived.
        return Status.IN_PROGRESS;
    }

    /** Writes the media to a temp file, then renames it to its final name; the temp file goes on failure. */
    private void download(Lesson lesson) throws IOException {
        File dir = new File(getSaveDirectory());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Writing under a .part name keeps partial data out of lessonDownloaded and
        // hasDownloadedLessons.
        File temp = new File(dir, lesson.getFilename() + ".part");
        boolean done = false;
        try {
            Response<ResponseBody> response = BEPApp.getAPP().getApiClient().downloadFile(lesson.getMedia()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                // A failed HTTP status or an empty body ends the download as an IOException
                // carrying the status code.
                throw new IOException("HTTP " + response.code());
            }
            // The streams close before the rename, so the file is complete when it gets its final
            // name.
            try (ResponseBody body = response.body();
                 InputStream in = body.byteStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (!temp.renameTo(new File(dir, lesson.getFilename()))) {
                throw new IOException("Cannot rename " + temp);
            }
            done = true;
        } finally {
            // Any exception, including a failed rename, deletes the temp file; done is set only
            // after the rename succeeds.
            if (!done) {
                temp.delete();
            }
        }
    }

    public Status lessonStatus(Lesson lesson) {
        if (lessonDownloaded(lesson)) {
            return Status.DOWNLOADED;
        }
        return mInProgress.contains(lesson.getId()) ? Status.IN_PROGRESS : Status.NOT_DOWNLOADED;
    }

    public boolean lessonDownloaded(Lesson lesson) {
        // An empty filename counts as not downloaded.
        return !lesson.getFilename().isEmpty() && new File(getSaveDirectory(), lesson.getFilename()).isFile();
    }

    /** The "downloads" folder in the app's files directory. */
    public String getSaveDirectory() {
        return new File(mContext.getFilesDir(), "downloads").getAbsolutePath();
    }

    /** Whether any finished media file is in the save directory (partial ".part" files don't count). */
    public boolean hasDownloadedLessons() {
        // list returns null when the folder does not exist yet, which reads as false.
        String[] files = new File(getSaveDirectory()).list((dir, name) -> !name.endsWith(".part"));
        return files != null && files.length > 0;
    }

    public void deleteLessonMedia(Lesson lesson, Context context) {
        // The result of delete is ignored, so a missing file raises no error.
        new File(getSaveDirectory(), lesson.getFilename()).delete();
    }
}
