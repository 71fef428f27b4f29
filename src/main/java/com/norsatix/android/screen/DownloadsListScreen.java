/*
 * Lists the lessons whose audio has been downloaded, with an empty-state message and a
 * swipe-to-delete hint. loadUi runs on attach and whenever the view becomes visible: if the
 * download manager reports downloads, FetchDownloadedLessons reads them from the database in the
 * background and hands them to LessonsAdapter, otherwise the empty message is shown. While
 * attached, the screen is registered with the download manager so a finished download rebinds
 * every row. Row taps, download taps and favorite taps are passed to the LessonClickCallback,
 * which must be set before the user can tap. Swiping a row goes to onItemDismiss, which deletes
 * the lesson's media and removes the row.
 */
package com.norsatix.android.screen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.async.SetLessonOpened;
import com.norsatix.android.decorator.DividerItemDecorator;
import com.norsatix.android.helper.ItemTouchHelperAdapter;
import com.norsatix.android.helper.ItemTouchHelperViewHolder;
import com.norsatix.android.helper.SwipeToDeleteTouchHelperCallback;
import com.norsatix.android.interfaces.LessonClickCallback;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;

import java.util.Collections;

public class DownloadsListScreen extends FrameLayout {
    private static final String TAG = DownloadsListScreen.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private LessonsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private TextView mEmpty;
    private TextView mSwipeLeftToDelete;
    /**
     * Shared by every row, so the two-second guard is list-wide: a tap on any row soon after an
     * accepted tap on another row is also ignored.
     */
    private long mLastClickTime = 0;

    private ItemTouchHelper mItemTouchHelper;

    private LessonClickCallback mClickCallback;

