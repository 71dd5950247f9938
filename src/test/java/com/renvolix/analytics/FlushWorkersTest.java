/*
 * Tests the two analytics upload workers against a local AnalyticsServer. FlushWhileAppClosed
 * uploads chunk and buffer files from a folder once the game has closed, and FlushWhileAppRunning
 * pulls batches from a callback while it runs. setUp makes WorkManager synchronous, trusts the
 * server's certificate and creates the events folder. Each test then sets a worker up through
 * AnalyticsBridge and lets Example.runWork release its delay and constraints. Results are read
 * from the WorkInfo state, the bodies and headers the server recorded, and the files left behind.
 */
package com.renvolix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renvolix.Example;
import com.renvolix.analyticsserver.AnalyticsServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FlushWorkersTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context app;
    private AnalyticsServer server;
    private File events;

    @Before
    public void setUp() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A Unity activity is present by default, which keeps the closed-app worker from uploading
        // until a test clears it.
        UnityPlayer.currentActivity = activity;
        app = activity.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = new AnalyticsServer();
        Example.trust(server);
        events = folder.newFolder("events");
    }

    @After
    public void tearDown()
    {
        // The running worker is stopped after each test, and the static activity cleared, so
        // neither carries over into the next test.
        server.close();
        UnityPlayer.currentActivity = null;
        AnalyticsBridge.StopWorkerForAppRunning();
    }

    private File write(File dir, String name, String text) throws Exception
    {
        // mkdirs creates enc/ on demand. The file is returned so that tests can later check
        // whether it still exists.
        dir.mkdirs();
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    private WorkInfo scheduleClosedUpload(boolean closeGame) throws Exception
    {
        // The folder passed is events, so files written there before this call are the ones the
        // worker sends.
        AnalyticsBridge.SetupWorkerForAppClosed(server.url(), "agent/1", events.getPath(), 2, 5f, true);
        if (closeGame)
        {
            // Clearing the activity before runWork is what lets the worker upload; left set, it
            // makes the run end in a retry.
            UnityPlayer.currentActivity = null;
        }
        return Example.runWork(app, FlushWhileAppClosed.class);
    }

    private List<String> bodies()
    {
        return server.uploads().stream().map(u -> new String(u.body, StandardCharsets.UTF_8)).collect(Collectors.toList());
    }

    @Test
    public void closedAppUploadSendsChunksThenBufferWithTheEncodedHeaderAndDeletesThem() throws Exception
    {
        File enc = new File(events, "enc");
        write(enc, Example.chunkFileName(0), "zero");
        write(events, Example.chunkFileName(1), "one");
        // Chunk 0 sits under enc/ and chunk 1 at the top level, yet the uploads still come in
        // index order and then the buffer. Only the enc/ file has its encoded header set to true.
        write(events, Example.bufferFileName(), "buffer");

        assertEquals(WorkInfo.State.SUCCEEDED, scheduleClosedUpload(true).getState());
        assertEquals(List.of("zero", "one", "buffer"), bodies());
        List<AnalyticsServer.Upload> uploads = server.uploads();
        assertEquals(List.of("true", "false", "false"), uploads.stream().map(u -> u.encoded).collect(Collectors.toList()));
        assertEquals("application/octet-stream", uploads.get(0).contentType);
        assertEquals("agent/1", uploads.get(0).userAgent);
        // After success every sent file is gone, but the enc directory itself stays.
        assertEquals(List.of("enc"), Arrays.asList(events.list()));
        assertEquals(0, enc.list().length);
    }

    @Test
    public void aNon200AnswerKeepsTheFileAndRetries() throws Exception
    {
        // With an empty chunk 0, the worker ends ENQUEUED after one attempt and the server records
        // nothing. Neither the chunk nor the buffer is deleted, so the buffer behind the failed
        // chunk was never sent.
        File empty = write(events, Example.chunkFileName(0), "");
        File buffer = write(events, Example.bufferFileName(), "buffer");

        WorkInfo info = scheduleClosedUpload(true);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertTrue(empty.exists() && buffer.exists());
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void closedAppWorkerRetriesWhileAUnityActivityExists() throws Exception
    {
        File buffer = write(events, Example.bufferFileName(), "buffer");

        assertEquals(WorkInfo.State.ENQUEUED, scheduleClosedUpload(false).getState());
        assertTrue(buffer.exists());
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void closedAppWorkerWithNoFilesSucceedsWithoutARequest() throws Exception
    {
        // A run with no files still counts as success.
        assertEquals(WorkInfo.State.SUCCEEDED, scheduleClosedUpload(true).getState());
        assertTrue(server.uploads().isEmpty());
    }

    /** What the game's C# side hands in: batches of JSON, and what it answers to each send. */
    private static class Batches implements AnalyticsBridge.FlushWhileRunningCallback
    {
        /**
         * Queue of JSON batches. OnDataSendComplete removes the head whatever the status, so each
         * batch is sent once.
         */
        final Deque<String> data;
        final boolean retry;
        /**
         * When set, OnDataSendStarted stops the worker from inside the first send.
         */
        final boolean stopOnSend;
        final List<Integer> statuses = new ArrayList<>();

        Batches(boolean retry, boolean stopOnSend, String... batches)
        {
            this.retry = retry;
            this.stopOnSend = stopOnSend;
            data = new ArrayDeque<>(List.of(batches));
        }

        public boolean HasData() { return !data.isEmpty(); }
        public byte[] GetData() { return data.peek().getBytes(StandardCharsets.UTF_8); }
        public String GetDataMd5() { return "md5"; }

        public void OnDataSendStarted()
        {
            if (stopOnSend)
            {
                AnalyticsBridge.StopWorkerForAppRunning();
            }
        }

        public boolean OnDataSendComplete(int statusCode, String error)
        {
            statuses.add(statusCode);
            data.poll();
            // The returned flag is the worker's answer: true ends the run with a retry.
            return retry;
        }
    }

    private WorkInfo runningUpload(Batches batches) throws Exception
    {
        AnalyticsBridge.SetupWorkerForAppRunning(server.url(), "agent/1", batches, 5f, true);
        return Example.runWork(app, FlushWhileAppRunning.class);
    }

    @Test
    public void runningUploadPostsEachBatchAsJsonAndEndsWhenNoDataIsLeft() throws Exception
    {
        Batches batches = new Batches(false, false, "[1]", "[2]");

        assertEquals(WorkInfo.State.SUCCEEDED, runningUpload(batches).getState());
        assertEquals(List.of("[1]", "[2]"), bodies());
        // Batches go out as application/json, unlike the closed-app files, and InFlush is false
        // again once the run ends.
        assertEquals("application/json", server.uploads().get(0).contentType);
        assertEquals(List.of(200, 200), batches.statuses);
        assertFalse(AnalyticsBridge.InFlush);
    }

    @Test
    public void onDataSendCompleteReturningTrueEndsTheRunWithRetry() throws Exception
    {
        Batches batches = new Batches(true, false, "[1]", "[2]");

        assertEquals(WorkInfo.State.ENQUEUED, runningUpload(batches).getState());
        // After the callback answers true for the first batch, the second is never sent and the
        // work stays ENQUEUED.
        assertEquals(List.of("[1]"), bodies());
    }

    @Test
    public void stopWorkerForAppRunningEndsTheRunningWorker() throws Exception
    {
        Batches batches = new Batches(false, true, "[1]", "[2]");

        // Stopping in OnDataSendStarted still lets that request reach the server.
        // OnDataSendComplete is never called, though, and the run ends SUCCEEDED without sending
        // the second batch.
        assertEquals(WorkInfo.State.SUCCEEDED, runningUpload(batches).getState());
        assertEquals(List.of("[1]"), bodies());
        assertTrue(batches.statuses.isEmpty());
    }
}
