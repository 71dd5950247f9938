// Stand-in for the consent SDK's ConsentInformation (see UserMessagingPlatform): consent is
// REQUIRED when the request's debug settings ask for EEA geography, NOT_REQUIRED otherwise (no
// location is known), and OBTAINED once a form was answered.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation
{
    public interface ConsentStatus
    {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private int status = ConsentStatus.NOT_REQUIRED;

    public synchronized void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                      OnConsentInfoUpdateSuccessListener onSuccess,
                                                      OnConsentInfoUpdateFailureListener onFailure)
    {
        if (status != ConsentStatus.OBTAINED)
        {
            ConsentDebugSettings debug = params.debugSettings;
            boolean eea = debug != null && debug.geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            status = eea ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        }
        // The success listener runs at once on the calling thread and the failure listener never
        // does, whereas the real SDK answers asynchronously and can report a failure.
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public synchronized boolean isConsentFormAvailable()
    {
        return status != ConsentStatus.NOT_REQUIRED;
    }

    public synchronized int getConsentStatus()
    {
        return status;
    }

    synchronized void obtained()
    {
        status = ConsentStatus.OBTAINED;
    }
}
