/*
 * Shared setup for the analytics upload connections. It configures a POST with timeout, user agent
 * and keep-alive from the work input Data, and sets a header telling the server whether the body
 * is encoded. Both uploaders call DefaultPOST before writing their body.
 */
package com.renvolix.analytics;

import androidx.work.Data;

import javax.net.ssl.HttpsURLConnection;

class FlushHttpsConnSetup
{
    public static HttpsURLConnection DefaultPOST(HttpsURLConnection httpsUrlConnection, float connectionTimeoutInSeconds, Data workInputData, long contentLength) throws Exception
    {
        // The timeout is given in seconds as a float and truncated to milliseconds; for example,
        // 15.0 becomes 15000 and 2.5 becomes 2500.
        int timeoutInMs = (int)(connectionTimeoutInSeconds * 1000);
        httpsUrlConnection.setConnectTimeout(timeoutInMs);
        httpsUrlConnection.setRequestMethod("POST");
        httpsUrlConnection.setRequestProperty("User-Agent", workInputData.getString(AnalyticsBridge.UserAgentKey));
        httpsUrlConnection.setDoOutput(true);
        httpsUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        // Fixed-length streaming is used only for a positive length. A zero-length body leaves the
        // connection's default behaviour in place.
        if(contentLength > 0)
        {
            httpsUrlConnection.setFixedLengthStreamingMode(contentLength);
        }

        return httpsUrlConnection;
    }

    public static HttpsURLConnection SetEncoded(HttpsURLConnection httpsUrlConnection, String encValue) throws Exception
    {
        // Callers pass the text "true" or "false".
        httpsUrlConnection.setRequestProperty("Content-Encoded", encValue);
        return httpsUrlConnection;
    }
}
