/*
 * Opens the topic activity for a topic built from JSON, then checks its title, its lesson list,
 * the search from the menu, and opening a row.
 */
package com.norsatix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norsatix.android.activity.LessonActivity;
import com.norsatix.android.activity.TopicLessonsActivity;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Topic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class TopicLessonsActivityTest extends AppTest {

    // Job 5: topic title, its lessons only, search within it from the menu, a row opens the lesson
    @Test
    public void showsTopicLessonsSearchesAndOpensLesson() {
        loadContent();
        // Only the id and the tag are set. The tag becomes the title and, as the assertion shows,
        // limits the list to four lessons.
        Topic topic = new Gson().fromJson("{\"id\":1,\"tag\":\"Marketing\"}", Topic.class);
        TopicLessonsActivity a = Robolectric.buildActivity(TopicLessonsActivity.class,
                TopicLessonsActivity.createIntent(RuntimeEnvironment.getApplication(), topic)).setup().get();
        assertEquals("Marketing", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        RecyclerView list = a.findViewById(R.id.lessons_list);
        assertEquals(4, list.getAdapter().getItemCount());

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        ((EditText) a.findViewById(R.id.search_term)).setText("the");
        // The search filters asynchronously, so the test waits for the count. Searching for "the"
        // keeps three of the four lessons.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("The Elevator Pitch", ContentTest.firstTitle(list));
        // Moves the clock three seconds forward before the row is tapped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        list.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the lesson in the lessonArg extra, and the first match is
        // lesson 2.
        assertEquals(2, ((Lesson) next.getSerializableExtra("lessonArg")).getId());
    }
}
