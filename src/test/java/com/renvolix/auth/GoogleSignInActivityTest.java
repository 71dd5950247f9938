/*
 * Tests GoogleSignInActivity by building it through Example.start and feeding a result to Google's
 * sign-in screen. For silent sign-in and sign-out, a test instead waits with Example.finished
 * until the library answers from its own thread. The callback flattens each call into one string
 * in calls, so a test can compare the whole sequence at once.
 */
package com.renvolix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.renvolix.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInActivityTest
{
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    private final GoogleSignInActivity.SignInCallback callback = new GoogleSignInActivity.SignInCallback()
    {
        public void OnError(String error) { calls.add("OnError " + error); }

        public void OnSuccess(String id, String displayName, String firstName, String lastName, String email, String photoUrl, String idToken)
        {
            // String.join writes null parts as "null", so the empty gaps in the expected strings
            // show that the activity passes empty strings for missing fields.
            calls.add(String.join("|", "OnSuccess", id, displayName, firstName, lastName, email, photoUrl, idToken));
        }
    };

    /** Starts a normal sign-in and answers Google's sign-in screen with the given result. */
    private Activity signIn(int resultCode, Intent data)
    {
        Activity signIn = Example.start(game, () -> GoogleSignInActivity.SignIn(game, false, callback));
        // The sign-in activity has started Google's screen for a result. Answering that same
        // Intent routes the result back to it, and idling the looper runs the handling posted to
        // the main thread.
        Intent screen = shadowOf(signIn).getNextStartedActivityForResult().intent;
        shadowOf(signIn).receiveResult(screen, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return signIn;
    }

    @Test
    public void normalSignInGivesTheAccountsFieldsAndFinishes()
    {
        // An account built from an Account carries only the email, so id, names, photo and token
        // arrive empty.
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("ada@example.com", "com.google"));
        Activity signIn = signIn(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertEquals(List.of("OnSuccess|||||ada@example.com||"), calls);
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void cancelledSignInReportsTheResultCodeAndFinishes()
    {
        Activity signIn = signIn(Activity.RESULT_CANCELED, null);

        // A cancelled sign-in reports the result code by its constant name.
        assertEquals(List.of("OnError Login failed, result code: RESULT_CANCELED"), calls);
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void failedSilentSignInReachesOnErrorAndFinishes() throws Exception
    {
        Activity signIn = Example.start(game, () -> GoogleSignInActivity.SignIn(game, true, callback));

        assertTrue(Example.finished(signIn));
        assertEquals(1, calls.size());
        // Silent sign-in fails under Robolectric. The test pins only that OnError came once and
        // that its message starts with the ApiException and status 17.
        assertTrue(calls.get(0), calls.get(0).startsWith("OnError com.google.android.gms.common.api.ApiException: 17"));
    }

    @Test
    public void signOutFinishesWithoutCallingTheCallback() throws Exception
    {
        // A silent sign-in is run to completion first, and calls is then cleared, so only
        // callbacks from sign-out would be counted.
        assertTrue(Example.finished(Example.start(game, () -> GoogleSignInActivity.SignIn(game, true, callback))));
        calls.clear();
        Activity signOut = Example.start(game, () -> GoogleSignInActivity.SignOut(game));

        assertTrue(Example.finished(signOut));
        assertTrue(calls.isEmpty());
    }
}
