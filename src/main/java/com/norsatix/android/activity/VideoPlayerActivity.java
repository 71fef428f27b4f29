/*
 * Plays one lesson's media in a VideoView, using the downloaded file in the download manager's
 * save directory when the lesson is downloaded and otherwise the lesson's media address. The seek
 * bar counts whole seconds. A background MediaObserver thread posts the current position to the
 * main thread five times a second, and SeekListener turns a finished drag back into a millisecond
 * seek while holding off those updates during the drag. The restart, pause/play and stop buttons
 * drive the VideoView directly. The observer runs only between onResume and onPause, and only once
 * onCreate has set up the seek listener.
 */
package com.norsatix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.model.Lesson;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoPlayerActivity extends BaseActivity {

    private static final String TAG = "VideoPlayerActivity";

    public static final String ARG_LESSON = "argLesson";

    private Lesson mLesson;

    private VideoView mMediaView;

    private View mMediaControls;

    private Toolbar mToolbar;

    private TextView mTitleView;

    private AppCompatSeekBar mSeekBar;

    private SeekListener mSeekListener;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the most recently started observer; stopMediaObserver sets its flag so its thread
     * leaves the loop.
     */
    private MediaObserver observer = null;

    ImageButton pause;

    public static Intent createIntent(Context context, Lesson lesson) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(VideoPlayerActivity.ARG_LESSON, lesson);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Each call creates a new observer and thread and replaces the reference. onResume and onPause
     * keep exactly one observer running while the activity is visible and set up.
     */
    private void startMediaObserver() {
        observer = new MediaObserver();
        new Thread(observer).start();
    }

    private void stopMediaObserver() {
        // Stays null until the first onResume starts an observer.
        if(observer != null) {
            mHandler.removeCallbacks(observer);
            observer.stop();
        }
    }

    private void updateViews(int currentPosition) {
        // While the user drags the thumb, playback updates are skipped so they don't pull the
        // thumb away from the finger.
        if(!mSeekListener.isSeeking()) {
            mSeekBar.setProgress(currentPosition);
        }
    }

    private class MediaObserver implements Runnable {

        /**
         * Atomic because stop() runs on the main thread while run() reads the flag on the
         * observer's own thread.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }
        @Override
        public void run() {
            while(!stop.get()) {
                // The VideoView and SeekBar are read and changed only on the main thread, so each
                // reading is posted through mHandler on the main looper instead of being done on
                // this thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The position in milliseconds becomes whole seconds to match the bar's
                        // scale; for example, 12,345 ms gives progress 12.
                        updateViews(mMediaView.getCurrentPosition()/1000);
                    }
                });
                // After stop() the loop ends within one 200 ms sleep, so at most one more update
                // may still be posted.
                try {
                    //1/5 of second
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the loop continues until the stop flag
                    // is set.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    void onBillingInitialized() {
        //do nothing
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mLesson = (Lesson)getIntent().getSerializableExtra(ARG_LESSON);
        mToolbar.setTitle(mLesson.getTitle());

        // Any exception during setup, including the one thrown for a null lesson, ends in a toast.
        // Fields not yet assigned stay null, and onResume then skips the observer.
        try {
            if(mLesson != null) {

                mMediaView = findViewById(R.id.media_view);
                mMediaControls = findViewById(R.id.controls);

                findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Restart rewinds to the start and resumes playback if it was paused.
                        mMediaView.seekTo(0);
                        if(!mMediaView.isPlaying()) {
                            mMediaView.start();
                        }
                    }
                });

                pause = findViewById(R.id.pause);
                pause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The icon shows what the next tap will do: play while paused, pause while
                        // playing.
                        if(mMediaView.isPlaying()) {
                            mMediaView.pause();
                            pause.setImageDrawable(getResources().getDrawable(
                                    android.R.drawable.ic_media_play));
                        } else {
                            mMediaView.start();
                            pause.setImageDrawable(getResources().getDrawable(
                                    android.R.drawable.ic_media_pause));
                        }
                    }
                });

                findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                // A downloaded lesson plays from the save directory joined with the lesson's
                // filename; otherwise the lesson's media string is parsed as the URI.
                String mediaPath = (BEPApp.getAPP().getAudioDownloadManager().lessonDownloaded(mLesson)
                        ? BEPApp.getAPP().getAudioDownloadManager().getSaveDirectory() + File.separator + mLesson.getFilename()
                        : mLesson.getMedia());

                mMediaView.setVideoURI(Uri.parse(mediaPath));
                mMediaView.start();

                mSeekBar = findViewById(R.id.seekbar);

                PorterDuffColorFilter foreground = new PorterDuffColorFilter(
                        ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);

                // Tints the progress drawable with the accent color.
                mSeekBar.getProgressDrawable().setColorFilter(foreground);

                mSeekListener = new SeekListener();
                mSeekBar.setOnSeekBarChangeListener(mSeekListener);

                mSeekBar.setProgress(0);
                // The bar runs from 0 to total seconds minus one; for example, a 90-second lesson
                // gives a range of 0 to 89.
                mSeekBar.setMax(mLesson.getTotalSeconds() - 1);

            } else {
                throw new IllegalArgumentException("Invalid Lesson");
            }
        } catch (Exception e) {
            Toast.makeText(this, "Problem playing back video", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide plays for both the back key and up navigation, since
        // onSupportNavigateUp routes through here.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while hidden; onResume starts a fresh observer.
        stopMediaObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A setup failure in onCreate leaves no seek bar for the observer to update.
        if(mSeekListener != null) {
            startMediaObserver();
        }
    }

    private class SeekListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Set when a drag starts and cleared when it ends; updateViews reads it on the main
         * thread.
         */
        public boolean isSeeking = false;

        public boolean isSeeking() {
            return isSeeking;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // The progress in seconds is scaled back to milliseconds; for example, 30 seeks to
            // 30,000 ms. The flag is cleared only after the seek so the observer resumes from the
            // new position.
            mMediaView.seekTo(progress*1000);
            isSeeking = false;
        }
    }

}
