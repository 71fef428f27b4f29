/*
 * Shows the user's favorited lessons in a vertical RecyclerView, or an empty-state text when the
 * content manager reports no favorites, reloading them from the database each time the view is
 * attached or becomes visible. An inner adapter binds each lesson's title, summary, read markers,
 * favorite icon and audio download state. In sort mode, rows show drag handles that start an
 * ItemTouchHelper drag through onStartDrag, and moves swap entries in the adapter's in-memory
 * list. Row, download and favorite taps go to the LessonClickCallback given to setClickCallback,
 * so it has to be set before the user can tap. While the view is attached, a download-complete
 * callback refreshes every row.
 */
package com.norsatix.android.screen;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.decorator.DividerItemDecorator;
import com.norsatix.android.helper.ItemTouchHelperAdapter;
import com.norsatix.android.helper.OnStartDragListener;
import com.norsatix.android.helper.SimpleItemTouchHelperCallback;
import com.norsatix.android.interfaces.LessonClickCallback;
import com.norsatix.android.interfaces.MenuPresenter;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;

import java.util.Collections;

public class FavoritesListScreen extends FrameLayout implements OnStartDragListener {

    private static final String TAG = FavoritesListScreen.class.getSimpleName();
    private MenuPresenter mMenuPresenter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private LessonsAdapter mAdapter;
    private TextView mEmpty;
    /**
     * Time from SystemClock.elapsedRealtime of the last row click that reached the callback. It
     * lives on the screen, so one 2000 ms debounce window covers all rows.
     */
    private long mLastClickTime = 0;
    private TextView mEnableSorting;
    private ItemTouchHelper mItemTouchHelper;
    private LessonClickCallback mClickCallback;
    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow. It rebinds every row
     * so download icons pick up the new status, and it relies on mAdapter having been built in
     * onFinishInflate.
     */
    private AudioDownloadManager.UpdateUICallback mUpdateUICallback = new AudioDownloadManager.UpdateUICallback() {
        @Override
        public void onAudioDownloadComplete() {
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The two-argument constructor inflates the layout, then onFinishInflate is called by hand to
     * look up the children and build the adapter, because no XML inflater will call it on this
     * code path.
     */
    public FavoritesListScreen(Context context) {
        this(context, null);
        onFinishInflate();
    }

    /**
     * When the screen comes from XML, the inflater calls onFinishInflate afterwards, so the child
     * views inflated here already exist by then.
     */
    public FavoritesListScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        inflate(context, R.layout.screen_favorites_list, this);
    }

    /**
     * Builds only the bare FrameLayout; the layout is inflated by the two-argument constructor
     * that chains here.
     */
    public FavoritesListScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call replaces the adapter's list with a fresh database query, so any in-memory
     * reordering or removal is replaced by what getFavoritedLessons returns. The empty branch only
     * swaps visibility and leaves the adapter's old data in place.
     */
    private void loadUi() {
        if (BEPApp.getAPP().getContentManager().hasFavorites()) {
            mRecyclerView.setVisibility(VISIBLE);
            mEmpty.setVisibility(GONE);
            Lessons favoritedLessons = BEPApp.getAPP().getDBHelper().getFavoritedLessons();
            mAdapter.setData(favoritedLessons);
        } else {
            mRecyclerView.setVisibility(GONE);
            mEmpty.setVisibility(VISIBLE);
        }
    }

    /**
     * setSortingEnabled rebinds every row so handles and arrows switch. The toggle label is hidden
     * while sorting, and outside sort mode it shows only once the adapter has data, so
     * enableSortMode(false) before the first loadUi leaves it INVISIBLE.
     */
    public void enableSortMode(boolean sorting) {
        mAdapter.setSortingEnabled(sorting);
        mEnableSorting.setVisibility(INVISIBLE);
        if (!sorting && mAdapter.mLessons != null) {
            mEnableSorting.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the adapter's own list object, which is null before the first load, so drag swaps
     * and removals made in the list show up in what the caller holds.
     */
    public Lessons getAdapterLessons() {
        return mAdapter.mLessons;
    }

    public boolean isSortingEnabled() {
        return mAdapter.isSortingEnabled();
    }

    /**
     * Pairs with the unregister in onDetachedFromWindow, so download updates only arrive while the
     * screen is attached; the list is reloaded on every attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "VIEWSHIT -- onAttachToWindow - Faves");
        BEPApp.getAPP().getAudioDownloadManager().registerUpdateCallback(mUpdateUICallback);
        loadUi();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "VIEWSHIT -- onDetachedFromWindow - Faves");
        BEPApp.getAPP().getAudioDownloadManager().unregisterUpdateCallback(mUpdateUICallback);
    }

    /**
     * The ItemTouchHelper is built from a SimpleItemTouchHelperCallback that takes the adapter,
     * and it is kept in a field so onStartDrag can start drags on it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEmpty = findViewById(R.id.empty);
        mEnableSorting = findViewById(R.id.enable_sorting);
        mRecyclerView = findViewById(R.id.lessons_list);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.addItemDecoration(new DividerItemDecorator(getContext()));
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new LessonsAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Called by a row's handle listener on ACTION_DOWN, so a drag starts as soon as the handle is
     * touched rather than after a long press.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Also fires when an ancestor's visibility changes, so showing a parent container reloads this
     * list too.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Log.d(TAG, "VIEWSHIT -- onVisibilityChanged - Faves: " + visibility);
        if (visibility == View.VISIBLE) {
            // reload the favorites whenever the screen becomes visible
            loadUi();
        }
    }

    public void setClickCallback(LessonClickCallback clickCallback) {
        mClickCallback = clickCallback;
    }

    public void setMenuPresenter(MenuPresenter menuPresenter) {
        mMenuPresenter = menuPresenter;
    }

    /**
     * Inner (non-static) so its holders can reach the screen's mClickCallback, mLastClickTime and
     * getContext. mLessons stays null until setData, and getItemCount reports 0 until then.
     */
    public class LessonsAdapter extends RecyclerView.Adapter<LessonsAdapter.LessonHolder> implements ItemTouchHelperAdapter {

        private Lessons mLessons;
        public boolean mSortingEnabled = false;
        private final OnStartDragListener mDragStartListener;

        public LessonsAdapter(OnStartDragListener dragListener) {
            mDragStartListener = dragListener;
        }

        /**
         * Logs each lesson name with its index, after every move or dismissal.
         */
        private void outputPositions() {
            for (int i = 0; i < mLessons.getLessons().size(); i++) {
                Log.d(TAG, "item: " + mLessons.getLessons().get(i).getName() + " position: " + i);
            }
        }

        @Override
        public int getItemCount() {
            return mLessons != null ? mLessons.getLessons().size() : 0;
        }

        public boolean isSortingEnabled() {
            return this.mSortingEnabled;
        }

        /**
         * The holder's lesson is set first so its click listeners act on the lesson now shown in
         * that row.
         */
        @Override
        public void onBindViewHolder(final LessonHolder holder, final int position) {

            final Lesson lesson = mLessons.getLessons().get(position);
            holder.setLesson(lesson);
            holder.mName.setText(lesson.getTitle());
            holder.mSummary.setText(lesson.getSummary());
            // Holders are recycled, so the download icon is reset before the status switch below
            // decides the final state.
            holder.mDownload.setImageResource(R.drawable.ic_download);

            if (mSortingEnabled) {
                holder.mHandle.setVisibility(VISIBLE);
                // The listener is created again on each bind, and in the else branch it is
                // cleared, so a recycled holder does not keep starting drags after sort mode ends.
                holder.mHandle.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            mDragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });
                holder.mArrow.setVisibility(GONE);
            } else {
                holder.mHandle.setVisibility(GONE);
                holder.mHandle.setOnTouchListener(null);
                holder.mArrow.setVisibility(VISIBLE);
            }

            // Markers are shown while the lesson is unread; INVISIBLE rather than GONE keeps their
            // space in the row.
            holder.mReadFromFaves.setVisibility(lesson.isReadFromFavorites() ? INVISIBLE : VISIBLE);
            holder.mReadFromMain.setVisibility(lesson.isReadFromMain() ? INVISIBLE : VISIBLE);

            // Favorites are matched as string ids, so a lesson with id 42 is looked up as "42".
            if (BEPApp.getAPP().getContentManager().getFavorites().contains(String.valueOf(lesson.getId()))) {
                holder.mFavorite.setImageResource(R.drawable.ic_favorite_filled);
            } else {
                holder.mFavorite.setImageResource(R.drawable.ic_favorite);
            }

            // An empty media string means the lesson has no audio, so both the download button and
            // the spinner are hidden.
            if (lesson.getMedia().equals("")) {
                holder.mDownload.setVisibility(View.GONE);
                holder.mProgressBar.setVisibility(View.GONE);
            } else {
                // NOT_DOWNLOADED shows the outline icon, IN_PROGRESS shows the spinner, and
                // DOWNLOADED shows the filled icon; any other status leaves the visibility from
                // the previous binding.
                AudioDownloadManager.Status downloadStatus = BEPApp.getAPP().getAudioDownloadManager().lessonStatus(lesson);

                switch (downloadStatus) {

                    case NOT_DOWNLOADED:
                        holder.mDownload.setImageResource(R.drawable.ic_download);
                        holder.mDownload.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;

                    case IN_PROGRESS:
                        holder.mDownload.setVisibility(View.GONE);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        break;

                    case DOWNLOADED:
                        holder.mDownload.setImageResource(R.drawable.ic_download_filled);
                        holder.mDownload.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
            }

        }

        @Override
        public LessonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lesson_favorite, parent, false);
            return new LessonHolder(v);
        }

        /**
         * Removes the lesson from the in-memory list only, and notifyItemRemoved animates the row
         * out.
         */
        @Override
        public void onItemDismiss(int position) {
            mLessons.getLessons().remove(position);
            notifyItemRemoved(position);
            outputPositions();
        }

        /**
         * ItemTouchHelper calls this step by step as a row passes its neighbours. For example,
         * moving from 0 to 1 in [A, B, C] gives [B, A, C].
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            Collections.swap(mLessons.getLessons(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            outputPositions();
        }

        /**
         * Replaces the list reference and rebinds all rows; lessons must not be null, since its
         * size is logged.
         */
        public void setData(Lessons lessons) {
            mLessons = lessons;
            notifyDataSetChanged();
            Log.d(TAG, "favorited:: " + lessons.getLessons().size());
        }

        public void setSortingEnabled(boolean enabled) {
            mSortingEnabled = enabled;
            notifyDataSetChanged();
        }

        /**
         * Listeners are created once per holder and read mLesson at tap time, which setLesson
         * updates on each bind.
         */
        public class LessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView mName;
            public TextView mSummary;
            public ImageView mDownload;
            public ImageView mFavorite;
            public ImageView mHandle;
            public ImageView mArrow;
            public ProgressBar mProgressBar;
            public ImageView mReadFromFaves;
            public ImageView mReadFromMain;
            private Lesson mLesson;

            public LessonHolder(View itemView) {
                super(itemView);

                mName = itemView.findViewById(R.id.name);
                mSummary = itemView.findViewById(R.id.summary);
                mDownload = itemView.findViewById(R.id.download);
                mFavorite = itemView.findViewById(R.id.favorite);
                mHandle = itemView.findViewById(R.id.handle);
                mArrow = itemView.findViewById(R.id.arrow);
                mProgressBar = itemView.findViewById(R.id.progress);
                mReadFromFaves = itemView.findViewById(R.id.read_from_favourites);
                mReadFromMain = itemView.findViewById(R.id.unread_from_main);

                itemView.setOnClickListener(this);

                // The callback returns the resulting status, and this row is updated at once
                // without waiting for a rebind; SLOTS_FULL shows a toast and restores the plain
                // download icon.
                mDownload.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AudioDownloadManager.Status downloadStatus = mClickCallback.onDownloadClicked(mLesson);

                        switch (downloadStatus) {
                            case SLOTS_FULL:
                                if (downloadStatus.equals(AudioDownloadManager.Status.SLOTS_FULL)) {
                                    Toast.makeText(getContext(), "Too many downloads in progress, please wait...", Toast.LENGTH_SHORT).show();
                                }
                                mDownload.setImageResource(R.drawable.ic_download);
                                mDownload.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                break;

                            case IN_PROGRESS:
                                mDownload.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.VISIBLE);

                                break;

                            case DOWNLOADED:
                                mDownload.setImageResource(R.drawable.ic_download_filled);
                                mDownload.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);

                                break;

                            default:
                                break;
                        }
                    }
                });

                // The tap goes to the callback, and the row is then removed from the list by
                // object whatever the callback did. getAdapterPosition still gives the row's index
                // because the removal has not been notified yet.
                mFavorite.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mClickCallback.onFavoriteClicked(mLesson);
                        mLessons.getLessons().remove(mLesson);
                        notifyItemRemoved(getAdapterPosition());
                    }
                });
            }

            /**
             * Both read flags are set in memory and in the database, and every row is rebound
             * before the debounce check, so even rapid repeat taps mark the lesson read. Only
             * onRowClicked is debounced: with taps at 0, 1500 and 2500 ms, the second returns
             * early and the third passes, since mLastClickTime moves only on taps that are
             * accepted.
             */
            @Override
            public void onClick(View view) {
                mLesson.setReadFromFavorites(true);
                mLesson.setReadFromMain(true);
                BEPApp.getAPP().getDBHelper().setReadFromFavorites(String.valueOf(mLesson.getId()));
                BEPApp.getAPP().getDBHelper().setReadFromMain(String.valueOf(mLesson.getId()));
                notifyDataSetChanged();
                // debouncer
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                mClickCallback.onRowClicked(mLesson);
            }

            public void setLesson(Lesson l) {
                mLesson = l;
            }

        }

    }

}