    /**
     * Rebinding all rows lets each row read the new download status; registration follows attach
     * and detach.
     */
    private AudioDownloadManager.UpdateUICallback mUpdateUICallback = new AudioDownloadManager.UpdateUICallback() {
        @Override
        public void onAudioDownloadComplete() {
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Works on the Lessons list object it is given and changes it in place when rows are swiped
     * away or moved.
     */
    public class LessonsAdapter extends RecyclerView.Adapter<LessonsAdapter.LessonHolder>
            implements ItemTouchHelperAdapter {
        private Lessons mLessons;

        public class LessonHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, ItemTouchHelperViewHolder {
            public TextView mName;
            public TextView mSummary;
            public ImageView mDownload;
            public ProgressBar mProgressBar;
            public ImageView mFavorite;
            public ImageView mReadFromMain;

            /**
             * Set on every bind, and the listeners read it at click time, so a recycled holder
             * always acts on the lesson it currently shows.
             */
            private Lesson mLesson;

            public LessonHolder(View view) {
                super(view);
                mName = view.findViewById(R.id.name);
                mSummary = view.findViewById(R.id.summary);
                mDownload = view.findViewById(R.id.download);
                mFavorite = view.findViewById(R.id.favorite);
                mProgressBar = view.findViewById(R.id.progress);
                mReadFromMain = view.findViewById(R.id.unread_from_main);

                itemView.setOnClickListener(this);

                // The icon is updated at once from the status the callback returns, instead of
                // waiting for the next rebind.
                mDownload.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioDownloadManager.Status status = mClickCallback.onDownloadClicked(mLesson);

                        switch (status) {
                            case DOWNLOADED:
                                mDownload.setImageResource(R.drawable.ic_download_filled);
                                mDownload.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                break;

                            case IN_PROGRESS:
                                mDownload.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.VISIBLE);
                                break;

                            // Here the download did not start, so the plain download icon is shown
                            // again after the toast.
                            case SLOTS_FULL:
                                if (status.equals(AudioDownloadManager.Status.SLOTS_FULL)) {
                                    Toast.makeText(getContext(), "Too many downloads in progress, please wait...", Toast.LENGTH_SHORT).show();
                                }
                                mDownload.setImageResource(R.drawable.ic_download);
                                mDownload.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                break;
                        }
                    }
                });

                mFavorite.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback returns the new favorite state: true draws the filled
                        // heart, false the outline.
                        if (mClickCallback.onFavoriteClicked(mLesson)) {
                            mFavorite.setImageResource(R.drawable.ic_favorite_filled);
                        } else {
                            mFavorite.setImageResource(R.drawable.ic_favorite);
                        }
                    }
                });
            }

            /**
             * Example: taps at elapsed times 10000 ms and 11500 ms differ by 1500, below 2000, so
             * the second is dropped; a tap at 12000 ms differs by exactly 2000 and is accepted.
             */
            @Override
            public void onClick(View v) {
                // ignore repeated taps within two seconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000L) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                mClickCallback.onRowClicked(mLesson);

                // Marking the lesson read and rebinding hides its unread marker, since
                // onBindViewHolder makes that marker INVISIBLE for read lessons; SetLessonOpened
                // then gets the same lesson.
                mLesson.setReadFromMain(true);
                mAdapter.notifyDataSetChanged();

                new SetLessonOpened().execute(mLesson);
            }

            @Override
            public void onItemSelected(Context context) {

            }

            @Override
            public void onItemClear(Context context) {

            }

            public void setLesson(Lesson lesson) {
                mLesson = lesson;
            }
        }

        @Override
        public int getItemCount() {
            // Before the first setData, or after setData(null), the list has no rows.
            return mLessons != null ? mLessons.getLessons().size() : 0;
        }

        @Override
        public void onBindViewHolder(final LessonHolder holder, int position) {
            final Lesson lesson = mLessons.getLessons().get(position);
            holder.setLesson(lesson);

            holder.mName.setText(lesson.getTitle());
            holder.mSummary.setText(lesson.getSummary());
            // Holders are recycled, so the icon is reset first; otherwise a filled icon from an
            // earlier lesson could remain.
            holder.mDownload.setImageResource(R.drawable.ic_download);
            holder.mReadFromMain.setVisibility(lesson.isReadFromMain() ? View.INVISIBLE : View.VISIBLE);

            // Favorites are held as string ids, so the numeric id is turned into its decimal
            // string before the lookup.
            if (BEPApp.getAPP().getContentManager().getFavorites().contains(String.valueOf(lesson.getId()))) {
                holder.mFavorite.setImageResource(R.drawable.ic_favorite_filled);
            } else {
                holder.mFavorite.setImageResource(R.drawable.ic_favorite);
            }

            // no download for lessons without media
            if (lesson.getMedia().equals("")) {
                holder.mDownload.setVisibility(View.INVISIBLE);
            } else {
                AudioDownloadManager.Status status = BEPApp.getAPP().getAudioDownloadManager().lessonStatus(lesson);
                switch (status) {
                    case DOWNLOADED:
                        holder.mDownload.setImageResource(R.drawable.ic_download_filled);
                        holder.mDownload.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;

                    case IN_PROGRESS:
                        holder.mDownload.setVisibility(View.GONE);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        break;

                    case NOT_DOWNLOADED:
                        holder.mDownload.setImageResource(R.drawable.ic_download);
                        holder.mDownload.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;
                }
            }
        }

        @Override
        public LessonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_lesson, parent, false);

            return new LessonHolder(view);
        }

        /**
         * Replaces the list and redraws every row; null is accepted and yields an empty list.
         */
        public void setData(Lessons lessons) {
            mLessons = lessons;
            notifyDataSetChanged();
        }

        @Override
        public void onItemDismiss(int position) {
            // Media is deleted before the entry leaves the list, because the lesson is looked up
            // by the swiped position.
            BEPApp.getAPP().getAudioDownloadManager().deleteLessonMedia(mLessons.getLessons().get(position), getContext());
            notifyItemRemoved(position);
            mLessons.getLessons().remove(position);

            // All remaining rows are rebound so each holder shows the lesson now at its position.
            // Example: with three rows and row 1 swiped, the former row 2 becomes row 1 and rows 0
            // and 1 are redrawn.
            notifyItemRangeChanged(0, getItemCount());
            outputPositions();
        }

        private void outputPositions() {
            for (int i = 0; i < mLessons.getLessons().size(); i++) {
                Log.d(TAG, "item: " + mLessons.getLessons().get(i) + " position: " + i);
            }
        }

        /**
         * Adjacent swaps move one item and shift the ones between by one place. Example: moving 1
         * to 3 in [A,B,C,D] swaps (1,2) giving [A,C,B,D], then (2,3) giving [A,C,D,B].
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mLessons.getLessons(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mLessons.getLessons(), i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            outputPositions();
        }
    }

    /**
     * Built in code rather than from XML, so onFinishInflate is called here by hand once the
     * layout has been inflated.
     */
    public DownloadsListScreen(Context context) {
        this(context, null);
        onFinishInflate();
    }

    public DownloadsListScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        inflate(context, R.layout.screen_downloads_list, this);
    }

    public DownloadsListScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The manager's check only chooses the first state; the list itself comes from
     * FetchDownloadedLessons, which sets visibility again from what the database returns.
     */
    private void loadUi() {
        if (BEPApp.getAPP().getAudioDownloadManager().hasDownloadedLessons()) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);
            mSwipeLeftToDelete.setVisibility(View.VISIBLE);

            new FetchDownloadedLessons().execute();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
            mSwipeLeftToDelete.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Log.d(TAG, "VIEWSHIT -- onAttachedToWindow - downloads");
        // Paired with the unregister in onDetachedFromWindow, so the manager only calls back while
        // this view is attached.
        BEPApp.getAPP().getAudioDownloadManager().registerUpdateCallback(mUpdateUICallback);

        // loadUi also runs from onVisibilityChanged, so a fetch can start from either path; each
        // finished fetch replaces the adapter's data in full.
        loadUi();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d(TAG, "VIEWSHIT -- onAttachedToWindow - downloads");
        BEPApp.getAPP().getAudioDownloadManager().unregisterUpdateCallback(mUpdateUICallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mEmpty = findViewById(R.id.empty);

        mSwipeLeftToDelete = findViewById(R.id.textSwipeLeft);

        mRecyclerView = findViewById(R.id.lessons_list);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.addItemDecoration(new DividerItemDecorator(getContext()));
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new LessonsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Swipe handling goes through SwipeToDeleteTouchHelperCallback, which is given this
        // adapter; the adapter implements onItemDismiss and onItemMove for it.
        SwipeToDeleteTouchHelperCallback callback = new SwipeToDeleteTouchHelperCallback(mAdapter, getContext());
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Log.d(TAG, "VIEWSHIT -- onAttachedToWindow - downloads: " + visibility);

        // changedView may be this view or an ancestor; only turning visible reloads, and hiding
        // changes nothing.
        if (visibility == View.VISIBLE) {
            loadUi();
        }
    }

    /**
     * Rows use this callback directly on every tap, so it must be set before the list can be
     * touched.
     */
    public void setClickCallback(LessonClickCallback callback) {
        mClickCallback = callback;
    }

    /**
     * Reads the database in doInBackground and applies the result in onPostExecute on the UI
     * thread; the String parameters are not used.
     */
    private class FetchDownloadedLessons extends AsyncTask<String, String, Lessons> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Lessons doInBackground(String... params) {
            return BEPApp.getAPP().getDBHelper().getDownloadedLessons();
        }

        @Override
        protected void onPostExecute(Lessons lessons) {
            super.onPostExecute(lessons);

            mAdapter.setData(lessons);

            // A null or empty result is handled like having no downloads, so the empty message
            // replaces the list.
            if (lessons == null || lessons.getLessons().isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
                mSwipeLeftToDelete.setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmpty.setVisibility(View.GONE);
                mSwipeLeftToDelete.setVisibility(View.VISIBLE);
            }
        }
    }
}
