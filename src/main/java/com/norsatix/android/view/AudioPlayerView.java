/*
 * Compound view holding the playback controls for one lesson: skip back and forward, play toggle,
 * download, favorite, a seek bar and elapsed and remaining times. Button clicks go out to a
 * Callback set by the host, which also pushes the playback position in through updateViews. The
 * seek bar works in percent of the lesson's length; on release SeekListener turns that percent
 * into milliseconds for onSeekToPosition. SeekListener's dragging flag is the state shared with
 * updateViews, which leaves the thumb alone while the user drags. setLesson and setCallback must
 * come before updates and clicks, since both paths use mLesson and mCallback.
 */
package com.norsatix.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.model.Lesson;

public class AudioPlayerView extends RelativeLayout {
    private static final String TAG = "AudioPlayerView";

    /**
     * Seconds handed to the skip callbacks; the view itself never moves the player.
     */
    private static final int SKIP_BACK = 5;
    private static final int SKIP_FORWARD = 10;

    private TextView mElapsedTimeTV;
    private TextView mRemainingTimeTV;

    private AppCompatSeekBar mSeekBar;
    private SeekListener mSeekListener;

    private ImageButton mSkipBackBtn;
    private ImageButton mSkipForwardBtn;
    private ImageButton mTogglePlayBtn;
    private ImageButton mDownloadBtn;
    private ImageButton mFavoriteBtn;

    private Lesson mLesson;
    private Callback mCallback;

    /**
     * Set true on any button click and never reset within this view; it is public so other classes
     * can read it.
     */
    public boolean mPlayerHasHadClick = false;

    public AudioPlayerView(Context context) {
        this(context, null);
        onFinishInflate();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        inflate(context, R.layout.view_audio_player, this);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSeekBar = findViewById(R.id.seekbar);

        // Tints only the progress drawable with the primary color; SRC_IN keeps the drawable's
        // shape and replaces its color.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        mSeekBar.getProgressDrawable().setColorFilter(porterDuffColorFilter);

        mSeekListener = new SeekListener();
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);

        mSeekBar.setProgress(0);
        // Progress runs from 0 to 99 as a percent of lesson length, the unit both updateViews and
        // onStopTrackingTouch use.
        mSeekBar.setMax(99);

        mSkipBackBtn = findViewById(R.id.skip_back);
        mSkipForwardBtn = findViewById(R.id.skip_forward);
        mTogglePlayBtn = findViewById(R.id.toggle_play);

        mDownloadBtn = findViewById(R.id.download);
        mFavoriteBtn = findViewById(R.id.favorite);

        mElapsedTimeTV = findViewById(R.id.elapsed_time);
        mRemainingTimeTV = findViewById(R.id.remaining_time);

        mSkipBackBtn.setOnClickListener(mOnClickListener);
        mSkipForwardBtn.setOnClickListener(mOnClickListener);
        mTogglePlayBtn.setOnClickListener(mOnClickListener);

        mDownloadBtn.setOnClickListener(mOnClickListener);
        mFavoriteBtn.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Log.d(TAG, "faves: onVisibilityChanged");
    }

    public void resetViews() {
        mTogglePlayBtn.setImageResource(R.drawable.ic_play);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setDownloadIcon(boolean downloaded) {
        mDownloadBtn.setImageResource(downloaded ? R.drawable.ic_download_filled : R.drawable.ic_download_red);
    }

    /**
     * Must run before updateViews or any seek, which divide by this lesson's total seconds.
     * Favorites are matched on the lesson id as a string.
     */
    public void setLesson(Lesson lesson) {
        Log.d(TAG, "faves: setLesson");

        mLesson = lesson;

        boolean downloaded = BEPApp.getAPP().getAudioDownloadManager().lessonDownloaded(mLesson);
        setDownloadIcon(downloaded);

        mFavoriteBtn.setImageResource(BEPApp.getAPP().getContentManager().getFavorites().contains(String.valueOf(mLesson.getId())) ? R.drawable.ic_favorite_filled_large : R.drawable.ic_favorite_large);
    }


    public void togglePlayButton(boolean isPlaying) {
        mTogglePlayBtn.setImageResource(isPlaying ? R.drawable.ic_play : R.drawable.ic_pause);
    }


    /**
     * Each click first records mPlayerHasHadClick, then forwards to mCallback, which must be set
     * before the buttons are used.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayerHasHadClick = true;
            switch (v.getId()) {
                case R.id.skip_back:
                    mCallback.onSkipBackwardsClicked(SKIP_BACK);
                    break;
                case R.id.skip_forward:
                    mCallback.onSkipForwardClicked(SKIP_FORWARD);
                    break;
                case R.id.toggle_play:
                    mCallback.onTogglePlayClicked();
                    break;
                case R.id.download:
                    mCallback.onDownloadClicked(mLesson);
                    break;
                case R.id.favorite:
                    // The icon follows the state the callback returns instead of toggling locally,
                    // so the view shows whatever the host decided.
                    boolean isFavorite = mCallback.onFavoriteClicked();
                    mFavoriteBtn.setImageResource(isFavorite ? R.drawable.ic_favorite_filled_large : R.drawable.ic_favorite_large);
                    break;
            }
        }
    };

    public void updateViews(int currentPosition, String elapsed, String remaining) {
        // currentPosition is in seconds and the division truncates: 30 s of a 120 s lesson gives
        // 3000 / 120 = 25, and 59 s gives 5900 / 120 = 49.
        int percentage = Math.round((currentPosition * 100) / mLesson.getTotalSeconds());

        mElapsedTimeTV.setText(elapsed);

        // Leaves the thumb where the user is dragging it; otherwise playback updates would fight
        // the drag.
        if (!mSeekListener.isSeeking()) {
            mSeekBar.setProgress(percentage);
        }

        mRemainingTimeTV.setText(remaining);
    }

    public interface Callback {
        void onDownloadClicked(Lesson lesson);

        void onSeekToPosition(int position);

        void onTogglePlayClicked();

        void onSkipForwardClicked(int seconds);

        void onSkipBackwardsClicked(int seconds);

        boolean onFavoriteClicked();
    }

    /**
     * Tracks whether the user is dragging the thumb and, on release, turns its percent position
     * into milliseconds for the callback.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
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
            int percentage = seekBar.getProgress();
            int duration = mLesson.getTotalSeconds();
            // work in milliseconds so short lessons don't round down to zero
            int onePercentOfDurationMillis = duration * 1000 / 100;

            // Example: a 90 s lesson gives 90000 / 100 = 900 ms per percent, so progress 50 seeks
            // to 45000 ms.
            int skipTo = percentage * onePercentOfDurationMillis;

            mCallback.onSeekToPosition(skipTo);

            Log.d(TAG, "percentage: " + percentage + " skipTo: " + skipTo);

            // Cleared only after the seek is sent, so updateViews resumes moving the thumb
            // afterwards.
            isSeeking = false;
        }
    }
}
