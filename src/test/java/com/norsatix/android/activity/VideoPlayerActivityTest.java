/*
 * Opens lesson 3's video player through the play item in the lesson screen's menu and checks it
 * against the lesson: the media URI, the seek bar range, pause and resume with the icon swap,
 * restart and stop. It then downloads the lesson and builds a second player from the same intent
 * to check that it now plays the saved file.
 */
package com.norsatix.android.activity;

import static com.norsatix.android.activity.LessonActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.norsatix.android.*;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class VideoPlayerActivityTest extends AppTest {

    // Job 5: play opens the video player, which streams or plays the file; its controls work.
    @Test
    public void playsVideo() {
        loadContent();
        Lesson l = lesson(3);
        LessonActivity a = open(3);
        shadowOf(a).clickMenuItem(R.id.toggle_play);
        Intent intent = shadowOf(a).getNextStartedActivity();
        VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        View root = v.getWindow().getDecorView();
        VideoView video = v.findViewById(R.id.media_view);
        assertEquals(l.getMedia(), shadowOf(video).getVideoURIString());
        // The max is one less than the total seconds, so a 60-second lesson gives 59.
        assertEquals(l.getTotalSeconds() - 1, ((SeekBar) v.findViewById(R.id.seekbar)).getMax());
        assertTrue(video.isPlaying());
        click(root, R.id.pause);
        assertFalse(video.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(root, R.id.pause));
        click(root, R.id.pause);
        assertTrue(video.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(root, R.id.pause));
        click(root, R.id.pause);
        // Seeking to 1000 ms while paused moves the position off zero, so the zero asserted after
        // restart shows that restart rewound.
        video.seekTo(1000);
        click(root, R.id.restart);
        assertTrue(video.isPlaying());
        assertEquals(0, video.getCurrentPosition());
        click(root, R.id.stop);
        assertTrue(v.isFinishing());
        AudioDownloadManager dm = app().getAudioDownloadManager();
        dm.downloadFile(app(), l);
        waitFor(() -> dm.lessonDownloaded(l));
        // This uses the same intent as the first player, so the finished download is the only
        // difference.
        v = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals(dm.getSaveDirectory() + File.separator + l.getFilename(),
                shadowOf((VideoView) v.findViewById(R.id.media_view)).getVideoURIString());
    }
}
