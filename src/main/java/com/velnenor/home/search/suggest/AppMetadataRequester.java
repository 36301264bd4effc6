/*
 * Fetches app recommendations page by page from an HTTPS app metadata endpoint on a background
 * AsyncTask, leaving out packages already shown or dismissed. request cancels any running task and
 * starts a SearchTask at the saved page. The task's callback stores the next page and clears
 * mRequesting before handing the results on, so the next request continues where this one stopped.
 * Within a task, pages are fetched until enough results are gathered, a page comes back empty, the
 * task is cancelled or 25 pages have been tried. Each page gets up to three retries on
 * IOException.
 */
package com.velnenor.home.search.suggest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeTrafficStats;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;

/**
 * Requester for app recommendations from the online app metadata API.
 *
 * Uses an AsyncTask for the blocking network calls and retries failed fetches.
 */
public final class AppMetadataRequester implements Requester {
    /**
     * Callback for each requester to retrieve the data
     */
    interface RequesterCallback {
        void onRequestFinished(int page, List<SuggestionEntry> results);
    }

    /**
     * Fifteen seconds in milliseconds, used as both the connect timeout and the read timeout.
     */
    static final int TIMEOUT = (int)TimeUnit.SECONDS.toMillis(15);
    private SearchTask mSearchTask;
    /**
     * The next page to ask for; it changes only through the task callback.
     */
    int mPage = 0;
    /**
     * Flag to keep track if the requester is in the middle of a request
     */
    boolean mRequesting;

    @Override
    public void cancel() {
        // A finished task is neither cancelled nor cleared, and mRequesting is reset only when a
        // running task is cancelled.
        if (mSearchTask != null &&
            mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSearchTask.cancel(true);
            mSearchTask = null;
            mRequesting = false;
        }
    }

    @Override
    public boolean isRequesting() {
        return mRequesting;

    }

