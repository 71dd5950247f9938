/*
 * Drives the library's Unity-facing entry points inside Robolectric as the game would, and prints
 * each result instead of asserting it. run() sets up one activity and fake device values, prints
 * the country, chipset and memory readings, then calls analytics, consent and signIn in turn, each
 * reusing that activity. The public static helpers are shared with the unit tests in the other
 * packages. Those tests rely on the same order of steps: trust the server before any upload,
 * initialize WorkManager before a worker is set up, and build a started sign-in activity before
 * its result is fed back.
 */
package com.renvolix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.renvolix.ads.admob.UMP;
import com.renvolix.analytics.AnalyticsBridge;
import com.renvolix.analytics.ChipsetUtils;
import com.renvolix.analytics.FlushWhileAppClosed;
import com.renvolix.analytics.FlushWhileAppRunning;
import com.renvolix.analyticsserver.AnalyticsServer;
import com.renvolix.auth.GoogleSignInActivity;
import com.renvolix.consent.ConsentAdvertisingIdHelper;
import com.renvolix.utility.MemoryUsageHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The start: does Unity's part under Robolectric and no more. It creates an activity, sets
 * UnityPlayer.currentActivity, calls each job as the game's C# scripts do, and prints what comes
 * back. Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class Example
{
    @Test
    public void run() throws Exception
    {
        // setup() takes the activity through create, start and resume. UnityPlayer.currentActivity
        // must point at it, because GetCountryISO3CodeUpper returns an empty string while it is
        // null.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Context app = activity.getApplication();

        // The device: a chipset, available memory, Amazon's ad-id settings.
        ShadowBuild.setSystemOnChipModel("Example SoC 9000");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // This is 1536 MiB, 1536 × 1024 × 1024 = 1,610,612,736 bytes, which
        // GetAndroidAvailableMemory should print back; the long literal keeps the product in long
        // arithmetic.
        memory.availMem = 1536L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // These two secure settings are what the second advertising-id request in consent() reads;
        // without them the request reports a SettingNotFoundException instead.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "4f1c2a8e-0b6d-4a57-9e3b-2d7c51f0a9b4");
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);

        // The locale comes from the de-rDE qualifier in @Config, so the printed code is that
        // locale's country as an upper-case ISO3 code, just as fr-rFR gives FRA in DeviceInfoTest.
        System.out.println("Country (locale " + app.getResources().getConfiguration().getLocales().get(0) + "): "
                + AnalyticsBridge.GetCountryISO3CodeUpper());
        System.out.println("Chipset: " + ChipsetUtils.GetChipsetName());
        // Passing null instead of an activity yields -1, as DeviceInfoTest asserts.
        System.out.println("Available memory: " + MemoryUsageHelper.instance().GetAndroidAvailableMemory(activity)
                + " bytes; for null: " + MemoryUsageHelper.instance().GetAndroidAvailableMemory(null));

        // analytics clears UnityPlayer.currentActivity for a while but sets it back to the
        // activity before it returns.
        analytics(activity);
        consent(activity);
        signIn(activity);
    }

    private void analytics(Activity activity) throws Exception
    {
        Context app = activity.getApplication();
        // The host's part: WorkManager with work-testing's driver standing in for time and network.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        try (AnalyticsServer server = new AnalyticsServer())
        {
            // Must come before the workers connect, since they reach the server over HTTPS and the
            // default socket factory is replaced here.
            trust(server);
            // Builds the folder layout the closed-app worker scans: chunk files at the top level,
            // chunk files under enc/ that are sent with the encoded header set to true, and one
            // buffer file.
            File events = Files.createTempDirectory("events").toFile();
            File enc = new File(events, "enc");
            enc.mkdir();
            // Chunk 0 goes in plain and chunk 1 under enc/, so the uploads print as chunk 0
            // unencoded, then chunk 1 encoded, then the buffer.
            Files.writeString(new File(events, chunkFileName(0)).toPath(), "{\"event\":\"run_start\"}");
            Files.writeString(new File(enc, chunkFileName(1)).toPath(), "ZW5jb2RlZCBldmVudHM=");
            Files.writeString(new File(events, bufferFileName()).toPath(), "{\"event\":\"run_end\"}");

            AnalyticsBridge.SetupWorkerForAppClosed(server.url(), "ExampleGame/1.0", events.getPath(), 2, 10f, false);
            // The closed-app worker asks for a retry while a Unity activity exists;
            // FlushWorkersTest shows it staying ENQUEUED with its files untouched. Clearing the
            // activity here is what lets the upload run.
            UnityPlayer.currentActivity = null; // the game closed
            // Expect SUCCEEDED and three uploads. On success the worker deletes what it sent,
            // which leaves only the empty enc folder.
            WorkInfo closed = runWork(app, FlushWhileAppClosed.class);
            System.out.println("Upload after the game closed: " + closed.getState());
            printUploads(server.uploads());
            System.out.println("Files left: " + Arrays.toString(events.list()) + " and in enc/: " + Arrays.toString(enc.list()));

            UnityPlayer.currentActivity = activity; // the game runs again
            // Two pending JSON batches. The callback peeks at the head, so the same batch is
            // offered again until a send reports 200.
            Deque<String> batches = new ArrayDeque<>(List.of("[{\"event\":\"level_up\"}]", "[{\"event\":\"coin\"}]"));
            AnalyticsBridge.SetupWorkerForAppRunning(server.url(), "ExampleGame/1.0", new AnalyticsBridge.FlushWhileRunningCallback()
            {
                public boolean HasData() { return !batches.isEmpty(); }
                public byte[] GetData() { return batches.peek().getBytes(StandardCharsets.UTF_8); }
                public String GetDataMd5() { return Integer.toHexString(batches.peek().hashCode()); }
                public void OnDataSendStarted() { }
                public boolean OnDataSendComplete(int statusCode, String error)
                {
                    System.out.println("OnDataSendComplete(" + statusCode + ", \"" + error + "\")");
                    // Removing a batch only on 200 keeps a failed batch for the next send.
                    // Returning false lets the worker go on; true would end the run with a retry
                    // and leave the work ENQUEUED.
                    if (statusCode == 200) batches.poll();
                    return false;
                }
            }, 10f, false);
            // The running worker ends SUCCEEDED once HasData() turns false, as FlushWorkersTest
            // shows.
            WorkInfo running = runWork(app, FlushWhileAppRunning.class);
            // Stops the running-upload worker; FlushWorkersTest makes the same call after each
            // test.
            AnalyticsBridge.StopWorkerForAppRunning();
            System.out.println("Upload while the game runs: " + running.getState());
            // The server keeps every upload of this run, so the first three are skipped: chunk 0,
            // chunk 1 and the buffer from the closed-app phase. A different count there would
            // shift this slice.
            printUploads(server.uploads().subList(3, server.uploads().size()));
        }
    }

    /** The chunk file name that FlushWhileAppClosed looks for at this index, from its own constant. */
    public static String chunkFileName(int index) throws Exception
    {
        // For index 1 this yields the worker's own prefix followed by "1.log", so the test always
        // writes the names the worker scans for.
        return workerConstant("AnalyticsChunkFileNamePart") + index + ".log";
    }

    /** The buffer file name that FlushWhileAppClosed looks for, from its own constant. */
    public static String bufferFileName() throws Exception
    {
        return workerConstant("AnalyticsBufferFileName");
    }

    private static String workerConstant(String name) throws Exception
    {
        // Reads a private static String from FlushWhileAppClosed by reflection. get(null) works
        // only because the field is static, and a renamed field throws NoSuchFieldException here.
        Field field = FlushWhileAppClosed.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /** As a device trusts a server: the server's certificate in the trust store of HTTPS connections. */
    public static void trust(AnalyticsServer server) throws Exception
    {
        // load(null, null) starts an empty key store, so the resulting trust managers accept only
        // chains ending in the server's certificate. Setting the default factory affects every
        // HttpsURLConnection opened afterwards in this JVM, the workers' included.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("analytics", server.certificate());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Lets the worker's delay and network constraint pass, as time and the device would. */
    public static WorkInfo runWork(Context app, Class<?> worker) throws Exception
    {
        WorkManager workManager = WorkManager.getInstance(app);
        // Takes the most recently enqueued work tagged with the worker's class name, so a Setup
        // call must have enqueued one first. With no such work the index is -1 and get throws.
        List<WorkInfo> infos = workManager.getWorkInfosByTag(worker.getName()).get();
        UUID id = infos.get(infos.size() - 1).getId();
        // With the SynchronousExecutor the worker runs inside these driver calls. The WorkInfo
        // read next therefore already shows SUCCEEDED, or ENQUEUED when the worker asked for a
        // retry.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(id);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        return workManager.getWorkInfoById(id).get();
    }

    private static void printUploads(List<AnalyticsServer.Upload> uploads)
    {
        for (AnalyticsServer.Upload upload : uploads)
        {
            System.out.println("  server got " + upload.contentType + ", encoded " + upload.encoded + ", agent "
                    + upload.userAgent + ": " + new String(upload.body, StandardCharsets.UTF_8));
        }
    }

    private void consent(Activity activity) throws Exception
    {
        UMP ump = new UMP();
        // true plus a test-device hash selects debug mode; there, UMPTest shows, loadConsent
        // answers OnNeedUpdate and presentScreen shows a form.
        ump.initModule(true, "EXAMPLE-TEST-DEVICE-HASH");
        ump.loadConsent(activity, new PrintingListener("loadConsent (debug, EEA)"));
        ump.presentScreen(false, activity, new PrintingListener("presentScreen"));
        // The form is shown through the main looper, so the looper must be idled before the dialog
        // can be fetched. The positive button gives the answer that UMPTest shows reported as
        // OnSuccess("1111111111").
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Consent form shown: " + form.isShowing() + "; the user taps Consent");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without debug mode, loadConsent reports the stored consent through OnSuccess and shows
        // no form.
        ump.initModule(false, null);
        ump.loadConsent(activity, new PrintingListener("loadConsent (release)"));

        ConsentAdvertisingIdHelper ids = new ConsentAdvertisingIdHelper();
        // One count per request, because the callbacks arrive on the helper's own thread. The wait
        // gives up quietly after 30 s, since await's result is ignored.
        CountDownLatch done = new CountDownLatch(2);
        // Play services is unavailable under Robolectric, so this request reports
        // GooglePlayServicesNotAvailableException as its error.
        ids.RequestAdvertisingIdentifierAsync(activity, (adId, limit, error) -> {
            System.out.println("Google ad id: " + adId + ", " + limit + ", \"" + error + "\"");
            done.countDown();
        });
        // Reads the advertising_id and limit_ad_tracking settings written in run().
        ids.RequestAmazonAdvertisingIdentifierAsync(activity, (adId, limit, error) -> {
            System.out.println("Amazon ad id: " + adId + ", " + limit + ", \"" + error + "\"");
            done.countDown();
        });
        done.await(30, TimeUnit.SECONDS);
    }

    /**
     * Acts as both UMP listener types and prefixes each callback with the call it belongs to, so
     * the output shows which call answered.
     */
    private static class PrintingListener implements UMP.LoadListener, UMP.PresentListener
    {
        private final String call;

        PrintingListener(String call) { this.call = call; }

        public void OnNeedUpdate() { System.out.println(call + ": OnNeedUpdate"); }
        public void OnSuccess(String consent) { System.out.println(call + ": OnSuccess(\"" + consent + "\")"); }
        public void OnFailed(String error) { System.out.println(call + ": OnFailed(\"" + error + "\")"); }
    }

    private void signIn(Activity activity) throws InterruptedException
    {
        GoogleSignInActivity.SignInCallback callback = new GoogleSignInActivity.SignInCallback()
        {
            public void OnError(String error) { System.out.println("  OnError(\"" + error + "\")"); }
            public void OnSuccess(String id, String displayName, String firstName, String lastName, String email, String photoUrl, String idToken)
            {
                System.out.println("  OnSuccess(id \"" + id + "\", name \"" + displayName + "\", first \"" + firstName + "\", last \""
                        + lastName + "\", email \"" + email + "\", photo \"" + photoUrl + "\", idToken \"" + idToken + "\")");
            }
        };
        // Three rounds share the same callback: two successful sign-ins, then a null email, which
        // makes the screen answer RESULT_CANCELED with no data.
        for (String email : new String[] {"ada@example.com", "grace@example.com", null})
        {
            System.out.println("Sign-in, Google's screen answers " + (email == null ? "RESULT_CANCELED" : "RESULT_OK with " + email));
            // start runs SignIn, which starts GoogleSignInActivity from the game's activity, and
            // then builds that activity. The activity starts Google's screen for a result, which
            // the next line picks up.
            Activity signIn = start(activity, () -> GoogleSignInActivity.SignIn(activity, false, callback));
            Intent screen = shadowOf(signIn).getNextStartedActivityForResult().intent;
            // The account travels in the googleSignInAccount extra. Built from an Account alone,
            // it carries just the email, so OnSuccess prints empty strings for the other fields.
            Intent data = email == null ? null : new Intent().putExtra("googleSignInAccount",
                    GoogleSignInAccount.fromAccount(new Account(email, "com.google")));
            shadowOf(signIn).receiveResult(screen, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            // Idling lets the result handling posted to the main looper run, so the callback has
            // fired and finish() has been called before isFinishing is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  sign-in activity finishing: " + signIn.isFinishing());
        }
        System.out.println("Silent sign-in:");
        // A silent sign-in opens no screen and the library answers on its own thread, so
        // finished() polls instead of idling once. Under Robolectric it ends in OnError.
        Activity silent = start(activity, () -> GoogleSignInActivity.SignIn(activity, true, callback));
        System.out.println("  sign-in activity finishing: " + finished(silent));
        System.out.println("Sign-out (no callback):");
        // SignOut goes through the same activity but reports to no callback, so only the activity
        // finishing shows that it completed.
        Activity signOut = start(activity, () -> GoogleSignInActivity.SignOut(activity));
        System.out.println("  sign-in activity finishing: " + finished(signOut));
    }

    /** Android's part: creates the activity from the Intent that the call started. */
    public static Activity start(Activity caller, Runnable call)
    {
        // call must start exactly one activity from caller. Its Intent is handed to a newly built
        // GoogleSignInActivity, and idling the main looper runs what the activity posted while it
        // was set up.
        call.run();
        Intent started = shadowOf(caller).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(GoogleSignInActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the activity finishes (at most 10 s): the library answers from its own thread. */
    public static boolean finished(Activity activity) throws InterruptedException
    {
        // 200 rounds of 50 ms cap the wait at 10 s, after which false is returned. Each round
        // idles the main looper so that work the library posts there from its thread can run and
        // finish the activity.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.isFinishing();
    }
}
