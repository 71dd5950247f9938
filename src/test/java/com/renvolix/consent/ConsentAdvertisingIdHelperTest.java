/*
 * Tests that each advertising-id request calls back exactly once, off the calling thread, with the
 * id, the limit flag and an error string. The callback tags entries made on the test's own thread
 * with "caller ", and none of the expected strings carry that tag.
 */
package com.renvolix.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsentAdvertisingIdHelperTest
{
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConsentAdvertisingIdHelper helper = new ConsentAdvertisingIdHelper();
    private final List<String> results = new ArrayList<>();
    private final Thread caller = Thread.currentThread();

    private final ConsentAdvertisingIdHelper.AdvertisingIdCallback callback = (adId, limitAdTracking, error) -> {
        // The lock is needed because the callback runs on the helper's executor thread while the
        // test thread reads the list.
        synchronized (results)
        {
            results.add((Thread.currentThread() == caller ? "caller " : "") + adId + " " + limitAdTracking + " " + error);
        }
    };

    /** Waits until every request has ended, so that a second callback would show. */
    private List<String> finish() throws Exception
    {
        // shutdown lets tasks already queued finish, and awaitTermination waits for them. A late
        // second callback would therefore already be in the list when it is returned.
        helper.mExecutor.shutdown();
        assertTrue(helper.mExecutor.awaitTermination(30, TimeUnit.SECONDS));
        return results;
    }

    @Test
    public void googleIdReportsOnceTheZeroIdAndTheLibrarysErrorOffTheCallersThread() throws Exception
    {
        helper.RequestAdvertisingIdentifierAsync(app, callback);
        // Play services is absent under Robolectric, so the expected string holds the zero id,
        // false, and the exception's text as the error.
        assertEquals(List.of(ZERO_ID + " false com.google.android.gms.common.GooglePlayServicesNotAvailableException null"), finish());
    }

    @Test
    public void amazonIdReadsTheDeviceSettingsOnceOffTheCallersThread() throws Exception
    {
        // With both settings present, the id comes straight from the settings; the test expects
        // the flag to print false and the error to be empty.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amazon-id");
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        helper.RequestAmazonAdvertisingIdentifierAsync(app, callback);
        assertEquals(List.of("amazon-id false "), finish());
    }

    @Test
    public void amazonIdWithoutLimitAdTrackingGivesTheZeroIdAndTheSettingError() throws Exception
    {
        // Neither setting is written, so reading them fails with SettingNotFoundException and the
        // zero id is reported.
        helper.RequestAmazonAdvertisingIdentifierAsync(app, callback);
        List<String> got = finish();
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith(ZERO_ID + " false android.provider.Settings.SettingNotFoundException"));
    }
}
