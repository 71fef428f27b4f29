/*
 * Shows one lesson's HTML in a WebView, with a sliding audio player driven by a bound AudioService
 * and an in-app billing flow that unlocks the premium transcript. onCreate reads the Lesson from
 * the intent extras, starts and binds the service, and measures the top container and player with
 * one-shot pre-draw listeners. It then loads the summary HTML, and each finished page gets an
 * injected stylesheet. A MediaObserver thread asks the main-thread handler for a player refresh
 * every 200 ms. For priced lessons a BillingClient connects, purchase history marks the lesson
 * purchased, and a completed purchase swaps in the premium content and acknowledges any
 * unacknowledged purchases.
 */
package com.norsatix.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norsatix.android.AppUtils;
import com.norsatix.android.BEPApp;
import com.norsatix.android.PurchaseLessonDialog;
import com.norsatix.android.R;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.service.AudioService;
import com.norsatix.android.view.AudioPlayerView;
import com.norsatix.android.view.ObservableWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity is its own PurchasesUpdatedListener: onCreate passes `this` to initialize, so every
 * billing flow launched here reports back to onPurchasesUpdated. PurchaseLessonDialog.Callback
 * supplies the three purchase buttons, and UpdateUICallback reports finished downloads.
 */
public class LessonActivity extends BaseActivity implements AudioDownloadManager.UpdateUICallback, PurchaseLessonDialog.Callback,
    PurchasesUpdatedListener {

    private static final String TAG = "LessonActivity";

    /**
     * Extras key under which createIntent stores the serialized Lesson and onCreate reads it back.
     */
    private static final String LESSON_ARG = "lessonArg";

    private static final int REQUEST_CODE_PURCHASE = 7778;

    /**
     * Pixel height of the title area, recorded once before the first draw; injectStyleSheet turns
     * it into the body's CSS margin-top so text starts below the overlaid header. It stays 0 until
     * the pre-draw listener runs.
     */
    private int mTopContainerHeight;

    private int mAudioPlayerHeight;

    private ObservableWebView mWebView;

    private TextView mTitle, mElapsed;

    private LinearLayout mTopContainer;

    /**
     * Main-looper handler; it runs the delayed auto-close and carries MediaObserver's updates from
     * its worker thread onto the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private AccelerateDecelerateInterpolator mAccellDeccel;

    private AudioPlayerView mAudioPlayer;

    private ObjectAnimator mOpenAudioPlayerAnimation;
    private ObjectAnimator mCloseAudioPlayerAnimation;

    /**
     * The latest polling runnable; null until the service first connects and replaced on each
     * startMediaObserver call.
     */
    private MediaObserver observer = null;

    private Lesson mLesson;

    private Intent mAudioServiceIntent;

    private AudioService mAudioService;

    /**
     * True from onServiceConnected until onServiceDisconnected; the poller needs it and a non-null
     * mAudioService before touching the service.
     */
    private boolean mAudioServiceBound = false;

    /**
     * Whether the WebView currently shows premium content. The click listener flips it only after
     * onTranscriptButtonClicked has read it, so that method sees the state before the click.
     */
    private boolean mShowingTranscript = false;

    /**
     * Open/closed state of the audio player, flipped by togglePlayerOpenOrClosed and cleared when
     * the auto-close fires.
     */
    private boolean mAudioPlayerIsShowing = false;

    private Button mToggleTranscriptButton;

    /**
     * Set only for lessons with media; makes togglePlay launch VideoPlayerActivity instead of the
     * audio service.
     */
    private boolean mIsVideo = false;

    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Null until onCreateOptionsMenu runs.
     */
    private Menu mMenu;

    private Toolbar mToolbar;

    /**
     * The first play request from the toolbar or the elapsed label also opens the player and
     * schedules a 5 s auto-close; later requests skip that setup.
     */
    private boolean mHasForcePlayedAudio = false;

    /**
     * Created lazily in initialize, which onCreate calls only for lessons with a price above 0, so
     * it stays null for free lessons.
     */
    protected BillingClient billingClient;

    private ViewTreeObserver.OnPreDrawListener mAudioPlayerOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            // Removing itself makes this run once. Returning false cancels only this frame's draw,
            // and the next frame draws without the listener.
            mAudioPlayer.getViewTreeObserver().removeOnPreDrawListener(this);
            mAudioPlayerHeight = mAudioPlayer.getHeight();

            // The animations need the measured height, which is still 0 during onCreate. For
            // example, a 120 px player with top 0 opens by animating translationY from -120 to 0.
            setupAudioPlayerAnimations(mAudioPlayer.getHeight());

            return false;
        }
    };

    private ViewTreeObserver.OnPreDrawListener mTopContainerOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            // Same one-shot pattern as the player listener; the height is read later by
            // injectStyleSheet once a page finishes loading.
            mTopContainer.getViewTreeObserver().removeOnPreDrawListener(this);
            mTopContainerHeight = mTopContainer.getHeight();

            return false;
        }
    };

    private View.OnClickListener mOnToggleTranscriptClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Free lessons toggle directly. Logged-out users who have not bought the lesson get
            // the purchase dialog instead, and logged-in users toggle regardless of purchase.
            if (mLesson.getPrice() == 0) {
                onTranscriptButtonClicked();
            } else if (!getPrefs().isLoggedIn()) {
                if (!mLesson.isPurchased()) {
                    String sku = mLesson.getName();

                    PurchaseLessonDialog.show(getSupportFragmentManager());
                } else {
                    onTranscriptButtonClicked();
                }
            } else {
                onTranscriptButtonClicked();
            }
            mShowingTranscript = !mShowingTranscript;
        }
    };

    /**
     * Decides from the state before the flip: if the summary is showing, it loads premium content
     * and relabels the button to offer the summary; otherwise it loads the summary again.
     */
    private void onTranscriptButtonClicked() {
        if (!mShowingTranscript) {
            mToggleTranscriptButton.setText(getString(R.string.show_summary));
            // Each load replaces the document, so onPageFinished injects the stylesheet again and
            // the font and margin settings stay in effect.
            mWebView.loadDataWithBaseURL("", mLesson.getPremium_content(), "text/html", "UTF-8",
                "");
        } else {
            mToggleTranscriptButton.setText(getString(R.string.show_transcript));
            mWebView.loadDataWithBaseURL("", mLesson.getContent(), "text/html", "UTF-8", "");
        }
    }

    /**
     * togglePlayerOpenOrClosed removes the transcript button's listener, and it is restored only
     * when the 400 ms slide ends, so transcript clicks are ignored while the player moves.
     */
    private final Animator.AnimatorListener mAfterOpenAudioPlayer = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animator) {
            mToggleTranscriptButton.setOnClickListener(mOnToggleTranscriptClicked);
        }
    };

    private final Animator.AnimatorListener mAfterCloseAudioPlayer = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animator) {
            // Hidden once it has slid out of view, so the off-screen player is not drawn and takes
            // no touches.
            mAudioPlayer.setVisibility(View.INVISIBLE);
            mToggleTranscriptButton.setOnClickListener(mOnToggleTranscriptClicked);
        }
    };

    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mAudioServiceBound = true;

            // The binder is the service's own local binder class, so the running AudioService
            // instance can be called directly.
            AudioService.AudioServiceBinder binder = (AudioService.AudioServiceBinder) iBinder;
            mAudioService = binder.getService();

            // The service gets the lesson as soon as it connects, and polling starts so the
            // elapsed label follows playback.
            mAudioService.setLessonUrl(mLesson);
            startMediaObserver();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mAudioServiceBound = false;
        }
    };

    private AudioPlayerView.Callback mCallback = new AudioPlayerView.Callback() {

        @Override
        public void onDownloadClicked(Lesson lesson) {
            if (isNetworkAvailable(LessonActivity.this)) {
                downloadAudio(lesson);
            } else {
                showSnackbar(mCoordinatorLayout,
                    getString(R.string.please_connect_to_the_internet));
            }
        }

        @Override
        public boolean onFavoriteClicked() {
            return getDBHelper().toggleFavorite(mLesson);
        }

        @Override
        public void onSeekToPosition(int msec) {
            // Video lessons play in a separate activity, so seeking and skipping here only route
            // to togglePlay, which opens that player.
            if (mLesson.isVideo()) {
                togglePlay();
            } else {
                mAudioService.seek(msec);
            }
        }

        @Override
        public void onSkipBackwardsClicked(int secondsToSkipBack) {
            if (mLesson.isVideo()) {
                togglePlay();
            } else {
                // Seconds become milliseconds, e.g. at 65,000 ms a 15 s skip back seeks to 50,000;
                // no clamping is done here.
                mAudioService.seek(mAudioService.getCurrentPositionInMillis() - (secondsToSkipBack * 1000));
            }
        }

        @Override
        public void onSkipForwardClicked(int secondsToSkipForward) {
            if (mLesson.isVideo()) {
                togglePlay();
            } else {
                mAudioService.seek(mAudioService.getCurrentPositionInMillis() + (secondsToSkipForward * 1000));
            }
        }

        @Override
        public void onTogglePlayClicked() {
            togglePlay();
        }
    };

    private void injectStyleSheet(String currentFont) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Parsed before the try block, so a non-numeric preference value throws from here rather
        // than being caught below.
        final int fontSize = Integer.parseInt(getPrefs().getPrefFontSize());
        // Converts physical pixels to CSS pixels, e.g. a 168 px container at density 2.0 gives
        // margin-top:84px.
        final int topPadding = (int) (mTopContainerHeight / metrics.density);

        String padding = topPadding + "";

        // Inject the font-family style and other styles.
        try {
            String fontFamilyTemplate = "" +
                "@font-face {font-family: %1$s; " +
                "src: url(\"file:///android_asset/%2$s\")}" +
                "body{font-family:%1$s;font-size:%3$s; margin-top:%4$s}"
                ;
            String fontFamilyStyle = String.format(fontFamilyTemplate, currentFont, currentFont + ".ttf", fontSize + "px", padding + "px");

            String encodedStyle = Base64.encodeToString(fontFamilyStyle.getBytes(), Base64.NO_WRAP);
            mWebView.loadUrl("javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                "style.innerHTML = window.atob('" + encodedStyle + "');" +
                "parent.appendChild(style)" +
                "})()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Intent createIntent(Context context, Lesson lesson) {

        // A null lesson still yields an extras bundle, just without the lesson key, so onCreate
        // sees non-null extras but leaves mLesson null.
        Intent intent = new Intent(context, LessonActivity.class);

        Bundle b = new Bundle();
        if (lesson != null) {
            b.putSerializable(LESSON_ARG, lesson);
        }
        intent.putExtras(b);

        return intent;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lesson is read before super.onCreate and before any view setup, because everything
        // below depends on it.
        if (getIntent() != null) {
            if (getIntent().getExtras().getSerializable(LESSON_ARG) != null) {
                mLesson = (Lesson) getIntent().getExtras().getSerializable(LESSON_ARG);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mCoordinatorLayout = findViewById(R.id.coordinator);

        mToolbar = findViewById(R.id.toolbar);
        mElapsed = findViewById(R.id.elapsed);
        // The elapsed label shows only for lessons with media and doubles as a play/open button.
        if (mLesson != null && !TextUtils.isEmpty(mLesson.getMedia())) {
            mElapsed.setVisibility(View.VISIBLE);
            mElapsed.setOnClickListener(mOnElapsedClickListener);
            mElapsed.setText("00:00");
        }

        // Starting and then binding keeps the service alive independently of the binding. The
        // connection arrives asynchronously, so mAudioService is null until onServiceConnected.
        bindAudioService();
        getDownloadManager().registerUpdateCallback(this);

        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        mAudioPlayer = findViewById(R.id.audio_player);
        mAudioPlayer.setCallback(mCallback);
        if (mLesson != null) {
            mAudioPlayer.setLesson(mLesson);
        }

        // Add OnPreDrawListener (this will get the height of the audio player)
        mAudioPlayer.getViewTreeObserver()
            .addOnPreDrawListener(mAudioPlayerOnPreDrawListener);

        // Get the top container
        mTopContainer = findViewById(R.id.top_container);
        mTopContainer.getViewTreeObserver()
            .addOnPreDrawListener(mTopContainerOnPreDrawListener);

        mTitle = findViewById(R.id.title);
        mToggleTranscriptButton = findViewById(R.id.toggle_transcript);

        // From here on mLesson is dereferenced without a null check, so the activity must be
        // started with a lesson.
        mTitle.setText(mLesson.getTitle());

        // No media hides the button completely. Video keeps its space but makes it invisible and
        // unclickable. Audio wires the transcript toggle and sets its label.
        if (TextUtils.isEmpty(mLesson.getMedia())) {
            mToggleTranscriptButton.setVisibility(View.GONE);
        } else {
            mIsVideo = mLesson.isVideo();
            if (mIsVideo) {
                mToggleTranscriptButton.setVisibility(View.INVISIBLE);
                mToggleTranscriptButton.setOnClickListener(null);
            } else {
                mToggleTranscriptButton.setOnClickListener(mOnToggleTranscriptClicked);
                setToggleTranscriptButtonText();
            }
        }

        mWebView = findViewById(R.id.webview);

        // JavaScript must be on for the javascript: URL in injectStyleSheet to run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Kept hidden until the first onPageFinished has injected styles, so unstyled text never
        // flashes.
        mWebView.setVisibility(View.INVISIBLE);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(
                WebView view,
                String url,
                Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                injectStyleSheet(getPrefs().getPrefFontFamily());
                view.setVisibility(View.VISIBLE);
            }
        });

        mWebView.loadDataWithBaseURL("", mLesson.getContent(), "text/html", "UTF-8", "");

        // When the article is scrolled up, hide the user info and title
        mWebView.setCallback(new ObservableWebView.Callback() {

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Moves the header up by exactly the scroll offset, e.g. scrolling 50 px
                // translates it to -50, so it scrolls away with the content whose top margin
                // reserved its space.
                mTopContainer.setTranslationY(-t);
            }
        });

        // Disable long clicks
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //returning true makes it unlongClickable;
                return true;
            }
        });
        mWebView.setLongClickable(false);

        // An active subscription unlocks a priced lesson right away. The billing connection still
        // starts for every priced lesson so purchase history can unlock it too.
        if (mLesson.getPrice() > 0) {
            if (BEPApp.getAPP().getContentManager().isValidSubscription()) {
                mLesson.setPurchased(true);
                setToggleTranscriptButtonText();
            }

            initialize(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lesson_menu, menu);

        mMenu = menu;

        // Play and download items appear only for lessons with media; the download icon turns
        // filled once the file exists locally.
        if (!TextUtils.isEmpty(mLesson.getMedia())) {
            mMenu.findItem(R.id.toggle_play)
                .setVisible(true);

            mMenu.findItem(R.id.download)
                .setVisible(true);

            if (getDownloadManager().lessonDownloaded(mLesson)) {
                mMenu.findItem(R.id.download)
                    .setIcon(R.drawable.ic_download_filled_white);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops download callbacks from reaching a destroyed activity. Stopping the
        // service after unbinding ends playback together with this screen.
        getDownloadManager().unregisterUpdateCallback(this);
        unbindService(mAudioServiceConnection);
        stopService(mAudioServiceIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.toggle_play) {
            // The first press opens the player and schedules the 5 s auto-close; every press then
            // toggles playback.
            if (!mHasForcePlayedAudio) {
                mHandler.postDelayed(mAutoCloseDelay, 5000);

                togglePlayerOpenOrClosed();

                mHasForcePlayedAudio = true;
            }
            togglePlay();
            return true;
        } else if (id == R.id.download) {
            if (isNetworkAvailable(this)) {
                downloadAudio(mLesson);
            } else {
                showSnackbar(mCoordinatorLayout,
                    getString(R.string.please_connect_to_the_internet));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The poller and the pending auto-close are tied to visibility; onResume restarts polling
        // only if the service is still playing.
        stopMediaObserver();

        mHandler.removeCallbacks(mAutoCloseDelay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAudioServiceBound && mAudioService != null && mAudioService.isPlaying()) {
            startMediaObserver();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private View.OnClickListener mOnElapsedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // On the first tap playback starts and auto-close is scheduled; every tap then opens
            // or closes the player.
            if (!mHasForcePlayedAudio) {
                togglePlay();

                mHandler.postDelayed(mAutoCloseDelay, 5000);

                mHasForcePlayedAudio = true;
            }
            togglePlayerOpenOrClosed();
        }
    };

    private Runnable mAutoCloseDelay = new Runnable() {

        @Override
        public void run() {
            // Closes only if the user has not clicked inside the player since it opened, so an
            // active user keeps it open.
            if (!mAudioPlayer.mPlayerHasHadClick) {
                closeAudioPlayer();
                mAudioPlayerIsShowing = false;
            }
        }
    };

    private void bindAudioService() {
        // The null-intent guard makes repeated calls start and bind the service only once.
        if (mAudioServiceIntent == null) {
            mAudioServiceIntent = new Intent(this, AudioService.class);

            startService(mAudioServiceIntent);
            bindService(mAudioServiceIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void closeAudioPlayer() {
        mCloseAudioPlayerAnimation.start();
    }

    private void downloadAudio(Lesson lesson) {
        AudioDownloadManager.Status downloadStatus = BEPApp.getAPP().getAudioDownloadManager()
            .downloadFile(this, lesson);

        // Only the two listed statuses give feedback here; any other status shows nothing.
        switch (downloadStatus) {
            case DOWNLOADED:
                showSnackbar(mCoordinatorLayout, "Lesson audio already downloaded");
                break;
            case IN_PROGRESS:
                showSnackbar(mCoordinatorLayout, "Download in progress");
                break;
        }
    }

    private String getVideoPath() {
        // Prefers the local copy (save directory plus lesson filename) when it is downloaded,
        // otherwise the lesson's remote media address.
        if (getDownloadManager().lessonDownloaded(mLesson)) {
            return BEPApp.getAPP().getAudioDownloadManager().getSaveDirectory() + File.separator +
                mLesson.getFilename();
        }

        return mLesson.getMedia();
    }

    private void openAudioPlayer() {
        mAudioPlayer.setVisibility(View.VISIBLE);
        mOpenAudioPlayerAnimation.start();
    }

    /**
     * Both animations slide the player along translationY between its top and one height above it,
     * e.g. top 0 and height 120 give -120 to 0 for open and 0 to -120 for close, each over 400 ms.
     * Only the open animation has the accelerate-decelerate interpolator.
     */
    private void setupAudioPlayerAnimations(int height) {
        mAccellDeccel = new AccelerateDecelerateInterpolator();
        mOpenAudioPlayerAnimation = ObjectAnimator.ofFloat(mAudioPlayer, View.TRANSLATION_Y,
            mAudioPlayer.getTop() - height, mAudioPlayer.getTop());
        mOpenAudioPlayerAnimation.setInterpolator(mAccellDeccel);
        mOpenAudioPlayerAnimation.setDuration(400);

        // After open audio player, call when animation is finished.
        mOpenAudioPlayerAnimation.addListener(mAfterOpenAudioPlayer);

        // Setup close animation
        mCloseAudioPlayerAnimation = ObjectAnimator.ofFloat(mAudioPlayer, View.TRANSLATION_Y,
            mAudioPlayer.getTop(), mAudioPlayer.getTop() - height);
        mCloseAudioPlayerAnimation.setDuration(400);

        // After close audio player, call when animation is finished.
        mCloseAudioPlayerAnimation.addListener(mAfterCloseAudioPlayer);
    }

    private void startMediaObserver() {
        // Polling runs on a plain thread because the loop sleeps; it never touches views itself.
        observer = new MediaObserver();
        new Thread(observer).start();
    }

    private void stopMediaObserver() {
        if (observer != null) {
            mHandler.removeCallbacks(observer);
            // Setting the flag ends the loop after its current sleep, so at most one more update
            // is posted.
            observer.stop();
        }
    }

    private void togglePlay() {
        // Offline playback is allowed only when this lesson's file is already downloaded.
        if (!isNetworkAvailable(this) && !getDownloadManager().lessonDownloaded(mLesson)) {
            showSnackbar(mCoordinatorLayout, getString(R.string.please_connect_to_the_internet));

            return;
        }

        if (mIsVideo) {
            startActivity(VideoPlayerActivity.createIntent(this, mLesson));
        } else {
            // State is read before play() is called, so the UI shows what follows the toggle: if
            // nothing was playing, isAboutToPlay is true and the pause icon appears.
            boolean isAboutToPlay = !mAudioService.isPlaying();

            mAudioPlayer.togglePlayButton(!isAboutToPlay);
            mMenu.findItem(R.id.toggle_play)
                .setIcon(
                    !isAboutToPlay ? R.drawable.ic_play_white : R.drawable.ic_pause_white);
            mAudioService.play();
        }
    }

    private void togglePlayerOpenOrClosed() {
        // The transcript button is disabled until the animation's end listener reattaches it.
        mToggleTranscriptButton.setOnClickListener(null);

        if (!mAudioPlayerIsShowing) {
            // Open
            mCloseAudioPlayerAnimation.cancel();
            openAudioPlayer();
        } else {
            // Close
            // Remove the delay handler
            mHandler.removeCallbacks(mAutoCloseDelay);
            mOpenAudioPlayerAnimation.cancel();
            closeAudioPlayer();
        }

        mAudioPlayerIsShowing = !mAudioPlayerIsShowing;
    }

    /**
     * A worker loop that posts a refresh of the player and the elapsed label to the main thread
     * about five times a second. All service and view calls happen inside the posted runnable, on
     * the UI thread.
     */
    private class MediaObserver implements Runnable {

        /**
         * Atomic so a stop() from the main thread is seen by the worker thread's loop check.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The service may disconnect or pause between posts, so each refresh
                        // checks again and skips itself when audio is not playing.
                        if (mAudioPlayer != null && mAudioService != null && mAudioServiceBound &&
                            mAudioService.isPlaying()) {

                            mAudioPlayer.updateViews(
                                mAudioService.getCurrentPositionInSeconds(),
                                mAudioService.getElapsedFormatted(),
                                mAudioService.getRemainingFormatted());

                            mElapsed.setText(mAudioService.getElapsedFormatted());
                        }
                    }
                });

                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    // An interrupt only cuts the sleep short; the loop keeps running until the
                    // flag is set.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAudioDownloadComplete() {
        // Download callbacks may concern other lessons, so the icons change only when this
        // lesson's file now exists.
        if (mMenu != null && getDownloadManager().lessonDownloaded(mLesson)) {
            mMenu.findItem(R.id.download)
                .setIcon(R.drawable.ic_download_filled_white);

            if (mAudioPlayer != null) {
                mAudioPlayer.setDownloadIcon(true);
            }
        }
    }

    private void setToggleTranscriptButtonText() {
        // "Purchase this lesson" appears only for a priced lesson with no valid subscription, a
        // logged-out user and no purchase; every other case shows the summary/transcript label for
        // the current state.
        if (mLesson.getPrice() == 0) {
            mToggleTranscriptButton.setText(mShowingTranscript ? "Show Summary" : "Show Transcript");
        } else {
            if (getContentManager().isValidSubscription()) {
                mToggleTranscriptButton.setText(
                    mShowingTranscript ? "Show Summary" : "Show Transcript");
            } else {
                if (!getPrefs().isLoggedIn()) {
                    if (!mLesson.isPurchased()) {
                        mToggleTranscriptButton.setText("Purchase this lesson");
                    } else {
                        mToggleTranscriptButton.setText(
                            mShowingTranscript ? "Show Summary" : "Show Transcript");
                    }
                } else {
                    mToggleTranscriptButton.setText(
                        mShowingTranscript ? "Show Summary" : "Show Transcript");
                }
            }
        }
    }

    @Override
    public void onPurchaseMonthlySubscriptionClicked() {
        try {
            // Subscriptions use fixed product ids, while a single lesson is bought under its
            // lesson name; any exception is logged and the purchase does not start.
            initiatePurchaseFlow("subscription_monthly", BillingClient.SkuType.SUBS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchaseYearlySubscriptionClicked() {
        try {
            initiatePurchaseFlow("subscription_yearly", BillingClient.SkuType.SUBS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchaseLessonClicked() {
        try {
            initiatePurchaseFlow(mLesson.getName(), BillingClient.SkuType.INAPP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void onBillingInitialized() {
        // Purchase history for both subscriptions and one-time products may unlock the lesson
        // through handlePurchases. The two owned-purchase queries further down feed
        // acknowledgment. All four run asynchronously and can finish in any order.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
            new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                        handlePurchases(purchasesList);
                    }
                }
            });

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
            new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                        handlePurchases(purchasesList);
                    }
                }
            });

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                handlePurchasesAcknowledgments(list);
            }
        });
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                handlePurchasesAcknowledgments(list);
            }
        });

    }

    private void handlePurchases(List<PurchaseHistoryRecord> purchasesList) {
        // Free lessons need no unlock, so history is ignored for them.
        if (mLesson.getPrice() == 0) {
            return;
        }

        for (PurchaseHistoryRecord purchase : purchasesList) {
            if (purchase.getSkus() != null) {
                // Every product id is recorded with the content manager. The lesson is unlocked
                // when an id matches its name ignoring case, or is either subscription, e.g. a
                // past "subscription_yearly" record unlocks any priced lesson.
                for (String sku : purchase.getSkus()) {
                    getContentManager().loadPurchasedSkusFromGoogle(sku);
                    if (sku.equalsIgnoreCase(mLesson.getName())) {
                        mLesson.setPurchased(true);
                        setToggleTranscriptButtonText();
                    }
                    if (sku.equalsIgnoreCase("subscription_yearly")) {
                        mLesson.setPurchased(true);
                        setToggleTranscriptButtonText();
                    }
                    if (sku.equalsIgnoreCase("subscription_monthly")) {
                        mLesson.setPurchased(true);
                        setToggleTranscriptButtonText();
                    }
                }
            }
        }
    }

    private void handlePurchasesAcknowledgments(List<Purchase> purchasesList) {
        Purchase purchase;
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
        AcknowledgePurchaseParams acknowledgePurchaseParams;
        // Only completed, unacknowledged purchases are acknowledged; pending ones are skipped
        // until they complete, and an empty list does nothing.
        if (!purchasesList.isEmpty()) {
            for (int i = 0; i < purchasesList.size(); i++) {
                purchase = purchasesList.get(i);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchaseResponseListener =
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        // The acknowledgment result is read but not acted on.
                                        int responseCode = billingResult.getResponseCode();
                                    }
                                };

                        acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                    }
                }
            }
        }
    }

    private void initiatePurchaseFlow(final String skuId, final String billingType) {
        // Signed-out users get a login prompt and no billing request is made.
        if (!AppUtils.isSignedIn(this)) {
            AppUtils.getLoggedInAlertDialogue(this).show();

        } else {
            List<String> skuList = new ArrayList<>();
            skuList.add(skuId);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(billingType);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // The flow launches with the first product details returned for the
                            // single requested id; a null or empty list means nothing happens. The
                            // outcome arrives later in onPurchasesUpdated.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                Log.d(TAG, "BillingSetup Successfully Done.");
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                int responseCode = billingClient.launchBillingFlow(LessonActivity.this, flowParams).getResponseCode();
                            }
                        }
                    });
        }
    }

    public void initialize(PurchasesUpdatedListener purchasesUpdatedListener) {
        // The client is built once, with pending purchases enabled. Later calls skip the
        // connection and rerun the purchase queries on the existing client.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Purchase queries run only after a successful setup; a disconnect is just
                    // logged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "BillingSetup Successfully Done.");
                        onBillingInitialized();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "BillingServiceDisconnected");
                }
            });
        } else {
            onBillingInitialized();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        // Reacts only to an OK result that holds at least one completed purchase; pending or empty
        // results change nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
            && hasCompletedPurchase(purchases)) {
            // Work is posted to the main looper because it touches the WebView and the button.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mLesson.getPrice() > 0) {
                    // Only priced lessons are recorded as purchased in the local database.
                    getDBHelper().setLessonPurchased(mLesson.getName());
                }
                mLesson.setPurchased(true);
                mShowingTranscript = true;
                mToggleTranscriptButton.setText(getString(R.string.show_summary));
                // This overwrites the label set just above using the same state: with
                // mShowingTranscript true and the lesson purchased, every branch yields "Show
                // Summary".
                setToggleTranscriptButtonText();
                mWebView.loadDataWithBaseURL("", mLesson.getPremium_content(), "text/html", "UTF-8",
                        "");
                // New purchases are acknowledged right away through the same routine used at
                // startup.
                handlePurchasesAcknowledgments(purchases);
            });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "onPurchasesUpdated() response: User cancelled" + billingResult.getResponseCode());
        }
    }

    /**
     * A null list or one with only pending purchases counts as not completed.
     */
    private boolean hasCompletedPurchase(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

}
