/*
 * Runs off the main thread and sets the read-from-main flag in the database, by id, for each
 * lesson passed to execute.
 */
package com.norsatix.android.async;

import android.os.AsyncTask;

import com.norsatix.android.BEPApp;
import com.norsatix.android.model.Lesson;

/** Records the given lessons as read from the main list. */
public class SetLessonOpened extends AsyncTask<Lesson, Void, Void> {

    @Override
    protected Void doInBackground(Lesson... lessons) {
        for (Lesson lesson : lessons) {
            BEPApp.getAPP().getDBHelper().setReadFromMain(String.valueOf(lesson.getId()));
        }
        return null;
    }
}
