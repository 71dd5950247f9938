/*
 * Checks UMP's consent flow under Robolectric. initModule picks debug or release mode, and
 * loadConsent and presentScreen both report to one listener that records each callback as a string
 * in calls. The consent form is an AlertDialog that the tests find and click. JUnit makes a new
 * instance per test, so each test gets a fresh activity, UMP and call list.
 */
package com.renvolix.ads.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UMPTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UMP ump = new UMP();
    private final List<String> calls = new ArrayList<>();
    private final Listener listener = new Listener();

    private class Listener implements UMP.LoadListener, UMP.PresentListener
    {
        public void OnNeedUpdate() { calls.add("OnNeedUpdate"); }
        public void OnSuccess(String consent) { calls.add("OnSuccess " + consent); }
        public void OnFailed(String error) { calls.add("OnFailed " + error); }
    }

    private AlertDialog shownForm()
    {
        // The form is shown through the main looper, so the looper is idled first; getLatestDialog
        // gives null when no dialog was ever shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void answer(AlertDialog form, int button)
    {
        // Fails the test unless the form is on screen, then idles the looper so the answer's
        // callback runs before calls is checked.
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requiredConsentLoadsAFormThatPresentScreenShowsAndStoresTheAnswer()
    {
        ump.initModule(true, "test-device");
        ump.loadConsent(activity, listener);
        ump.presentScreen(false, activity, listener);
        answer(shownForm(), AlertDialog.BUTTON_NEGATIVE);

        // Loading in debug mode asks for an update, and declining yields ten zeros as the consent
        // string.
        assertEquals(List.of("OnNeedUpdate", "OnSuccess 0000000000"), calls);
    }

    @Test
    public void withoutRequiredConsentTheStoredFlagsAreReportedAndNoFormIsShown()
    {
        // Stores the flags in default shared preferences before loadConsent so that release mode
        // has them to report. Both loadConsent and presentScreen return them, and no form appears.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "1010").commit();
        ump.initModule(false, null);
        ump.loadConsent(activity, listener);
        ump.presentScreen(true, activity, listener);

        assertNull(shownForm());
        assertEquals(List.of("OnSuccess 1010", "OnSuccess 1010"), calls);
    }

    @Test
    public void onceAnsweredOnlyAUserActionShowsANewlyLoadedForm()
    {
        ump.initModule(true, "test-device");
        ump.presentScreen(false, activity, listener);
        AlertDialog first = shownForm();
        answer(first, AlertDialog.BUTTON_POSITIVE);

        ump.presentScreen(false, activity, listener);
        // A plain presentScreen after an answer shows no new dialog, so the latest dialog is still
        // the first. Only presentScreen(true) loads and shows a second form.
        assertSame(first, shownForm());
        ump.presentScreen(true, activity, listener);
        AlertDialog second = shownForm();
        assertTrue(second != first);
        answer(second, AlertDialog.BUTTON_NEGATIVE);

        assertEquals(List.of("OnSuccess 1111111111", "OnSuccess 0000000000"), calls);
    }
}
