/*
 * Builds the app's HTTP access as two Retrofit stacks: one for the membership access check and one
 * shared by the topic, lesson and file-download services. Both OkHttp clients stamp every request
 * with a User-Agent built from app and device details, but only the content client also logs
 * requests. Both stacks run callbacks on the main looper through a Handler, and each base URL can
 * be overridden by a system property. Every public method just returns an unexecuted Call, which
 * the caller must enqueue or execute.
 */
package com.norsatix.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norsatix.android.model.CheckAccess;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();

    private static final String BASE_AMEMBERS_API = "https://members.example/";
    private static final String BASE_LESSONS_API = "https://lessons.example/";

    private static final String AMEMBERS_API_KEY = "YOUR_AMEMBER_API_KEY";

    private CheckAccessService mCheckAccessService;
    private GetTopicsService mGetContentService;
    private DownloadFileService mDownloadFileService;

    public ApiClient() {
        // Retrofit callbacks on the main thread (a device does this already; Robolectric does not)
        Executor mainThread = new Handler(Looper.getMainLooper())::post;

        // BASIC logs only the request line and the response code and size, not headers or bodies.
        // Because it is added before the User-Agent interceptor, it sees each request before that
        // header is set.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(new RequestTokenInterceptor())
                .build();

        // Login, password and API key travel in the query string, so this client does not log requests
        OkHttpClient amembersClient = new OkHttpClient.Builder()
                .addInterceptor(new RequestTokenInterceptor())
                .build();

        // Date fields in membership responses are parsed as plain dates, such as 2024-01-31.
        Gson amembersGson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();

        mCheckAccessService = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(amembersGson))
                .baseUrl(System.getProperty("norsatix.members.api", BASE_AMEMBERS_API))
                .callbackExecutor(mainThread)
                .client(amembersClient)
                .build()
                .create(CheckAccessService.class);

        // Content responses carry timestamps with a time part, so they need a different Gson than
        // the membership stack.
        Gson getContentGson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();

        // The topic and download services share this one instance, so they share its client, base
        // URL and converter.
        Retrofit getContentRetrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(getContentGson))
                .baseUrl(System.getProperty("norsatix.lessons.api", BASE_LESSONS_API))
                .callbackExecutor(mainThread)
                .client(httpClient)
                .build();

        mGetContentService = getContentRetrofit.create(GetTopicsService.class);
        // Downloads pass a full URL through @Url, which replaces the base URL, and return the raw
        // ResponseBody without Gson conversion.
        mDownloadFileService = getContentRetrofit.create(DownloadFileService.class);
    }

    public Call<CheckAccess> checkAccess(String amembLog, String amembPass) {
        // The stored key is sent with the credentials as the _key query parameter on every check.
        return mCheckAccessService.checkAccess(AMEMBERS_API_KEY, amembLog, amembPass);
    }

    public Call<Topics> getTopics() {
        return mGetContentService.getTopics();
    }

    public Call<Lessons> getAllLessons() {
        return mGetContentService.getAllLessons();
    }

    /**
     * The value is sent unchanged as the modifiedsince query parameter. getAllLessons calls the
     * same endpoint without it.
     */
    public Call<Lessons> getLessons(String modifiedSince) {
        return mGetContentService.getLessons(modifiedSince);
    }

    public Call<ResponseBody> downloadFile(String fileUrl) {
        return mDownloadFileService.downloadFile(fileUrl);
    }

    /**
     * Sets the User-Agent header on every request, replacing any value the request already had.
     */
    private static class RequestTokenInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request().newBuilder()
                    .header("User-Agent", getUserAgent())
                    .build();

            // getUserAgent is evaluated a second time here just for the debug log, so each request
            // builds the string twice.
            Log.d(TAG, "Applying User Agent header..." + getUserAgent());

            return chain.proceed(request);
        }

        @NonNull
        private static String getUserAgent () {
            StringBuilder ua = new StringBuilder();

            ua.append("BizPod ");

            try {
                PackageInfo pInfo =
                        BEPApp.getAPP().getPackageManager().getPackageInfo(BEPApp.getAPP().getPackageName(), 0);
                ua.append(pInfo.versionName);

                ua.append(";");
                ua.append("Android ").append(Build.VERSION.RELEASE);
                ua.append(";");
                ua.append(Build.MANUFACTURER + "/" + Build.MODEL);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return ua.toString();
        }

    }

    public interface CheckAccessService {
        /**
         * The leading slash makes each path resolve from the host root, so any path in the base
         * URL is dropped.
         */
        @GET("/aMember/api/check-access/by-login-pass")
        Call<CheckAccess> checkAccess(@Query("_key") String apiKey, @Query("login") String amembLog, @Query("pass") String amembPass);
    }

    public interface GetTopicsService {
        @GET("/api/lessons_categories_get.php")
        Call<Topics> getTopics();

        @GET("/api/lessons_jsonLOZ2017.php")
        Call<Lessons> getLessons(@Query("modifiedsince") String modifiedSince);

        @GET("/api/lessons_jsonLOZ2017.php")
        Call<Lessons> getAllLessons();
    }

    public interface DownloadFileService {
        @GET
        Call<ResponseBody> downloadFile(@Url String fileUrl);
    }
}
