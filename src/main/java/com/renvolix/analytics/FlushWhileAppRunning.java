/*
 * WorkManager job that uploads analytics batches while the app runs, pulling each batch from
 * AnalyticsBridge.FlushCallback. It keeps looping while AnalyticsBridge.InFlush is true and the
 * callback reports data. Each batch is posted as JSON, and the callback's answer to
 * OnDataSendComplete decides the next step. The callback's data check ending up false clears the
 * shared flush state through AnalyticsBridge.
 */
package com.renvolix.analytics;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FlushWhileAppRunning extends Worker
{
    private static final String TAG = "FlushWhileAppRunning";
    private static final float ConnectionTimeoutInSeconds = 15.0f;

    public FlushWhileAppRunning(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        Data workInputData = getInputData();
        if(workInputData == null) {
            Log.w(TAG, "Null InputData. Trigger retry");
            return Result.retry();
        }

        final float connectionTimeout = workInputData.getFloat(AnalyticsBridge.ConnectionTimeoutDataKey,
                ConnectionTimeoutInSeconds);

        final boolean isDebug = workInputData.getBoolean(
                AnalyticsBridge.DebugEnabledDataKey,
                false);

        // The loop has three exits: flushing stopped, no data left, or a send the callback
        // accepted. Any other outcome goes round again straight away.
        while(true) {
            if (!AnalyticsBridge.InFlush) {
                LogDebug(isDebug, "Stopping work because not in flush");
                return Result.success();
            }

            // Once InFlush has been checked true, this relies on FlushCallback having been set
            // alongside it by SetupWorkerForAppRunning.
            if (AnalyticsBridge.FlushCallback.HasData()) {
                byte[] sendData = AnalyticsBridge.FlushCallback.GetData();
                String md5 = AnalyticsBridge.FlushCallback.GetDataMd5();
                // A batch missing its data or its hash is not sent. The loop restarts at the
                // InFlush check.
                if(sendData == null || md5 == null)
                {
                    LogDebug(isDebug, "data or md5 is null. Not sending to server");
                    continue;
                }

                boolean sendSuccess = SendDataToServer(sendData, md5, connectionTimeout, isDebug);
                // When the callback returns true, the run ends with retry, so WorkManager runs the
                // job again after its backoff to take the next batch. When it returns false, the
                // loop continues at once.
                if (sendSuccess)
                    return Result.retry();
            } else {
                // Running out of data clears InFlush and FlushCallback, so the loop stops here and
                // later sends skip their callbacks until flushing is set up again.
                LogDebug(isDebug, "Stopping work analytics has no data");
                AnalyticsBridge.StopWorkerForAppRunning();
                return Result.success();
            }
        }
    }

    /**
     * Its result is whatever OnDataSendComplete returns, or false if flushing was stopped during
     * the send.
     */
    boolean SendDataToServer(byte [] sendData, String md5, float connectionTimeoutSeconds, boolean isDebug)
    {
        Data workInputData = getInputData();
        Uri urlUri = Uri.parse(workInputData.getString(AnalyticsBridge.UrlDataKey));

        LogDebug(isDebug, "Sending data: " + sendData.length +
                " with hash " + md5 + " to URL " + urlUri.toString());

        // InFlush is checked again here because StopWorkerForAppRunning may have cleared the
        // callback since the loop's check.
        if(AnalyticsBridge.InFlush)
        {
            AnalyticsBridge.FlushCallback.OnDataSendStarted();
        }

        // On an exception, the status stays 0 and the error holds the exception message. On a
        // completed request, the error stays empty and the status is the server's code.
        int statusCode = 0;
        String error = "";

        HttpsURLConnection httpsUrlConnection = null;
        try
        {
            URL url = new URL(urlUri.toString());
            httpsUrlConnection = (HttpsURLConnection)url.openConnection();
            httpsUrlConnection = FlushHttpsConnSetup.DefaultPOST(httpsUrlConnection, connectionTimeoutSeconds, getInputData(), sendData.length);
            httpsUrlConnection.setRequestProperty("Content-Type", "application/json");

            OutputStream os = httpsUrlConnection.getOutputStream();
            os.write(sendData);
            os.flush();
            os.close();

            statusCode = httpsUrlConnection.getResponseCode();
            LogDebug(isDebug, "Send data complete with statusCode " + statusCode);

        } catch (Exception e) {
            if(httpsUrlConnection != null)
            {
                httpsUrlConnection.disconnect();
            }
            error = e.getMessage();
            Log.e(TAG, "Exception while trying to send to server" + error);
        }

        // The callback receives every outcome, including non-200 codes and exceptions, and decides
        // alone whether the batch counts as delivered.
        if(AnalyticsBridge.InFlush)
        {
            return AnalyticsBridge.FlushCallback.OnDataSendComplete(statusCode, error);
        }

        return false;
    }

    void LogDebug(boolean isDebug, String debugText)
    {
        if(isDebug)
        {
            Log.d(TAG, debugText);
        }
    }
}
