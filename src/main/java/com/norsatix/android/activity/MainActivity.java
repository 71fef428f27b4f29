/*
 * Hosts the app's main list screens in one container and lets a navigation drawer pick between
 * them. Each screen view is built the first time it is needed and cached in mScreens, so switching
 * back reuses it. All list screens share mClickCallback, which opens a lesson, starts a media
 * download or toggles a favourite. The drawer list is rebuilt whenever topics arrive from
 * ContentManager or the login label changes, and a clicked position is mapped back to a screen, a
 * topic or a settings screen by its place in that list. The sort action shows only while the
 * favorites screen is in the container.
 */
package com.norsatix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norsatix.android.AppUtils;
import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.RateAppDialog;
import com.norsatix.android.interfaces.LessonClickCallback;
import com.norsatix.android.interfaces.MenuPresenter;
import com.norsatix.android.interfaces.NavDrawerCallback;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.manager.ContentManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topic;
import com.norsatix.android.model.Topics;
import com.norsatix.android.screen.BEPMemberLoginScreen;
import com.norsatix.android.screen.DownloadsListScreen;
import com.norsatix.android.screen.FavoritesListScreen;
import com.norsatix.android.screen.LessonsListScreen;
import com.norsatix.android.screen.PurchasedListScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher. A navigation drawer switches the container between the lessons, favorites,
 * downloads, purchased and login screens, and opens the topics, settings and info screens.
 */
