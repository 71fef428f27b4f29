/*
 * Shows the lessons the user has bought, read from the local database, and syncs them with Google
 * Play Billing. When the view is attached it listens for download updates and runs
 * FetchPurchasedLessons off the main thread to fill the adapter. The restore button calls
 * onBillingInitialized, which queries purchase history and current purchases. It records each SKU
 * through the content manager, reloads the list and acknowledges purchases that are not yet
 * acknowledged. initialize() builds and connects the BillingClient once, and every row click goes
 * to the LessonClickCallback supplied through setClickCallback.
 */
package com.norsatix.android.screen;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.async.SetLessonOpened;
import com.norsatix.android.decorator.DividerItemDecorator;
import com.norsatix.android.interfaces.LessonClickCallback;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;

import java.util.List;

public class PurchasedListScreen extends FrameLayout {
    private static final String TAG = "PurchasedListScreen";
    private LinearLayoutManager mLayoutManager;
    protected BillingClient billingClient;
    private Activity mainActivity;

    /**
     * Inflating the layout in code does not make the framework call onFinishInflate, so this
     * constructor calls it itself to bind the child views and build the billing client. The other
     * constructors inflate or only store the activity, and leave the views unbound.
     */
    public PurchasedListScreen(Activity context) {
        this(context, null);
        onFinishInflate();
    }

    /**
     * Chains first to the three-argument constructor, so mainActivity is stored before
     * screen_purchased_list is inflated into this view.
     */
    public PurchasedListScreen(Activity context, AttributeSet attrs) {
        this(context, attrs, 0);
        inflate(context, R.layout.screen_purchased_list, this);
    }

    /**
     * Keeps the Activity because initialize() passes it to BillingClient.newBuilder.
     */
    public PurchasedListScreen(Activity context,
                               AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mainActivity = context;
    }

    /**
     * An inner, non-static class, so holders can reach the outer mClickCallback and mAdapter
     * directly.
     */
    public class PurchasedAdapter extends RecyclerView.Adapter<PurchasedAdapter.LessonHolder> {

        /**
         * Stays null until setData runs, and getItemCount reports 0 until then.
         */
        private Lessons mLessons;

        /**
         * One recycled row. mLesson is replaced on every bind, so all three listeners always act
         * on the lesson currently shown, not the one the holder was created for.
         */
        public class LessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener   {
            private Lesson mLesson;
            public TextView mName;
            public TextView mSummary;
            public ImageView mDownload;
            public ImageView mFavorite;
            public ProgressBar mProgressBar;
            public ImageView mReadFromMain;

