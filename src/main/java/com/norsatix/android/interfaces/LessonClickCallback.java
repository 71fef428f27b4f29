/*
 * The actions a lesson row reports to its host; the download action returns the resulting status
 * for the row to show.
 */
package com.norsatix.android.interfaces;

import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;

public interface LessonClickCallback {

    void onRowClicked(Lesson lesson);

    AudioDownloadManager.Status onDownloadClicked(Lesson lesson);

    /** Returns the lesson's new favourite state. */
    boolean onFavoriteClicked(Lesson lesson);
}
