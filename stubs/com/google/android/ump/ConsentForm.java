// Stand-in for the consent SDK's ConsentForm (see UserMessagingPlatform): a plain dialog on the
// activity asks the user to consent or not; the answer is stored as the TCF purpose-consents
// string ("1" or "0" for each of the ten purposes) under IABTCF_PurposeConsents in the default
// SharedPreferences, and the dismissed listener is called with no error once the dialog closes.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

public class ConsentForm
{
    private static final int PURPOSES = 10;
    private final ConsentInformation information;

    public interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError error);
    }

    ConsentForm(ConsentInformation information)
    {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener)
    {
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("May we and our partners use your data for the purposes listed in our privacy policy?")
                .setPositiveButton("Consent", (dialog, which) -> store(activity, "1"))
                .setNegativeButton("Do not consent", (dialog, which) -> store(activity, "0"))
                .setCancelable(false)
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }

    private void store(Activity activity, String flag)
    {
        // Only the purpose-consents key is written here, while the real SDK also stores other
        // IABTCF_ keys such as IABTCF_TCString and IABTCF_gdprApplies.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_PurposeConsents", flag.repeat(PURPOSES)).commit();
        information.obtained();
    }
}
