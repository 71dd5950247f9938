/*
 * Entry point called from the Unity side to schedule WorkManager jobs that upload analytics
 * events. One job uploads event files stored on disk while the app is closed. The other pulls
 * batches through a callback while the app runs. The running-app job shares two static fields with
 * FlushWhileAppRunning: InFlush and FlushCallback. Setting them up before enqueueing, and clearing
 * them through StopWorkerForAppRunning, is what starts and ends that worker's loop. A separate
 * helper reports the device locale's upper-case three-letter country code.
 */
package com.renvolix.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class AnalyticsBridge
{
    private static final String TAG = "AnalyticsBridge";

    /**
     * These keys name the entries in the work input Data. Both workers and FlushHttpsConnSetup
     * read them back, so renaming one here changes what every reader finds.
     */
    public static final String UrlDataKey = "url";
    public static final String UserAgentKey = "useragent";

    public static final String EventsDirectoryDataKey = "analytics_directory";
    public static final String MaxChunksDataKey = "max_chunks";
    public static final String ConnectionTimeoutDataKey = "timeout";
    public static final String DebugEnabledDataKey = "debug";

    /**
     * Unique work names. Each scheduling call replaces any pending job under the same name instead
     * of adding a second one.
     */
    private static final String WorkRequestTagAppClosed = "SyboAnalyticsWorker_AppClosed";
    private static final String WorkRequestTagAppRunning = "SyboAnalyticsWorker_AppRunning";

    private static final int WorkInitialDelayInMinutes = 10;

    /**
     * Read by FlushWhileAppRunning on every loop pass. InFlush false makes the worker end
     * successfully and makes SendDataToServer skip both callback notifications.
     */
    public static boolean InFlush;
    public static FlushWhileRunningCallback FlushCallback;

    public static void SetupWorkerForAppClosed(String endPointUrl, String userAgent, String eventsDirectory,
                                               int maxBufferChunks, float connectionTimeoutSeconds,
                                               boolean isDebug)
    {
        // Needs a live Unity activity to reach the application context. The WorkManager instance
        // is tied to the application rather than the activity.
        Context ctx = UnityPlayer.currentActivity.getApplication();

        WorkManager wmInstance = WorkManager.getInstance(ctx);

        Constraints workConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data workInputData = new Data.Builder()
                .putString(UrlDataKey, endPointUrl)
                .putString(EventsDirectoryDataKey, eventsDirectory)
                .putInt(MaxChunksDataKey, maxBufferChunks)
                .putFloat(ConnectionTimeoutDataKey, connectionTimeoutSeconds)
                .putBoolean(DebugEnabledDataKey, isDebug)
                .putString(UserAgentKey, userAgent)
                .build();

        // The first attempt waits 10 minutes and runs only with a connected network. Retries back
        // off exponentially, starting at WorkManager's minimum backoff.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FlushWhileAppClosed.class)
                .setConstraints(workConstraints)
                .setInputData(workInputData)
                .setInitialDelay(WorkInitialDelayInMinutes, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                .build();

        // With REPLACE, calling this again cancels the pending job and restarts the 10-minute
        // delay. Repeated calls therefore keep pushing the upload later.
        wmInstance.enqueueUniqueWork(
                WorkRequestTagAppClosed,
                ExistingWorkPolicy.REPLACE,
                request);
    }

    /* Android only.
        It registers a callback so that events can be flushed while the app is running.
     */
    public static void SetupWorkerForAppRunning(String endPointUrl, String userAgent, FlushWhileRunningCallback flushCallback, float connectionTimeoutSeconds, boolean isDebug)
    {
        Context ctx = UnityPlayer.currentActivity.getApplication();

        WorkManager wmInstance = WorkManager.getInstance(ctx);

        Constraints workConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data workInputData = new Data.Builder()
                .putString(UrlDataKey, endPointUrl)
                .putBoolean(DebugEnabledDataKey, isDebug)
                .putFloat(ConnectionTimeoutDataKey, connectionTimeoutSeconds)
                .putString(UserAgentKey, userAgent)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FlushWhileAppRunning.class)
                .setConstraints(workConstraints)
                .setInputData(workInputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                .build();

        // Both statics are set before enqueueing so they are already in place when the worker
        // first runs.
        FlushCallback = flushCallback;
        InFlush = true;

        wmInstance.enqueueUniqueWork(
                WorkRequestTagAppRunning,
                ExistingWorkPolicy.REPLACE,
                request);
    }

    /**
     * Clearing InFlush is what the worker checks to stop. FlushCallback becomes null, so the flag
     * must stay false while it is null.
     */
    public static void StopWorkerForAppRunning()
    {
        InFlush = false;
        FlushCallback = null;
    }

    public static String GetCountryISO3CodeUpper()
    {
        String iso3CountryCode = "";

        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            // Below API 24 the single deprecated locale field is used. From API 24 on, the first
            // entry of the locale list is used.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                iso3CountryCode = context.getResources().getConfiguration().locale.getISO3Country().toUpperCase();
            }
            else
            {
                iso3CountryCode = context.getResources().getConfiguration().getLocales().get(0).getISO3Country().toUpperCase();
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception while trying to determine if user is SEA region." + ex.getMessage());
            return "";
        }

        if(iso3CountryCode != null)
        {
            return iso3CountryCode;
        }

        return "";
    }

    public interface FlushWhileRunningCallback
    {
        boolean HasData();
        byte[] GetData();
        String GetDataMd5();

        void OnDataSendStarted();
        boolean OnDataSendComplete(int statusCode, String error);
    }
}
