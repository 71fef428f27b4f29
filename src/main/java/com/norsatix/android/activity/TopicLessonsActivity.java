/*
 * Shows the lessons of one Topic passed in the launching intent, hosting a LessonsListScreen in
 * the container and titling the toolbar with the topic's tag. Row, download and favorite actions
 * from the list come back through mClickCallback, which opens LessonActivity, asks the app's
 * AudioDownloadManager for the file, or toggles the favorite through the database helper. While
 * resumed, the activity registers with the content manager so that newly loaded lessons refresh
 * the list. The registration is removed in onPause, so only a resumed activity reacts to content
 * updates.
 */
package com.norsatix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.interfaces.LessonClickCallback;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.manager.ContentManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topic;
import com.norsatix.android.model.Topics;
import com.norsatix.android.screen.LessonsListScreen;

public class TopicLessonsActivity extends BaseActivity {

    private static final String TAG = "TopicLessonsActivity";

    private static final String ARG_TOPIC = "argTopic";

    private Topic mTopic;

    public Topic getTopic() {
        return mTopic;
    }

    private Toolbar mToolbar;

    private TextView mToolbarTitle;

    private FrameLayout mContainer;

    private CoordinatorLayout mCoordinatorLayout;

    private LessonsListScreen mLessonsListScreen;

    /**
     * Active only between onResume and onPause: lesson loads reload the list, topic loads are
     * ignored, and errors show a snackbar.
     */
    private ContentManager.Callback mContentManagerCallback = new ContentManager.Callback() {
        @Override
        public void onLessonsLoaded(Lessons lessons, boolean showMessage) {
            // showMessage only decides whether the user sees a confirmation; the list is reloaded
            // either way.
            if(showMessage) {
                showSnackbar(mCoordinatorLayout, "Lessons are updated successfully");
            }
            // update view with new data
            mLessonsListScreen.loadLessons();
        }

        @Override
        public void onTopicsLoaded(Topics topics) {
            // do nothing
        }

        @Override
        public void onError(String exception) {
            showSnackbar(mCoordinatorLayout, "An error occurred updating content");
        }
    };

    private LessonClickCallback mClickCallback = new LessonClickCallback() {

        @Override
        public void onRowClicked(Lesson lesson) {
            startActivity(LessonActivity.createIntent(TopicLessonsActivity.this, lesson));
        }

        @Override
        public AudioDownloadManager.Status onDownloadClicked(Lesson lesson) {
            // The status is returned to the list screen so it can reflect the download state; only
            // DOWNLOADED gets a message here, and every other status passes through without one.
            AudioDownloadManager.Status status = BEPApp.getAPP().getAudioDownloadManager().downloadFile(TopicLessonsActivity.this, lesson);
            switch (status) {
                case DOWNLOADED:
                    showSnackbar(mCoordinatorLayout, "Lesson audio already downloaded");
                    break;
            }
            return status;
        }

        @Override
        public boolean onFavoriteClicked(Lesson lesson) {
            // The helper's boolean result is handed back to the list screen unchanged.
            return getDBHelper().toggleFavorite(lesson);
        }
    };

    /**
     * The topic travels as a Serializable extra under ARG_TOPIC, the same key onCreate reads back,
     * so callers should build the intent here.
     */
    public static Intent createIntent(Context context, Topic topic) {
        Intent intent = new Intent(context, TopicLessonsActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(ARG_TOPIC, topic);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    void onBillingInitialized() {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_lessons);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mCoordinatorLayout = findViewById(R.id.coordinator);

        Intent intent = getIntent();
        // Launching without the extra gives a null topic, which then yields an empty title and is
        // passed on to the list screen as null.
        Topic topic = (Topic) intent.getSerializableExtra(ARG_TOPIC);
        mTopic = topic;

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);

        // A null topic and a null tag both give an empty title rather than keeping the layout's
        // default text.
        if(topic != null) {
            if(topic.getTag() != null) {
                mToolbarTitle.setText(topic.getTag());
            } else {
                mToolbarTitle.setText("");
            }
        } else {
            mToolbarTitle.setText("");
        }

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the separate toolbar_title view shows the topic
            // tag.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mContainer = findViewById(R.id.container);
        mLessonsListScreen = new LessonsListScreen(this);
        mLessonsListScreen.setClickCallback(mClickCallback);
        mLessonsListScreen.setTopic(topic);
        mContainer.addView(mLessonsListScreen);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                // The search item opens the list screen's search bar; any other item goes to the
                // superclass.
                mLessonsListScreen.showSearchBar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // The right-slide animations play on the way back, mirroring the left-slide ones set in
        // onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the callback does not touch views while the
        // activity is paused.
        getContentManager().unregisterCallback(mContentManagerCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getContentManager().registerCallback(mContentManagerCallback);
    }
}