            public LessonHolder(View itemView) {
                super(itemView);
                mName = itemView.findViewById(R.id.name);
                mSummary = itemView.findViewById(R.id.summary);
                mDownload = itemView.findViewById(R.id.download);
                mFavorite = itemView.findViewById(R.id.favorite);
                mProgressBar = itemView.findViewById(R.id.progress);
                mReadFromMain = itemView.findViewById(R.id.unread_from_main);

                itemView.setOnClickListener(this);

                // Asks the callback to act on the download and applies the returned status to the
                // icon and spinner, using the same mapping as onBindViewHolder. The row updates at
                // once without a rebind.
                mDownload.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AudioDownloadManager.Status lessonStatus =  mClickCallback.onDownloadClicked(mLesson);
                        switch (lessonStatus) {
                            case DOWNLOADED:
                                mDownload.setImageResource(R.drawable.ic_download_filled);
                                mDownload.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                break;
                            case IN_PROGRESS:
                                mDownload.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.VISIBLE);
                                break;
                            // A full download queue shows a toast and puts the icon back to the
                            // not-downloaded state.
                            case SLOTS_FULL:
                                if(lessonStatus.equals(AudioDownloadManager.Status.SLOTS_FULL)) {
                                    Toast.makeText(getContext(), "Too many downloads in progress, please wait...", Toast.LENGTH_SHORT).show();
                                }
                                mDownload.setImageResource(R.drawable.ic_download);
                                mDownload.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                break;
                            // Any other status, such as NOT_DOWNLOADED, leaves the icon and
                            // spinner as they were.
                            default:
                                break;
                        }
                    }
                });

                mFavorite.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The callback returns the favorite state after the toggle: true means the
                        // lesson is now a favorite, so the filled icon is shown.
                        boolean added = mClickCallback.onFavoriteClicked(mLesson);
                        if (added) {
                            mFavorite.setImageResource(R.drawable.ic_favorite_filled);
                        } else {
                            mFavorite.setImageResource(R.drawable.ic_favorite);
                        }
                    }
                });
            }

            /**
             * After notifying the callback, marks the lesson read in memory and rebinds every row,
             * so onBindViewHolder hides its unread marker. SetLessonOpened then saves the change
             * in the background.
             */
            @Override
            public void onClick(View view) {
                mClickCallback.onRowClicked(mLesson);
                mLesson.setReadFromMain(true);
                mAdapter.notifyDataSetChanged();
                new SetLessonOpened().execute(mLesson);
            }

            public void setLesson(Lesson lesson) {
                mLesson = lesson;
            }
        }

        @Override
        public int getItemCount() {
            return (mLessons != null) ? mLessons.getLessons().size() : 0;
        }

        @Override
        public void onBindViewHolder(LessonHolder holder, int position) {
            // Holders are reused, so every view's state is set here. The download icon is reset
            // first because the status switch below does not always change it.
            Lesson lesson = mLessons.getLessons().get(position);
            holder.setLesson(lesson);
            holder.mName.setText(lesson.getTitle());
            holder.mSummary.setText(lesson.getSummary());
            holder.mDownload.setImageResource(R.drawable.ic_download);
            holder.mReadFromMain.setVisibility(lesson.isReadFromMain() ? View.INVISIBLE : View.VISIBLE);

            // Favorites are stored as id strings, so a lesson with id 42 is looked up as "42".
            boolean fav = BEPApp.getAPP().getContentManager().getFavorites().contains(String.valueOf(lesson.getId()));
            if(fav) {
                holder.mFavorite.setImageResource(R.drawable.ic_favorite_filled);
            } else {
                holder.mFavorite.setImageResource(R.drawable.ic_favorite);
            }
            // An empty media string means the lesson has no audio. The download button is made
            // INVISIBLE rather than GONE, so the row layout keeps its space. getMedia() must not
            // return null.
            if (lesson.getMedia().equals("")) {
                holder.mDownload.setVisibility(View.INVISIBLE);
                holder.mProgressBar.setVisibility(View.GONE);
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
                    // Other statuses, such as SLOTS_FULL, keep the visibility left over from the
                    // holder's previous lesson.
                    default:
                        break;
                }
            }
        }

        @Override
        public PurchasedAdapter.LessonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_lesson,
                            parent, false);
            return new LessonHolder(v);
        }

        /**
         * Replaces the whole data set and redraws every row. There is no diff.
         */
        public void setData(Lessons l) {
            mLessons = l;
            notifyDataSetChanged();
        }
    }

    /**
     * Created in onFinishInflate. Row clicks, download callbacks and the purchase handlers all use
     * it, so it must exist before any of them run.
     */
    private PurchasedAdapter mAdapter;
    /**
     * Null until setClickCallback is called. All three row listeners dereference it without a
     * check.
     */
    private LessonClickCallback mClickCallback;

    private RecyclerView mRecyclerView;

    private TextView mEmpty;
    private Button mRestore;

    /**
     * Runs on the main thread because the history callbacks post it there. Each SKU of each record
     * goes to the content manager, then purchased lessons are reloaded from the database and the
     * list replaces the empty text and restore button. For example, one record with SKUs ["a","b"]
     * makes two loadPurchasedSkusFromGoogle calls and one reload. An empty list changes nothing,
     * so the restore button stays visible.
     */
    private void handlePurchases(List<PurchaseHistoryRecord> purchases)  {
        if (purchases.size() > 0) {
            for (PurchaseHistoryRecord purchase : purchases) {
                List<String> skus = purchase.getSkus();
                for (String sku:skus) {
                    BEPApp.getAPP().getContentManager().loadPurchasedSkusFromGoogle(sku);
                }
            }
            Log.d(TAG, "");
            mAdapter.setData(BEPApp.getAPP().getDBHelper().getPurchasedLessons());
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);
            mRestore.setVisibility(View.GONE);
        }
    }

    /**
     * Only PURCHASED purchases count, so pending ones are skipped. A monthly or yearly
     * subscription SKU, matched ignoring case, sets the valid-subscription flag. Nothing here ever
     * clears that flag. purchases must not be null, because isEmpty is called on it directly.
     */
    private void handlePurchasesAcknowledgments(List<Purchase> purchases)  {
        if (!purchases.isEmpty()) {
            for (int i = 0; i < purchases.size() ; i++) {
                Purchase purchase = purchases.get(i);
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    for (String sku : purchase.getSkus()) {
                        if(sku.equalsIgnoreCase("subscription_yearly")){
                            Log.d(TAG, "User has a valid 1 year in app purchase subscription");
                            BEPApp.getAPP().getContentManager().setValidSubscription(true);
                        }
                        if(sku.equalsIgnoreCase("subscription_monthly")){
                            Log.d(TAG, "User has a valid 1 month in app purchase subscription");
                            BEPApp.getAPP().getContentManager().setValidSubscription(true);
                        }
                    }
                    // Play Billing reverses purchases that are never acknowledged. Each purchase
                    // that is not yet acknowledged is acknowledged by its token.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                int responseCode = billingResult.getResponseCode();
                            }
                        };
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    }
                }
            }
        }
    }

    /**
     * Runs from onFinishInflate and each time the view becomes visible. The null check means only
     * the first call builds and connects the client, and later calls do nothing. The connection
     * result is only logged, and a disconnect does not trigger a reconnect.
     */
    public void initialize() {
        if (billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(mainActivity);
            billingClient = builder.setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    // New purchases get their SKUs recorded here, but the list is not reloaded,
                    // unlike in handlePurchases. The whole list then goes to
                    // handlePurchasesAcknowledgments, which does its own PURCHASED filtering.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {

                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            List<String> skus = purchase.getSkus();
                            for (String sku:skus) {
                                BEPApp.getAPP().getContentManager().loadPurchasedSkusFromGoogle(sku);
                            }
                        }
                        handlePurchasesAcknowledgments(purchases);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // The user cancelled the purchase flow.
                        Log.d(TAG, "onPurchasesUpdated() response: User cancelled" + billingResult.getResponseCode());
                    }
                }
            }).enablePendingPurchases().build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "BillingSetup Successfully Done.");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "BillingServiceDisconnected");
                }
            });
        }
    }

    /**
     * Registers for download-completion updates, paired with the unregister in
     * onDetachedFromWindow. It also reloads purchased lessons each time the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BEPApp.getAPP().getAudioDownloadManager().registerUpdateCallback(mUpdateUICallback);

        new FetchPurchasedLessons().execute();
    }

    /**
     * Only the restore button triggers this. It runs four independent async queries, and their
     * results can arrive in any order. History results are posted to the main looper because
     * handlePurchases changes views. Current-purchase results go straight to
     * handlePurchasesAcknowledgments on whatever thread delivers them. Any response code is passed
     * through, with no check of the list.
     */
    void onBillingInitialized() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                    new Handler(Looper.getMainLooper())
                            .post(() -> handlePurchases(purchasesList));
                }
            }
        });

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                    new Handler(Looper.getMainLooper())
                            .post(() -> handlePurchases(purchasesList));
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

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BEPApp.getAPP().getAudioDownloadManager().unregisterUpdateCallback(mUpdateUICallback);
    }

    /**
     * Any finished download rebinds every row, so each visible lesson reads its status again
     * through lessonStatus.
     */
    private AudioDownloadManager.UpdateUICallback mUpdateUICallback =
            new AudioDownloadManager.UpdateUICallback() {
                @Override
                public void onAudioDownloadComplete() {
                    mAdapter.notifyDataSetChanged();
                }
            };

    /**
     * Binds the views and creates the adapter. This must happen before onAttachedToWindow starts
     * FetchPurchasedLessons, whose onPostExecute uses mAdapter, mEmpty and mRecyclerView. Calling
     * initialize() here ensures billingClient exists before the restore button can be clicked.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEmpty = findViewById(R.id.empty);
        mRestore = findViewById(R.id.restore);
        mRestore.setOnClickListener(mOnClickListener);

        mRecyclerView = findViewById(R.id.lessons_list);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.addItemDecoration(new DividerItemDecorator(getContext()));
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PurchasedAdapter();
        mRecyclerView.setAdapter(mAdapter);

        initialize();
    }

    /**
     * Tries to build the billing client whenever the view is shown. Once the client exists this
     * does nothing.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            initialize();
        }
    }

    /**
     * The restore button starts the billing queries in onBillingInitialized.
     */
    private View.OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onBillingInitialized();
        }
    };

    public void setClickCallback(LessonClickCallback clickCallback) {
        mClickCallback = clickCallback;
    }



    /**
     * Reads purchased lessons from the database on a background thread, then updates the views on
     * the main thread in onPostExecute. The Lessons returned must not be null.
     */
    private class FetchPurchasedLessons extends AsyncTask<String, String, Lessons> {

        @Override
        protected Lessons doInBackground(String... strings) {
            return BEPApp.getAPP().getDBHelper().getPurchasedLessons();
        }

        @Override
        protected void onPostExecute(Lessons lessons) {
            super.onPostExecute(lessons);
            // Only a non-empty result replaces the adapter data. An empty result keeps the
            // previous rows and leaves the visibility set by the layout or by handlePurchases
            // unchanged.
            if (lessons.getLessons().size() > 0) {
                mAdapter.setData(lessons);
                mEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "FetchPurchasedLessons");
        }
    }
}
