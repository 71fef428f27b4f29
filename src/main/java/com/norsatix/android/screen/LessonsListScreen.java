/*
 * Shows a pageable list of lessons, either for one topic or for all topics, with pull-to-refresh,
 * search results and per-row download and favorite controls. Lessons come from the database or the
 * content manager in loadLessons, or from the search bar callback, and are stored in mLessons.
 * LessonsAdapter then shows a slice of at most LESSONS_PER_PAGE rows chosen by mCurrentPage and
 * mNumberOfPages. Content and audio-download callbacks are registered while the view is attached
 * and trigger reloads or rebinds. A paging panel with back and forward buttons moves between
 * slices and slides out of view as the list scrolls.
 */
package com.norsatix.android.screen;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norsatix.android.BEPApp;
import com.norsatix.android.DBHelper;
import com.norsatix.android.R;
import com.norsatix.android.activity.BaseActivity;
import com.norsatix.android.async.SetLessonOpened;
import com.norsatix.android.decorator.DividerItemDecorator;
import com.norsatix.android.interfaces.HidingScrollListener;
import com.norsatix.android.interfaces.LessonClickCallback;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.manager.ContentManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topic;
import com.norsatix.android.model.Topics;
import com.norsatix.android.view.SearchBarView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class LessonsListScreen extends FrameLayout {
    private static final String TAG = LessonsListScreen.class.getSimpleName();
    /**
     * Page size used both to count pages and to cut each slice in LessonsAdapter.setData.
     */
    private static final int LESSONS_PER_PAGE = 50;
    private Topic mTopic;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private LessonClickCallback mClickCallback;
    private TextView mPullToRefreshNotice;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LessonsAdapter mAdapter;
    private SearchBarView mSearchBarView;
    private Lessons mLessons;
    private LinearLayout mPagingPanel;
    private ImageButton mPageBack;
    private ImageButton mPageForward;
    /**
     * One-based index of the page currently shown; stays between 1 and mNumberOfPages after a back
     * or forward click.
     */
    private int mCurrentPage;
    /**
     * Count of pages for mLessons, rounded up, so a partial last page still counts as one.
     */
    private int mNumberOfPages;
    private RelativeLayout rrMain;
    private Snackbar mSnackbar;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True only between a pull-to-refresh and the next content callback; it picks the snackbar
     * text in onLessonsLoaded.
     */
    boolean isRefresh = false;

    /**
     * Time of the last accepted row click, shared by every row, so the two-second guard spans the
     * whole list rather than a single row.
     */
    private long mLastClickTime = 0;
    
    private ViewTreeObserver.OnPreDrawListener mPagingPanelPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Removing itself first makes this run once, before the very first draw only.
            mPagingPanel.getViewTreeObserver().removeOnPreDrawListener(this);
            mPagingPanel.animate()
                    .translationY(mPagingPanel.getHeight())
                    .setInterpolator(new AccelerateInterpolator(2));
            // Returning false cancels that draw, so the panel is never drawn in its resting place
            // before it starts sliding down by its own height.
            return false;
        }
    };

    /**
     * Attached to the recycler view as its scroll listener; onHide and onShow move the paging
     * panel off and back on screen.
     */
    private HidingScrollListener mOnScrollListener = new HidingScrollListener() {
        @Override
        public void onHide() {
            // hide the paging panel
            mPagingPanel.animate()
                    .translationY(mPagingPanel.getHeight())
                    .setInterpolator(new AccelerateInterpolator(2));
            // Visibility is changed together with the slide, so the panel stops taking touches as
            // soon as it is hidden.
            mPagingPanel.setVisibility(GONE);
        }

        @Override
        public void onShow() {
            // show the paging panel
            mPagingPanel.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2));
            mPagingPanel.setVisibility(VISIBLE);
        }
    };

    private ContentManager.Callback mContentCallback = new ContentManager.Callback() {
        @Override
        public void onError(String description) {
            // A failed load ends the refresh the same way a successful one does: spinner stopped,
            // notice hidden, flag cleared.
            mSwipeRefreshLayout.setRefreshing(false);
            setPullToRefreshVisible(false);
            isRefresh = false;
        }

        @Override
        public void onTopicsLoaded(Topics topics) { }

        @Override
        public void onLessonsLoaded(Lessons lessons, boolean updates) {
            // The message is only shown when the load reports updates; with isRefresh set,
            // DBHelper.isNewDataAdded decides between the two texts, and a load not started by
            // pull-to-refresh always reports success.
            if(updates){
                if(isRefresh){
                    if(DBHelper.isNewDataAdded){
                        showSnackbar(rrMain,"Lessons are updated successfully");
                    }else{
                        showSnackbar(rrMain,"Lessons are already up to date");
                    }
                }else{
                    showSnackbar(rrMain,"Lessons are updated successfully");
                }

            }
            mSwipeRefreshLayout.setRefreshing(false);
            setPullToRefreshVisible(false);
            isRefresh = false;
            // Reloading replaces mLessons and the adapter, so any search results on screen are
            // dropped and the list returns to page 1.
            loadLessons();
        }
    };

    private AudioDownloadManager.UpdateUICallback mUpdateUICallback = new AudioDownloadManager.UpdateUICallback() {
        @Override
        public void onAudioDownloadComplete() {
            // Rebinding every row makes onBindViewHolder ask the download manager again, so the
            // finished lesson shows its filled icon.
            mAdapter.notifyDataSetChanged();
        }
    };

    private SearchBarView.Callback mSearchCallback = new SearchBarView.Callback() {
        @Override
        public void onCloseClicked() {

            // hide keyboard
            BaseActivity activity = (BaseActivity) getContext();
            // Requires the hosting context to be a BaseActivity; any other context makes this cast
            // throw.
            activity.hideKeyboard();

            // hide search bar
            mSearchBarView.setVisibility(GONE);

            // Closing the search reloads the full lesson set for the current topic, undoing
            // onSearchResults.
            loadLessons();
        }

        @Override
        public void onSearchResults(Lessons lessons) {
            // Search results replace the list in place and reuse the current adapter, unlike
            // loadLessons, which creates a new adapter.
            mLessons = lessons;
            mCurrentPage = 1;
            Log.d(TAG, "PAGES SHIT: Number of lessons: " + mLessons.getLessons().size());

            // round up to whole pages
            mNumberOfPages = (int) Math.ceil((double)mLessons.getLessons().size() / LESSONS_PER_PAGE);
            Log.d(TAG, "PAGES SHIT: Number of pages: " + mNumberOfPages);

            mAdapter.setData(mLessons, mCurrentPage);
        }
    };

    /**
     * Built in code, no framework call to onFinishInflate follows, so it is called here to find
     * the child views inflated by the two-argument constructor.
     */
    public LessonsListScreen(Context context) {
        this(context, null);
        onFinishInflate();
    }

    public LessonsListScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Children are inflated after the three-argument constructor has run, so every listener
        // field initializer is already set when onFinishInflate wires them up.
        inflate(context, R.layout.screen_lessons_list, this);
    }

    public LessonsListScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // whenever view is visible update ui
        if (visibility == VISIBLE) {
            Log.d(TAG,"VIEWSHIT -- onVisibilityChanged "+visibility);
            loadUI();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG,"VIEWSHIT -- onAttachedToWindow - lessons");

        // register callbacks
        BEPApp.getAPP().getAudioDownloadManager().registerUpdateCallback(mUpdateUICallback);
        // Registration is paired with the unregister calls in onDetachedFromWindow, so callbacks
        // only reach this view while it is attached.
        BEPApp.getAPP().getContentManager().registerCallback(mContentCallback);

        // load UI
        loadUI();
    }

    /**
     * Chooses between rebinding and loading: with the search bar open the current results are kept
     * and only rebound, otherwise lessons are read only on the first call, when mLessons is still
     * null, so the current page survives later visibility changes.
     */
    private void loadUI() {

        // if the search bar is visible
        if (mSearchBarView.getVisibility() == VISIBLE) {

            // update UI
            mAdapter.notifyDataSetChanged();
        } else {
            // if initial data has not already been loaded
            if(mLessons == null) {

                // load new lessons
                loadLessons();
            }
        }

        // Runs in every branch so a spinner left over from a detached refresh never stays on.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG,"VIEWSHIT -- onVisibilityChanged - lessons");
        // unregister callbacks
        BEPApp.getAPP().getAudioDownloadManager().unregisterUpdateCallback(mUpdateUICallback);
        BEPApp.getAPP().getContentManager().unregisterCallback(mContentCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // find view components
        mSearchBarView = findViewById(R.id.search_bar);
        // mSearchCallback is a field initialized before this runs, so the search bar never
        // receives a null callback.
        mSearchBarView.setCallback(mSearchCallback);
        mPullToRefreshNotice = findViewById(R.id.pull_to_refresh_notice);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);
        mRecyclerView = findViewById(R.id.lessons_list);

        // set up layout manager and dividers
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.addItemDecoration(new DividerItemDecorator(getContext()));
        // Orientation is set on the manager before it is handed to the recycler view.
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        // designate next and back buttons
        mPageBack = findViewById(R.id.page_back);
        mPageForward = findViewById(R.id.page_forward);
        // Both buttons share one listener that branches on the clicked view's id.
        mPageBack.setOnClickListener(mOnPageClickListener);
        mPageForward.setOnClickListener(mOnPageClickListener);
        mPagingPanel = findViewById(R.id.paging_panel);
        rrMain = findViewById(R.id.rrMain);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the search means the reload after refresh shows the full list and not
                // stale results.
                if (mSearchBarView != null){
                    mSearchBarView.clearSearchView();
                }
                isRefresh = true;
                setPullToRefreshVisible(true);
                // The request returns through mContentCallback, which ends the refresh and reloads
                // the list.
                BEPApp.getAPP().getContentManager().getLessonsFromRemoteWithoutProgressDialog();
            }
        });

        // hide paging panel before the first draw
        mPagingPanel.getViewTreeObserver().addOnPreDrawListener(mPagingPanelPreDrawListener);
    }

    public void showSearchBar() {
        // Focus is requested so the search field is active as soon as it appears.
        mSearchBarView.setVisibility(VISIBLE);
        mSearchBarView.requestFocus();
    }

    // unregister callbacks to avoid leaking this view
     public void removeCallbacks(){
         BEPApp.getAPP().getAudioDownloadManager().unregisterUpdateCallback(mUpdateUICallback);
         BEPApp.getAPP().getContentManager().unregisterCallback(mContentCallback);
     }
    public Topic getTopic() {
        return mTopic;
    }

    public void setClickCallback(LessonClickCallback clickCallback) {
        mClickCallback = clickCallback;
    }

    /**
     * Only stores the topic; the list changes on the next loadLessons call, which loadUI makes
     * only while mLessons is still null.
     */
    public void setTopic(Topic topic) {
        mTopic = topic;
        // make sure search bar has topic as well
        mSearchBarView.setTopic(topic);
    }

    public void setPullToRefreshVisible(boolean visible) {
        mPullToRefreshNotice.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * With a topic, reads that topic's lessons from the database helper; without one, takes every
     * lesson held by the content manager. Either result must not be null, as its list size is read
     * right away.
     */
    public void loadLessons() {
        // if there is a topic
        if (mTopic != null) {

            // load only that topics lessons
            mLessons = BEPApp.getAPP().getDBHelper().getLessonsByTopicNoJoin(mTopic);
        } else {

            // load all lessons
            mLessons = BEPApp.getAPP().getContentManager().getLessons();
        }

        // add new lessons to adapter
        mAdapter = new LessonsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mCurrentPage = 1;
        Log.d(TAG, "PAGES SHIT: Number of lessons: " + mLessons.getLessons().size());

        // round up to whole pages
        mNumberOfPages = (int) Math.ceil((double)mLessons.getLessons().size() / LESSONS_PER_PAGE);
        Log.d(TAG, "PAGES SHIT: Number of pages: " + mNumberOfPages);
        mAdapter.setData(mLessons, mCurrentPage);
    }

    private View.OnClickListener mOnPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.page_back:
                    mCurrentPage--;

                    // if page is minimum set to 1
                    if (mCurrentPage < 1) {
                        mCurrentPage = 1;
                    } else {
                        Log.d(TAG, "PAGES SHIT: click back, current page: " + mCurrentPage);
                        mAdapter.setData(mLessons, mCurrentPage);
                        mRecyclerView.smoothScrollToPosition(0);
                    }
                    break;
                case R.id.page_forward:
                    mCurrentPage++;

                    // if maximum allowed page
                    if (mCurrentPage > mNumberOfPages) {
                        mCurrentPage = mNumberOfPages;
                    } else {
                        Log.d(TAG, "PAGES SHIT: click forward, current page: " + mCurrentPage);
                        mAdapter.setData(mLessons, mCurrentPage);
                        // Each page change scrolls to the top so the new slice is read from its
                        // first row.
                        mRecyclerView.smoothScrollToPosition(0);
                    }
                    break;
            }
        }
    };

    /**
     * Holds only the rows for one page in pageOfLessons; the full list and page count stay on the
     * outer screen, which setData reads.
     */
    public class LessonsAdapter extends RecyclerView.Adapter<LessonsAdapter.LessonHolder> {
        private List<Lesson> pageOfLessons;

        public class LessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Set in onBindViewHolder on every bind, so the click handlers always act on the
             * lesson currently in this recycled row.
             */
            private Lesson mLesson;

            public TextView mName;
            public TextView mSummary;
            public ImageView mDownload;
            public ImageView mFavorite;
            public ProgressBar mProgressBar;
            public ImageView mReadFromMain;

            public LessonHolder(View itemView) {
                super(itemView);

                // find views
                mName = itemView.findViewById(R.id.name);
                mSummary = itemView.findViewById(R.id.summary);
                mDownload = itemView.findViewById(R.id.download);
                mFavorite = itemView.findViewById(R.id.favorite);
                mProgressBar = itemView.findViewById(R.id.progress);
                mReadFromMain = itemView.findViewById(R.id.unread_from_main);

                // designate clicks
                itemView.setOnClickListener(this);
                // download button
                mDownload.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // let callback handle click
                        AudioDownloadManager.Status status = mClickCallback.onDownloadClicked(mLesson);

                        // handle by status
                        switch(status) {
                            case DOWNLOADED:
                                mDownload.setImageResource(R.drawable.ic_download_filled);
                                mDownload.setVisibility(VISIBLE);
                                mProgressBar.setVisibility(GONE);
                                break;
                            case IN_PROGRESS:

                                // set progress to show
                                mDownload.setVisibility(GONE);
                                mProgressBar.setVisibility(VISIBLE);
                                break;
                            // When no download slot is free the icon goes back to the plain
                            // download state and a short message is shown.
                            case SLOTS_FULL:
                                Toast.makeText(getContext(), "Too many downloads in progress, please wait...", Toast.LENGTH_SHORT).show();
                                mDownload.setImageResource(R.drawable.ic_download);
                                mDownload.setVisibility(VISIBLE);
                                mProgressBar.setVisibility(GONE);
                                break;
                        }
                    }
                });

                mFavorite.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // let callback handle click
                        if (mClickCallback.onFavoriteClicked(mLesson)) {
                            mFavorite.setImageResource(R.drawable.ic_favorite_filled);
                        } else {
                            mFavorite.setImageResource(R.drawable.ic_favorite);
                        }
                    }
                });
            }

            @Override
            public void onClick(View view) {
                // ignore repeated clicks within two seconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();
                mClickCallback.onRowClicked(mLesson);
                // Marks the lesson read in memory and rebinds, which hides the unread marker in
                // onBindViewHolder; SetLessonOpened is given the same lesson.
                mLesson.setReadFromMain(true);
                LessonsListScreen.this.mAdapter.notifyDataSetChanged();

                new SetLessonOpened().execute(mLesson);
            }

            public void setLesson(Lesson lesson) {
                mLesson = lesson;
            }
        }

        /**
         * Cuts the slice for the given one-based page from the full list, using mNumberOfPages
         * from the outer screen, so the page count must be computed before this is called.
         */
        public void setData(Lessons lessons, int page) {
            Log.d(TAG, "PAGES SHIT: loading page: " + page);

            // A list of at most one page, including an empty one, is used whole and the page
            // number is ignored.
            if (lessons.getLessons().size() <= LESSONS_PER_PAGE) {
                Log.d(TAG, "PAGES SHIT: Just one page, adding all lessons");
                pageOfLessons = lessons.getLessons();
            } else {
                // If not last page
                if (page < mNumberOfPages) {
                    // if this would be the first page
                    if (page == 1) {
                        // Reading index LESSONS_PER_PAGE is in range here because this branch only
                        // runs when the list holds more than LESSONS_PER_PAGE lessons.
                        Log.d(TAG, "PAGES SHIT: First page: start-0 (" + lessons.getLessons().get(0).getTitle() + ") end-" + LESSONS_PER_PAGE + "(" + lessons.getLessons().get(LESSONS_PER_PAGE).getTitle() + ")");
                        // get from 0 to number per lesson (not included)
                        pageOfLessons = lessons.getLessons().subList(0, LESSONS_PER_PAGE);
                    } else {
                        // page is greater than one
                        int lessonsAlreadyPassed = (page - 1) * LESSONS_PER_PAGE;
                        int start = lessonsAlreadyPassed;
                        int end = start + LESSONS_PER_PAGE;
                        Log.d(TAG, "PAGES SHIT: Not last page: start-" + start + " (" + lessons.getLessons().get(start).getTitle() + ") end-" + end + "(" + lessons.getLessons().get(end).getTitle() + ")");
                        pageOfLessons = lessons.getLessons().subList(start, end);
                    }
                } else { // if last page
                    // E.g. 120 lessons on page 3: 100 already passed, 20 remain, and the slice
                    // runs from index 100 to the end of the list.
                    int lessonsAlreadyPassed = (page - 1) * LESSONS_PER_PAGE;
                    int remainingLessons = lessons.getLessons().size() - lessonsAlreadyPassed;
                    int start = lessonsAlreadyPassed;
                    int end = start + remainingLessons - 1;
                    Log.d(TAG, "PAGES SHIT: Exempt lessons: " + lessonsAlreadyPassed);
                    Log.d(TAG, "PAGES SHIT: Remaining lessons: " + remainingLessons);
                    Log.d(TAG, "PAGES SHIT: Adding remaining lessons: start-" + start + "(" + lessons.getLessons().get(start).getTitle() + ") last-" + end + "(" + lessons.getLessons().get(end).getTitle() + ")");
                    // subList gives a view into the lessons list rather than a separate list, so
                    // the page follows that list's contents.
                    pageOfLessons = lessons.getLessons().subList(start, lessons.getLessons().size());

                }
            }

            // refresh data
            notifyDataSetChanged();
        }


        @Override
        public LessonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the recycler view adds the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lesson, parent, false);

            return new LessonHolder(v);
        }

        @Override
        public void onBindViewHolder(LessonHolder holder, int position) {
            // get lesson
            Lesson lesson = pageOfLessons.get(position);

            // set lesson
            holder.setLesson(lesson);

            // set text fields
            holder.mName.setText(lesson.getTitle());
            holder.mSummary.setText(lesson.getSummary());

            // set un-downloaded icon
            holder.mDownload.setImageResource(R.drawable.ic_download);
            // The unread marker is INVISIBLE rather than GONE, so row layout does not shift once a
            // lesson is read.
            holder.mReadFromMain.setVisibility(lesson.isReadFromMain() ? View.INVISIBLE : View.VISIBLE);

            // set favorite icon
            if(BEPApp.getAPP().getContentManager().getFavorites().contains(String.valueOf(lesson.getId()))){
                holder.mFavorite.setImageResource(R.drawable.ic_favorite_filled);
            }else{
                holder.mFavorite.setImageResource(R.drawable.ic_favorite);
            }
            // if there is no media file
            if(lesson.getMedia().equals("")) {

                // just have not download on screen, cannot download no media
                holder.mDownload.setVisibility(GONE);
                holder.mProgressBar.setVisibility(GONE);
            } else {
                // set status of download
                AudioDownloadManager.Status status = BEPApp.getAPP().getAudioDownloadManager().lessonStatus(lesson);

                // handle by status
                switch(status) {
                    case DOWNLOADED:
                        holder.mDownload.setImageResource(R.drawable.ic_download_filled);
                        holder.mDownload.setVisibility(VISIBLE);
                        holder.mProgressBar.setVisibility(GONE);
                        break;
                    case IN_PROGRESS:

                        // set progress to show
                        holder.mDownload.setVisibility(GONE);
                        holder.mProgressBar.setVisibility(VISIBLE);
                        break;
                    case NOT_DOWNLOADED:
                        holder.mDownload.setImageResource(R.drawable.ic_download);
                        holder.mDownload.setVisibility(VISIBLE);
                        holder.mProgressBar.setVisibility(GONE);
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Before the first setData there is no page, so the list shows no rows.
            if (pageOfLessons != null) {
                return pageOfLessons.size();
            } else {
                return 0;
            }
        }
    }
    /**
     * Posting to the main-looper handler lets content callbacks call this from any thread while
     * the snackbar is still built and shown on the UI thread.
     */
    protected void showSnackbar(RelativeLayout rrMain,String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSnackbar = Snackbar.make(rrMain, text, Snackbar.LENGTH_LONG);
                View sbView = mSnackbar.getView();
                sbView.setBackgroundColor(ContextCompat.getColor(rrMain.getContext(), R.color.colorPrimary));
                mSnackbar.setActionTextColor(Color.WHITE);
                // snackbar_text is the Material library's id for the snackbar's message view,
                // which is recolored to white here.
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(rrMain.getContext(), R.color.white));
                mSnackbar.show();
            }
        });

    }
}
