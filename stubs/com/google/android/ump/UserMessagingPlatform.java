// Stand-in for the consent SDK's com.google.android.ump (an ad-consent service, not served here):
// only the members that com.renvolix.ads.admob.UMP calls. The consent state lives as long as the
// application object does; see ConsentInformation.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform
{
    private static Context application;
    private static ConsentInformation information;

    public interface OnConsentFormLoadSuccessListener
    {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener
    {
        void onConsentFormLoadFailure(FormError error);
    }

    public static synchronized ConsentInformation getConsentInformation(Context context)
    {
        if (information == null || application != context.getApplicationContext())
        {
            application = context.getApplicationContext();
            information = new ConsentInformation();
        }
        return information;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure)
    {
        ConsentInformation info = getConsentInformation(context);
        if (info.isConsentFormAvailable())
        {
            // One of the two listeners runs at once on the calling thread, whereas the real SDK
            // loads the form asynchronously.
            onSuccess.onConsentFormLoadSuccess(new ConsentForm(info));
        }
        else
        {
            onFailure.onConsentFormLoadFailure(new FormError("No consent form is available."));
        }
    }
}
