/*
 * WorkManager job that uploads stored analytics files once the app is no longer running. It finds
 * chunk and buffer files under the directory named in the input data. It sends numbered chunks in
 * index order and then the buffer file, each as its own HTTPS POST. A file is deleted only after
 * the server answers HTTP 200. Any failed upload makes the job return retry, so later runs pick up
 * the files that remain, using the backoff set when the job was scheduled.
 */
package com.renvolix.analytics;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class FlushWhileAppClosed extends Worker
{
    private static final String TAG = "FlushWhileAppClosed";
    private static final String AnalyticsEventEncryptedDirectoryName = "enc";
    private static final String AnalyticsChunkFileNamePart = "Sybo_Analytics_Chunk_";
    private static final String AnalyticsBufferFileName = "Sybo_Analytics_Buffer.log";
    private static final float ConnectionTimeoutInSeconds = 15.0f;
    public FlushWhileAppClosed(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // A non-null Unity activity means the app is still running. The run is deferred with
        // retry, so the closed-app upload waits until the activity is gone.
        if(UnityPlayer.currentActivity != null) {
            return Result.retry();
        }

        Data workInputData = getInputData();
        // Missing input data is also treated as a temporary failure and retried rather than given
        // up.
        if(workInputData == null) {
            Log.w(TAG, "Null InputData. Trigger retry");
            return Result.retry();
        }

        final float connectionTimeout = workInputData.getFloat(AnalyticsBridge.ConnectionTimeoutDataKey,
                ConnectionTimeoutInSeconds);

        final boolean isDebug = workInputData.getBoolean(
                AnalyticsBridge.DebugEnabledDataKey,
                false);

        // Lookup errors, such as a missing directory, come back as an empty list, so this run then
        // ends successfully without sending anything.
        ArrayList<File> allEventsFiles = GetAnalyticsEventFiles();
        if(allEventsFiles.isEmpty())
        {
            LogDebug(isDebug,"no files in cache. stopping work");
            return Result.success();
        }

        // With the default of 0 no chunks are sent, and only the buffer file is tried. For
        // example, 3 checks the names for indices 0, 1 and 2 in that order, and skips any that are
        // absent.
        int maxBufferChunks = workInputData.getInt(AnalyticsBridge.MaxChunksDataKey, 0);
        for(int chunkIdx = 0; chunkIdx < maxBufferChunks; ++chunkIdx)
        {
            String currentChunkFileName = GetChunkFileName(chunkIdx);
            // GetFileEndingWithFromList returns the first match in list order. If two
            // subdirectories hold the same chunk name, only the first one listed is sent in this
            // run.
            File currentChunkFile = GetFileEndingWithFromList(currentChunkFileName, allEventsFiles);
            if(currentChunkFile != null)
            {
                LogDebug(isDebug,"Sending file to server " + currentChunkFile.getName());
                boolean isSuccess = TrySendFileToServer(currentChunkFile, connectionTimeout, isDebug);
                if(!isSuccess)
                {
                    Log.e(TAG, "Failed sending the file to server. Trigger retry. " + currentChunkFile.getName());
                    return Result.retry();
                }
            }
        }

        //Try send remaining buffer file
        File bufferFile = GetFileEndingWithFromList(AnalyticsBufferFileName, allEventsFiles);
        // The buffer file goes last, after every chunk that was found has been sent and deleted.
        if(bufferFile != null)
        {
            boolean isSuccess = TrySendFileToServer(bufferFile, connectionTimeout, isDebug);
            if(!isSuccess)
            {
                Log.e(TAG, "Failed sending the file to server. Trigger retry. " + bufferFile.getName());
                return Result.retry();
            }
        }

        return Result.success();
    }

    ArrayList<File> GetAnalyticsEventFiles()
    {
        try
        {
            Data workInputData = getInputData();
            String analyticsDataPath = workInputData.getString(AnalyticsBridge.EventsDirectoryDataKey);
            boolean isDebug = workInputData.getBoolean(AnalyticsBridge.DebugEnabledDataKey, false);

            File rootAnalyticsDirectory = new File(analyticsDataPath);
            return SearchRecursiveFilesInDirectory(rootAnalyticsDirectory, isDebug);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception when trying to find files " + ex.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Depth-first walk that keeps only files whose name contains the chunk marker or equals the
     * buffer file name. Files from subdirectories are added before the files that follow them in
     * the parent's listing.
     */
    ArrayList<File> SearchRecursiveFilesInDirectory(File directory, boolean isDebug)
    {
        ArrayList<File> files = new ArrayList<>();

        File[] fList = directory.listFiles();
        for (int fIdx = 0; fIdx < fList.length; fIdx++)
        {
            if (fList[fIdx].isDirectory())
            {
                files.addAll(SearchRecursiveFilesInDirectory(fList[fIdx], isDebug));
            }
            else if (fList[fIdx].isFile())
            {
                if(fList[fIdx].getName().contains(AnalyticsChunkFileNamePart) || fList[fIdx].getName().equals(AnalyticsBufferFileName))
                {
                    LogDebug(isDebug, "Analytics file found: " + fList[fIdx].getName());
                    files.add(fList[fIdx]);
                }
            }
        }

        return files;
    }

    /**
     * The whole search word is matched as a suffix, prefix included, so index 2 matches
     * "…Chunk_2.log" but not "…Chunk_12.log".
     */
    File GetFileEndingWithFromList(String endSearchWord, ArrayList<File> allFiles)
    {
        for(int fileIdx = 0; fileIdx < allFiles.size(); ++fileIdx)
        {
            File currentFile = allFiles.get(fileIdx);
            if(currentFile.getName().endsWith(endSearchWord))
            {
                return currentFile;
            }
        }

        return null;
    }

    /**
     * Returns true only when the whole file was read, the server answered 200 and the local file
     * was then deleted. Any other outcome returns false so the caller retries.
     */
    boolean TrySendFileToServer(File file, float connectionTimeoutSeconds, boolean isDebug)
    {
        Data workInputData = getInputData();
        Uri urlUri = Uri.parse(workInputData.getString(AnalyticsBridge.UrlDataKey));

        LogDebug(isDebug, "Sending file: " + file.getName() + " to URL " + urlUri.toString());

        HttpsURLConnection httpsUrlConnection = null;
        try
        {
            byte[] fileContent = TryReadFile(file);
            if(fileContent == null)
            {
                return false;
            }

            URL url = new URL(urlUri.toString());
            httpsUrlConnection = (HttpsURLConnection)url.openConnection();
            // The file's byte count is passed so the body is streamed with a fixed length, and the
            // user agent comes from the same input data.
            httpsUrlConnection = FlushHttpsConnSetup.DefaultPOST(httpsUrlConnection, connectionTimeoutSeconds, getInputData(), fileContent.length);
            httpsUrlConnection.setRequestProperty("Content-Type", "application/octet-stream"); //Send as bytes
            // Files inside a directory named "enc" are flagged as encoded; all others are flagged
            // as plain.
            String contentEncoded = IsContentEncoded(file) ? "true" : "false";
            FlushHttpsConnSetup.SetEncoded(httpsUrlConnection, contentEncoded);

            OutputStream os = httpsUrlConnection.getOutputStream();
            os.write(fileContent);
            os.flush();
            os.close();

            LogDebug(isDebug, "Send file: " + file.getName() + " complete with statusCode " + httpsUrlConnection.getResponseCode());

            // Only 200 counts as accepted. Any other status, including other 2xx codes, leaves the
            // file in place.
            if(httpsUrlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) //We need to only accept the server's successful response
            {
                // Deleting is what marks the file as delivered. If the delete fails, false is
                // returned and the file is sent again on a later run.
                return file.delete();
            }
            else
            {
                Log.e(TAG, "Failed sending to server with response code:" + httpsUrlConnection.getResponseCode());
                return false;
            }

        } catch (Exception e) {
            // Any exception from reading, opening, writing or reading the status closes the
            // connection and reports failure.
            if(httpsUrlConnection != null)
            {
                httpsUrlConnection.disconnect();
            }
            Log.e(TAG, "Exception while trying to send to server" + e.getMessage());
            return false;
        }
    }

    byte[] TryReadFile(File fileInstance)
    {
        try
        {
            // The buffer is sized from the file length, and readFully fails if fewer bytes can be
            // read. Either failure returns null, which the sender treats as a failed send.
            byte [] fileBytes = new byte[(int) fileInstance.length()];
            BufferedInputStream bufferedInputStream  = new BufferedInputStream(new FileInputStream(fileInstance));
            try (DataInputStream dataInputStream = new DataInputStream(bufferedInputStream))
            {
                dataInputStream.readFully(fileBytes);
            }

            return fileBytes;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Could not read file at path:" + fileInstance.getAbsolutePath());
            return null;
        }
    }

    /**
     * For example, index 0 gives the chunk marker followed by "0.log".
     */
    String GetChunkFileName(int Index)
    {
        return AnalyticsChunkFileNamePart + Index + ".log";
    }

    /**
     * Only the immediate parent directory's name is checked, not any deeper ancestor.
     */
    boolean IsContentEncoded(File file)
    {
        String parentFolderName = file.getParentFile().getName();
        return parentFolderName.equals(AnalyticsEventEncryptedDirectoryName);
    }

    void LogDebug(boolean isDebug, String debugText)
    {
        if(isDebug)
        {
            Log.d(TAG, debugText);
        }
    }
}