public class MainActivity extends BaseActivity implements NavDrawerCallback, MenuPresenter,
        RateAppDialog.Callback {

    // Screen indexes; they are also the positions of their drawer entries.
    private static final int SCREEN_LESSONS = 0;
    private static final int SCREEN_FAVORITES = 1;
    private static final int SCREEN_DOWNLOADS = 2;
    private static final int SCREEN_PURCHASED = 3;
    private static final int SCREEN_LOGIN = 4;
    /**
     * Also the number of fixed drawer entries that come before the topics.
     */
    private static final int SCREEN_COUNT = 5;

    private CoordinatorLayout mCoordinatorLayout;
    private DrawerLayout mDrawerLayout;
    private FrameLayout mContainer;
    private ArrayAdapter<String> mDrawerAdapter;

    /** Created on first use, indexed by the SCREEN_ constants. */
    private final View[] mScreens = new View[SCREEN_COUNT];

    /**
     * Replaced whenever topics load; its order fixes which drawer position opens which topic.
     */
    private List<Topic> mTopics = new ArrayList<>();
    /**
     * The username once logged in, otherwise "Login"; it is the text of the SCREEN_LOGIN drawer
     * entry.
     */
    private String mLoginLabel;

    private LessonClickCallback mClickCallback = new LessonClickCallback() {

        @Override
        public void onRowClicked(Lesson lesson) {
            // A row click opens the lesson in its own activity rather than as a screen in the
            // container.
            startActivity(LessonActivity.createIntent(MainActivity.this, lesson));
        }

        @Override
        public AudioDownloadManager.Status onDownloadClicked(Lesson lesson) {
            AudioDownloadManager.Status status = BEPApp.getAPP().getAudioDownloadManager()
                    .downloadFile(MainActivity.this, lesson);
            // Only the already-downloaded case gets a message; the status is returned so the row
            // can show it.
            if (status == AudioDownloadManager.Status.DOWNLOADED) {
                showSnackbar(mCoordinatorLayout, "Lesson audio already downloaded");
            }
            return status;
        }

        @Override
        public boolean onFavoriteClicked(Lesson lesson) {
            // Writes the toggle straight to the database and returns the new favourite state.
            return getDBHelper().toggleFavorite(lesson);
        }
    };

    private ContentManager.Callback mContentManagerCallback = new ContentManager.Callback() {

        @Override
        public void onLessonsLoaded(Lessons lessons, boolean showMessage) {
            // the lessons screen reloads itself
        }

        @Override
        public void onTopicsLoaded(Topics topics) {
            // Rebuilding the drawer shifts the settings entries down by the number of topics.
            mTopics = topics.getTopics();
            updateDrawerEntries();
        }

        @Override
        public void onError(String error) {
            // The error text itself is not shown to the user.
            showSnackbar(mCoordinatorLayout, "An error occurred updating content");
        }
    };

    @Override
    void onBillingInitialized() {
        // no billing here
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mCoordinatorLayout = findViewById(R.id.coordinator);
        mContainer = findViewById(R.id.container);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Ties the toolbar's navigation icon to the drawer; syncState sets the icon to match
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mLoginLabel = getPrefs().isLoggedIn() ? getPrefs().getPrefUsername() : "Login";
        mDrawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(mDrawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerEntryClicked(position);
            }
        });
        // Fills the five screen entries and the settings before any topics have loaded.
        updateDrawerEntries();

        // The lessons screen is the first view the container shows.
        showScreen(getScreen(SCREEN_LESSONS));

        // Starts a remote refresh; its results reach mContentManagerCallback only once onResume
        // has registered it.
        getContentManager().getLessonsFromRemoteWithoutProgressDialog();

        // Skipped when the activity is recreated, for example after rotation, so the rate prompt
        // appears once per fresh launch until the user picks No thanks.
        if (savedInstanceState == null && !getPrefs().getAskNeverAgain()) {
            RateAppDialog.show(getSupportFragmentManager());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause.
        getContentManager().registerCallback(mContentManagerCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentManager().unregisterCallback(mContentManagerCallback);
    }

    /**
     * Order: the five screens, one entry per topic, then the settings and info screens.
     */
    private void updateDrawerEntries() {
        // The order here must match onDrawerEntryClicked: screens at the SCREEN_ indexes, then
        // topics, then the settings in the order of its intent array.
        mDrawerAdapter.clear();
        mDrawerAdapter.add("Lessons");
        mDrawerAdapter.add("Favorites");
        mDrawerAdapter.add("Downloads");
        mDrawerAdapter.add("Purchased");
        mDrawerAdapter.add(mLoginLabel);
        for (Topic topic : mTopics) {
            mDrawerAdapter.add(topic.getTag());
        }
        mDrawerAdapter.add("Font family");
        mDrawerAdapter.add("Font size");
        mDrawerAdapter.add("Favorites position");
        mDrawerAdapter.add("About us");
        mDrawerAdapter.add("Contact us");
    }

    private void onDrawerEntryClicked(int position) {
        // Example: with three topics, positions 0-4 are screens and 5-7 are topics (position 6
        // opens topic 1). firstSetting is 8, so position 10 opens settings[2], the favourites
        // position screen.
        int firstSetting = SCREEN_COUNT + mTopics.size();

        if (position < SCREEN_COUNT) {
            showScreen(getScreen(position));
        } else if (position < firstSetting) {
            startActivity(TopicLessonsActivity.createIntent(this, mTopics.get(position - SCREEN_COUNT)));
        } else {
            Intent[] settings = new Intent[] {
                    FontFamilyActivity.getIntent(this),
                    FontSizeActivity.getIntent(this),
                    FavoritesPositionActivity.getIntent(this),
                    AboutUsActivity.getIntent(this),
                    ContactUsActivity.getIntent(this)
            };
            startActivity(settings[position - firstSetting]);
        }

        // The drawer closes whichever kind of entry was picked.
        mDrawerLayout.closeDrawers();
    }

    private View getScreen(int index) {
        // Built lazily and kept for the activity's lifetime, so leaving a screen and coming back
        // reuses the same view.
        if (mScreens[index] == null) {
            switch (index) {
                case SCREEN_LESSONS:
                    LessonsListScreen lessons = new LessonsListScreen(this);
                    lessons.setClickCallback(mClickCallback);
                    mScreens[index] = lessons;
                    break;
                case SCREEN_FAVORITES:
                    FavoritesListScreen favorites = new FavoritesListScreen(this);
                    favorites.setClickCallback(mClickCallback);
                    // Only the favorites screen gets the menu presenter.
                    favorites.setMenuPresenter(this);
                    mScreens[index] = favorites;
                    break;
                case SCREEN_DOWNLOADS:
                    DownloadsListScreen downloads = new DownloadsListScreen(this);
                    downloads.setClickCallback(mClickCallback);
                    mScreens[index] = downloads;
                    break;
                case SCREEN_PURCHASED:
                    PurchasedListScreen purchased = new PurchasedListScreen(this);
                    purchased.setClickCallback(mClickCallback);
                    mScreens[index] = purchased;
                    break;
                case SCREEN_LOGIN:
                    BEPMemberLoginScreen login = new BEPMemberLoginScreen(this);
                    // Lets the login screen report a login back through onUserLoggedIn.
                    login.setNavDrawerCallback(this);
                    mScreens[index] = login;
                    break;
            }
        }
        return mScreens[index];
    }

    /**
     * Puts the screen in the container unless it is already there. The menu is rebuilt because
     * the sort action belongs to the favorites screen only.
     */
    private void showScreen(View screen) {
        // Showing the screen already in the container does nothing, so it is not removed and
        // re-added.
        if (mContainer.getChildAt(0) != screen) {
            mContainer.removeAllViews();
            mContainer.addView(screen);
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_sort)
                .setVisible(mContainer.getChildAt(0) == mScreens[SCREEN_FAVORITES]);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Search always switches to the lessons screen before opening its search bar.
                LessonsListScreen lessons = (LessonsListScreen) getScreen(SCREEN_LESSONS);
                showScreen(lessons);
                lessons.showSearchBar();
                return true;
            case R.id.action_sort:
                FavoritesListScreen favorites = (FavoritesListScreen) getScreen(SCREEN_FAVORITES);
                // The sort item toggles, and the first press enters sort mode.
                boolean sorting = !favorites.isSortingEnabled();
                favorites.enableSortMode(sorting);
                // Leaving sort mode stores the order the user dragged the rows into.
                if (!sorting && favorites.getAdapterLessons() != null) {
                    // Renumbers favourites from 0 in the dragged order and clears every lesson
                    // that is not in the list.
                    getDBHelper().setFavoritesOrder(favorites.getAdapterLessons());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onUserLoggedIn(String name) {
        // Replaces the login entry's text with the user's name.
        mLoginLabel = name;
        updateDrawerEntries();
    }

    @Override
    public void onRateNowClicked() {
        AppUtils.getReviewFromUser(this, this);
    }

    @Override
    public void onNoThanks() {
        // Keeps onCreate from showing the rate dialog on later launches.
        getPrefs().setAskNeverAgain(true);
    }
}
