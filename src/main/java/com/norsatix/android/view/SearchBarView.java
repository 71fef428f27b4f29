/*
 * Search field that runs a lesson search within the current topic on each text change and reports
 * the results to a Callback. Each change cancels a still-running SearchAsync, creates a new one
 * and, for non-empty text, runs it with the trimmed text. The database query runs in the
 * background, and results come back on the UI thread. The close button clears the text and
 * notifies the host.
 */
package com.norsatix.android.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topic;

public class SearchBarView extends RelativeLayout {

    private static final String TAG = "SearchBarView";

    private ImageButton mClose;
    private EditText mSearchTerm;

    private Callback mCallback;

    private SearchAsync mSearchAsync;

    private Topic mTopic;

    public SearchBarView(Context context) {
        this(context, null);
        onFinishInflate();
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        inflate(context, R.layout.view_search_bar, this);
    }

    public SearchBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Setting empty text fires onTextChanged, which cancels a running search and starts none, so a
     * search still running when cleared does not report.
     */
    public void clearSearchView() {
        mSearchTerm.setText("");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSearchTerm = findViewById(R.id.search_term);
        mSearchTerm.addTextChangedListener(mTextWatcher);

        mClose = findViewById(R.id.close);
        mClose.setOnClickListener(mOnClickListener);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setTopic(Topic topic) {
        mTopic = topic;
    }

    public interface Callback {
        void onSearchResults(Lessons lessons);
        void onCloseClicked();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            if (id == R.id.close) {
                clearSearchView();
                mCallback.onCloseClicked();
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence data, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence data, int start, int before, int count) {
            if(mSearchAsync != null) {
                // cancel(true) interrupts the old query and makes AsyncTask skip its
                // onPostExecute, so only the latest text's results reach the callback.
                if (mSearchAsync.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    mSearchAsync.cancel(true);
                }
            }

            mSearchAsync = new SearchAsync();

            // Emptiness is checked before trimming, so text of only spaces still searches with an
            // empty term; cleared text starts nothing and reports nothing.
            if (!data.toString().isEmpty()) {
                mSearchAsync.execute(data.toString().trim());
            }
        }

    };

    public class SearchAsync extends AsyncTask<String, String, Lessons> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Lessons doInBackground(String... data) {
            // Runs off the UI thread and reads mTopic as last set by setTopic; only the first
            // argument is used.
            return BEPApp.getAPP().getDBHelper().searchLessons(mTopic, data[0]);
        }

        @Override
        protected void onPostExecute(Lessons lessonsResults) {
            super.onPostExecute(lessonsResults);

            // Null results and a missing callback are both ignored, so the host hears only of
            // searches that returned a result.
            if (mCallback != null) {
                if (lessonsResults != null) {
                    mCallback.onSearchResults(lessonsResults);
                }
            }
        }
    }

}
