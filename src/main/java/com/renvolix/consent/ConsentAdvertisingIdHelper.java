/*
 * Fetches the device advertising identifier and a tracking flag away from the calling thread,
 * either from Google Play services or from the Settings.Secure entries named below, and passes the
 * id, the flag and an error message to a callback. Both requests queue on this instance's
 * single-thread executor, so they run one at a time in the order they were submitted. The callback
 * runs on that worker thread, not on the caller's thread.
 */
package com.renvolix.consent;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConsentAdvertisingIdHelper
{
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface AdvertisingIdCallback
    {
        /**
         * errorMessage is "" when the lookup succeeded.
         */
        void OnResult(String adId, boolean limitAdTracking, String errorMessage);
    }


    public void RequestAdvertisingIdentifierAsync(Context context,
                                                final AdvertisingIdCallback callback){
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // getAdvertisingIdInfo is a blocking call that Play services does not allow on
                    // the main thread, which is why it runs inside the executor task.
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // String concatenation turns a null id into the text "null" rather than
                    // passing null on.
                    String advertisingId = "" + idInfo.getId();
                    // The value passed on is the negation of isLimitAdTrackingEnabled, so it is
                    // true when the user has not turned on the limit.
                    boolean limitAdTracking = !idInfo.isLimitAdTrackingEnabled();
                    callback.OnResult(advertisingId,limitAdTracking,"");
                }
                catch( Exception e )
                {
                    String errorMessage = e.getClass().getCanonicalName() + " " + e.getMessage();
                    // On any exception the callback receives the fixed id literal, false, and the
                    // exception's class name followed by its message.
                    callback.OnResult("00000000-0000-0000-0000-000000000000",false,errorMessage);
                }
            }
        };

        // Runs on the shared single-thread executor.
        mExecutor.execute(runnable);
    }

    public void RequestAmazonAdvertisingIdentifierAsync(Context context,
                                                final AdvertisingIdCallback callback)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                String advertisingId;
                // Starts as false so that the error path reports false when getInt throws before
                // assigning it.
                boolean limitAdTracking = false;
                String errorMessage;
                try
                {
                    ContentResolver cr = context.getContentResolver();
                    // getInt throws SettingNotFoundException when the setting is absent; a stored
                    // value of 0 yields true.
                    limitAdTracking = Settings.Secure.getInt( cr, "limit_ad_tracking" ) == 0;
                    // getString returns null when the setting is absent, and that null reaches the
                    // callback unchanged.
                    advertisingId   = Settings.Secure.getString( cr,"advertising_id" );
                    errorMessage    = "";
                }
                catch( Exception e )
                {
                    advertisingId   = "00000000-0000-0000-0000-000000000000";
                    errorMessage    = e.getClass().getCanonicalName() + " " + e.getMessage();
                }
                // One callback call covers both the success branch and the error branch.
                callback.OnResult(advertisingId,limitAdTracking,errorMessage);
            }
        };

        // Runs on the shared single-thread executor.
        mExecutor.execute(runnable);
    }
}
