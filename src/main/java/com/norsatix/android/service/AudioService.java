/*
 * Bound service that plays one lesson's audio through a single MediaPlayer and gives its client
 * playback position, duration and formatted times. A client binds, gets the instance through
 * AudioServiceBinder and calls setLessonUrl to pick the lesson. Its first play() then resets the
 * player, sets a local file path or a remote URL as the source and prepares asynchronously, and
 * onPrepared starts the audio. Later play() calls pause or resume instead. mIsPrepared is the
 * state shared by setLessonUrl, play and onPrepared, and unbinding stops and releases the player.
 */
package com.norsatix.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.norsatix.android.BEPApp;
import com.norsatix.android.model.Lesson;

import java.io.File;
import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    private  static final String TAG = "AudioService";

    private static final int NOTIFY_ID = 1;

    /**
     * Handed to each binding client; it only returns this service instance, so all callers drive
     * the same player.
     */
    private final IBinder mAudioServiceBinder = new AudioServiceBinder();

    private Lesson mLesson;

    private String mLessonPath;

    private String mLessonUrl;

    private MediaPlayer mPlayer;

    private boolean mIsPrepared = false;  // initiate PREPARED to FALSE so PREPARE can be called

    /**
     * Called from play() while not prepared; MediaPlayer accepts setDataSource only in its idle
     * state, which the reset below restores.
     */
    private void setSource() {
        mPlayer.reset(); // sets to initial state: when setLessonUrl() is used more than once
        try {
            // mLessonUrl may still hold an earlier lesson's URL at this point, so the path check
            // has to come first.
            if (!TextUtils.isEmpty(mLessonPath)) {
                mPlayer.setDataSource(mLessonPath);
            } else {
                mPlayer.setDataSource(mLessonUrl);
            }
        } catch (IllegalArgumentException e) {
            Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Could not open the lesson audio", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            mPlayer.prepareAsync(); // prepare async to not block main thread
        } catch (IllegalStateException e) {
            Toast.makeText(getApplicationContext(), "You might not set the URI correctly!", Toast.LENGTH_LONG).show();
        }
    }

    public int getCurrentPositionInMillis() {
        int currentPosition = mPlayer.getCurrentPosition();

        return (mPlayer != null) ? currentPosition : 0;
    }

    public int getCurrentPositionInSeconds() {
        int currentPosition = mPlayer.getCurrentPosition();

        return (mPlayer != null) ? currentPosition / 1000 : 0;
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    /**
     * Example: 3725 s gives (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as
     * "02:05"; whole hours are dropped.
     */
    public String getElapsedFormatted() {
        int sec = getCurrentPositionInSeconds();
        int minutes = (sec % 3600) / 60;
        int secs = sec % 60;

        return String.format("%02d:%02d", minutes, secs);
    }

    public String getRemainingFormatted() {
        // Needs setLessonUrl first for mLesson. Example: a 300 s lesson at 125 s leaves 175 s,
        // shown as "02:55".
        int sec = mLesson.getTotalSeconds() - getCurrentPositionInSeconds();
        int minutes = (sec % 3600) / 60;
        int secs = sec % 60;

        return String.format("%02d:%02d", minutes, secs);
    }

    /**
     * Run from onCreate right after the player is created; the partial wake lock keeps the CPU
     * running during playback with the screen off, and every player event is routed back to this
     * service's listener methods.
     */
    public void initMusicPlayer() {
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAudioServiceBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        initMusicPlayer();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // reset returns the player to idle; returning false tells MediaPlayer the error was not
        // handled, so it goes on to call onCompletion.
        mp.reset();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Once this is set, later play() calls pause or resume instead of preparing again, until
        // setLessonUrl sets a lesson.
        mIsPrepared = true;
        // Runs when asynchronous preparation finishes; a freshly prepared player is not playing,
        // so this branch normally starts it.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs when the last client unbinds; returning false below means onRebind is not called
        // for later bindings.
        mPlayer.stop();
        mPlayer.release();
        return false;
    }

    public void pausePlayer() {
        mPlayer.pause();
    }

    /**
     * The first call after setLessonUrl only prepares, and onPrepared starts the audio. Later calls
     * toggle between pause and resume.
     */
    public void play() {
        if (!mIsPrepared) {
            setSource();
        } else if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    /**
     * MediaPlayer.seekTo takes a position in milliseconds.
     */
    public void seek(int position) {
        mPlayer.seekTo(position);
    }

    /**
     * Each call sets mLessonPath for a downloaded lesson, else clears it and sets mLessonUrl, and
     * setSource prefers the path.
     */
    public void setLessonUrl(Lesson lesson) {
        mLesson = lesson;
        // Clearing the flag makes the next play() load the new source instead of toggling the old
        // lesson.
        mIsPrepared = false;

        if (BEPApp.getAPP().getAudioDownloadManager().lessonDownloaded(lesson)) {
            mLessonPath = BEPApp.getAPP().getAudioDownloadManager().getSaveDirectory() + File.separator + lesson.getFilename();
        } else {
            mLessonPath = null;
            mLessonUrl = lesson.getMedia();
        }
    }

    /**
     * Local binder: a client in the same process casts the IBinder from onBind to this class and
     * calls the service directly.
     */
    public class AudioServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }
}