    @Override
    public void request(Context context, final List<SuggestionEntry> existingEntries, final SuggestionRequestCallback callback) {
        mRequesting = true;
        // A running task that is cancelled gets onCancelled from AsyncTask instead of
        // onPostExecute.
        cancel();
        // The new task starts at mPage, so paging continues after the last page a previous task
        // advanced past.
        mSearchTask = new SearchTask(context, existingEntries, mPage, new RequesterCallback() {
            @Override
            public void onRequestFinished(int page, List<SuggestionEntry> results) {
                mRequesting = false;
                mPage = page;
                callback.onSuggestionRequestCompleted(results);
            }
        });
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static final class SearchTask extends AsyncTask<Void, Void, List<SuggestionEntry>> {
        private final RequesterCallback mCallback;
        private final List<SuggestionEntry> mExistingEntries;
        private final String mApiKey;
        private final int mMinimumAmountToFetch;
        @SuppressLint("StaticFieldLeak")
        private final Context mContext;
        private int mPage;

        public SearchTask(Context context, List<SuggestionEntry> existingEntries, int nextPage, RequesterCallback callback) {
            // Only the application context is kept, so the task never holds an activity.
            mContext = context.getApplicationContext();
            mCallback = callback;
            mPage = nextPage;
            // The target number of new recommendations, which is also sent to the server as the
            // page size.
            mMinimumAmountToFetch = context.getResources().getInteger(R.integer.search_min_number_online_recommendations);
            mExistingEntries = existingEntries;
            // The key is read on the calling thread, and the first use decrypts it there.
            mApiKey = ApiConstants.getKey(context);
        }

        private static List<String> convertToPackageNames(List<SuggestionEntry> existingEntries) {
            List<String> appPackageNames = new ArrayList<>(existingEntries.size());
            for (SuggestionEntry entry : existingEntries) {
                appPackageNames.add(entry.mPackageName);
            }
            return appPackageNames;
        }

        @Override
        protected List<SuggestionEntry> doInBackground(Void... params) {
            final int retryLimit = 3;
            List<SuggestionEntry> results = new ArrayList<>(mMinimumAmountToFetch);
            AppMetadataQuery query = new AppMetadataQuery(mContext, "recommend");
            query.mQueryParts.put("size", String.valueOf(mMinimumAmountToFetch));
            // Dismissed package names are read on the background thread and merged with the
            // packages already shown into one exclusion list.
            List<String> dismissedRecommendations = StorageManager.getDismissedAppManager(mContext).mStorage
                    .getDismissedRecommendations();
            List<String> shownRecommendationPackageNames = new ArrayList<>(mExistingEntries.size() + dismissedRecommendations.size());
            shownRecommendationPackageNames.addAll(convertToPackageNames(mExistingEntries));
            shownRecommendationPackageNames.addAll(dismissedRecommendations);
            // Tags this thread's network traffic with 11 for TrafficStats and keeps the previous
            // tag, which is restored in finally.
            final int callingTag = HomeTrafficStats.getAndSetThreadStatsTag(11);

            int maxFetchLimit = 25;
            try {
                // All entries that pass on a page are added, so the total can exceed the minimum.
                // For example, with a minimum of 10 and pages that each give 4 new apps, three
                // pages run and 12 results come back.
                for (int fetchCount = 0;
                     results.size() < mMinimumAmountToFetch && !isCancelled() && fetchCount < maxFetchLimit;
                     fetchCount++) {
                    query.mQueryParts.put("page", String.valueOf(mPage));
                    List<SuggestionEntry> resultsPage = null;
                    int retryCount = 0;
                    // fetch never returns null, so the loop repeats only after an IOException. It
                    // sleeps 100, 200 and 300 ms after the first three failures, and the fourth
                    // failure is rethrown, ending all paging.
                    do {
                        try {
                            Log.w("AppMetadataRequester", "AppMetaData fetch starts");
                            resultsPage = fetch(query);
                        } catch (IOException e) {
                            if (++retryCount > retryLimit) {
                                throw e;
                            } else {
                                SystemClock.sleep(100 * retryCount);
                            }
                        }
                    } while (resultsPage == null);
                    // An empty page, which includes any non-200 response, ends paging without
                    // advancing mPage.
                    if (resultsPage.isEmpty()) {
                        break;
                    }
                    // The page goes through OnlineSuggestionsModel.filterInstalledApps before the
                    // shown and dismissed packages are taken out.
                    resultsPage = OnlineSuggestionsModel.filterInstalledApps(mContext, resultsPage);
                    if (shownRecommendationPackageNames.isEmpty()) {
                        results.addAll(resultsPage);
                    } else {
                        for (SuggestionEntry suggestionEntry : resultsPage) {
                            // Packages added here are not put into the exclusion list, so the same
                            // package on a later page is added again.
                            if (!shownRecommendationPackageNames.contains(suggestionEntry.mPackageName)) {
                                results.add(suggestionEntry);
                            }
                        }
                    }
                    // mPage moves on only after a non-empty page, so it ends as the first page not
                    // yet consumed, and the callback receives that value.
                    mPage++;
                }
            } catch (InterruptedIOException | UnknownHostException | SSLHandshakeException | ConnectException |
                     NoRouteToHostException e) {
                // expected connectivity failures, not tracked
                Log.i("AppMetadataRequester", "AppMetaData fetch failed", e);
            } catch (IOException e) {
                // unexpected failure, tracked as a non-fatal exception
                Log.w("AppMetadataRequester", "AppMetaData fetch failed", e);
                // Only IOExceptions outside the connectivity types caught above are reported as
                // non-fatal exceptions.
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            } finally {
                // The earlier traffic tag is restored even when an exception ends the loop.
                TrafficStats.setThreadStatsTag(callingTag);
            }

            // After a failure, the results gathered so far are still returned.
            return results;
        }

        private List<SuggestionEntry> fetch(AppMetadataQuery query) throws IOException {
            List<SuggestionEntry> list = null;
            HttpsURLConnection urlConnection = null;
            try {
                final Uri.Builder builder = new Uri.Builder();
                builder.scheme("https")
                        .authority(query.mURL)
                        .appendPath("v1")
                        .appendPath("apps")
                        .appendPath(query.mQueryType);

                // The two operator codes are sent together only when mcc is known; cc is added on
                // its own check.
                if (query.mCountry.mcc != null) {
                    builder.appendQueryParameter("mcc", query.mCountry.mcc);
                    builder.appendQueryParameter("mnc", query.mCountry.mnc);
                }
                if (query.mCountry.cc != null) {
                    builder.appendQueryParameter("cc", query.mCountry.cc);
                }

                // The query parts include the size and page values set in doInBackground.
                for (Map.Entry<String, String> queryEntry : query.mQueryParts.entrySet()) {
                    builder.appendQueryParameter(queryEntry.getKey(), queryEntry.getValue());
                }
                URL url = new URL(builder.build().toString());

                String apiKey = mApiKey;
                urlConnection = (HttpsURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                Locale locale = Locale.getDefault();
                // For example, language "en" with country "US" gives "en_US", and an empty country
                // gives "en_".
                urlConnection.addRequestProperty("Accept-Language", locale.getLanguage()+"_"+locale.getCountry());
                urlConnection.addRequestProperty("Api-Key", apiKey);
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setReadTimeout(TIMEOUT);

                urlConnection.connect();

                // Any status other than 200 results in an empty list rather than an exception.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    list = readData(urlConnection);
                }
            } finally {
                if (urlConnection != null) {
                    // Disconnecting in finally releases the connection on both success and
                    // failure.
                    urlConnection.disconnect();
                }
            }
            return list != null ? list : Collections.<SuggestionEntry>emptyList();
        }

        private List<SuggestionEntry> readData(HttpsURLConnection urlConnection) throws IOException {
            List<SuggestionEntry> list = null;
            try (InputStream inputStream = urlConnection.getInputStream()) {
                String json = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                // A cancellation during the download skips parsing and yields an empty list, which
                // also ends the paging loop.
                if (!isCancelled()) {
                    list = AppMetadataParser.parse(json);
                }
            }
            return list != null ? list : Collections.<SuggestionEntry>emptyList();
        }

        @Override
        protected void onPostExecute(List<SuggestionEntry> suggestionEntries) {
            // Runs on the main thread and passes the first unconsumed page along with the results.
            mCallback.onRequestFinished(mPage, suggestionEntries);
        }

        @Override
        protected void onCancelled(List<SuggestionEntry> entries) {
            // A cancelled task always reports an empty list, along with whatever page it had
            // reached.
            mCallback.onRequestFinished(mPage, Collections.<SuggestionEntry>emptyList());
        }
    }
}
