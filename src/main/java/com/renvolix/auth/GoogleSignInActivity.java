/*
 * Runs Google sign-in or sign-out inside a short-lived activity and reports the outcome through a
 * callback supplied by the caller. The static SignIn and SignOut entry points store the mode flags
 * and the callback in static fields, then start this activity. onCreate builds the client, and
 * onStart uses those flags to choose sign-out, silent sign-in or interactive sign-in. Both sign-in
 * paths end in handleSignInResult, which hands the account or the error to the stored callback,
 * and each path finishes the activity once its task completes.
 */
package com.renvolix.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleSignInActivity extends AppCompatActivity {
    static private GoogleSignInClient mGoogleSignInClient;
    /**
     * Static so that SignIn and SignOut can write this state before any instance exists, and the
     * new instance can read it in onStart; each SignIn call replaces the previous callback.
     */
    static private SignInCallback Callback;
    static private final String TAG = GoogleSignInActivity.class.getName();
    static private boolean IsSilentLogin;
    static private boolean IsSignOut;
    /**
     * OnSuccess receives every field after EnsureNotNull, so a missing value arrives as an empty
     * string, never as null.
     */
    public interface SignInCallback{
        void OnError(String error);
        void OnSuccess(String id, String displayName, String firstName, String lastName, String email, String photoUrl, String idToken);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the string resource by name at runtime; if no resource has that name,
        // getIdentifier returns 0 and getString throws, so onCreate fails before any sign-in
        // starts.
        String webClientId = getString(getResources().getIdentifier("default_web_client_id", "string", getPackageName()));
        // Requesting an ID token with this web client ID is what fills getIdToken on the returned
        // account; requestEmail is what fills getEmail.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(webClientId).requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // SignOut sets IsSignOut and SignIn clears it, so whichever entry point was called last
        // decides which branch runs here.
        if(IsSignOut){
            // The listener finishes the activity whether sign-out succeeded or failed, and no
            // callback is invoked on this path.
            mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task) {
                    hide();
                }
            });
        }
        else if(IsSilentLogin){
            DoSilentLogin();
        }
        else{
            DoNormalLogin();
        }
    }

    private void DoNormalLogin(){
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back through the callback of googleSignInActivityResultLauncher below.
        googleSignInActivityResultLauncher.launch(signInIntent);
    }

    private void DoSilentLogin(){
        // Silent sign-in asks for the previously signed-in account without showing any UI; the
        // completed task goes to handleSignInResult whether it succeeded or failed.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                handleSignInResult(task);
            }
        });
    }

    private void hide(){
        finish();
    }

    public static void SignIn(Activity activity, boolean isSilent, final SignInCallback callback){
        Callback = callback;
        IsSilentLogin = isSilent;
        IsSignOut = false;
        Intent intent = new Intent(activity, GoogleSignInActivity.class);
        activity.startActivity(intent);
    }

    public static void SignOut(Activity activity){
        IsSilentLogin = false;
        IsSignOut = true;
        Intent intent = new Intent(activity, GoogleSignInActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity reaches STARTED, which AndroidX requires of registerForActivityResult.
     */
    ActivityResultLauncher<Intent> googleSignInActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        handleSignInResult(task);
                    } else {
                        // Any code other than RESULT_OK is reported as an error under the code's
                        // readable name; for example, RESULT_CANCELED is returned when the user
                        // backs out.
                        sendErrorToUnity("Login failed, result code: " + ActivityResult.resultCodeToString(result.getResultCode()));
                    }
                }
            });

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the sign-in task failed; the catch takes any
            // Exception, so other failures are reported too, as class name plus message from
            // toString.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            sendAccountToUnity(account);
        } catch (Exception e) {
            sendErrorToUnity(e.toString());
        }
    }

    private void sendAccountToUnity(GoogleSignInAccount account)
    {
        if(Callback != null){
            // getPhotoUrl returns a Uri or null; a null is kept here and EnsureNotNull then turns
            // it into "".
            String photoUrl = account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();
            Callback.OnSuccess(
                    EnsureNotNull(account.getId()),
                    EnsureNotNull(account.getDisplayName()),
                    EnsureNotNull(account.getGivenName()),
                    EnsureNotNull(account.getFamilyName()),
                    EnsureNotNull(account.getEmail()),
                    EnsureNotNull(photoUrl),
                    EnsureNotNull(account.getIdToken()));
        }

        // The activity finishes even when no callback is registered.
        hide();
    }

    private void sendErrorToUnity(String errorMessage) {
        if(Callback != null){
            Callback.OnError(EnsureNotNull(errorMessage));
        }

        // The error is logged whether or not a callback exists.
        Log.e(TAG, errorMessage);
        hide();
    }


    /**
     * Maps null to "" and returns any other value unchanged; for example, a null given name
     * becomes "" while "Ana" passes through as "Ana".
     */
    String EnsureNotNull(String value) {
        if (value != null) {
            return value;
        }

        return "";
    }
}
