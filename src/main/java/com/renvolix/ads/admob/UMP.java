/*
 * Collects user consent through Google's User Messaging Platform and reports the stored IAB TCF
 * purpose-consent string to callers. Call initModule first, because loadConsent and presentScreen
 * both build their request parameters from its two fields. loadConsent refreshes the consent
 * information and, when a form is available, loads and caches it. presentScreen then shows that
 * cached form, or repeats the same request-and-load sequence on the main thread when nothing is
 * cached. Every success path ends by reading the purpose flags from the app's default shared
 * preferences.
 */
package com.renvolix.ads.admob;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class UMP
{
	/**
	 * Shared by loadConsent, presentScreen and presentCachedScreen. A form cached by loadConsent
	 * is reused by a later presentScreen without a new network request.
	 */
	private ConsentInformation cachedInfo;
	private ConsentForm cachedConsentForm;

	/**
	 * Set only by initModule and read each time request parameters are built.
	 */
	private boolean isDebug;
	private String testDeviceHashId;

	public void initModule(boolean isDebug, String testDeviceHashId)
	{
		this.isDebug = isDebug;
		this.testDeviceHashId = testDeviceHashId;
	}

	/**
	 * Asynchronous: exactly one of the listener's methods is called from the SDK callbacks once
	 * the update finishes. If no form needs loading, that happens after the update alone;
	 * otherwise it happens after the form load as well.
	 */
	public void loadConsent(final Activity activity, final LoadListener listener)
	{
		ConsentRequestParameters params = getUMPParams(activity, isDebug, testDeviceHashId);

		cachedInfo = UserMessagingPlatform.getConsentInformation(activity);
		cachedInfo.requestConsentInfoUpdate(
				activity,
				params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener()
				{
					@Override
					public void onConsentInfoUpdateSuccess()
					{
						// The consent information state was updated.
						if(cachedInfo.isConsentFormAvailable())
						{
							//Load the form cached
							loadConsentForm(activity, new FormLoadListener()
							{
								@Override
								public void OnFormLoaded(ConsentForm form)
								{
									cachedConsentForm = form;

									// The form is cached in both branches. When the status is
									// REQUIRED, the caller is told to present it instead of
									// receiving flags, and a later presentScreen call shows this
									// cached form.
									if(cachedInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
									{
										listener.OnNeedUpdate();
									}
									else
									{
										listener.OnSuccess(fetchPurposesFlags(activity));
									}
								}

								@Override
								public void OnFormLoadFailed(String error)
								{
									// An error message from the SDK may be null. EnsureNotNull
									// turns it into text before it is passed on.
									listener.OnFailed(EnsureNotNull(error));
								}
							});
						}
						else
						{
							listener.OnSuccess(fetchPurposesFlags(activity));
						}
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener()
				{
					@Override
					public void onConsentInfoUpdateFailure(FormError formError)
					{
						// Handle the error.
						listener.OnFailed(EnsureNotNull(formError.getMessage()));
					}
				});
	}

	/**
	 * When userAction is true, the form is always shown. When it is false, the form is shown only
	 * if the consent status is REQUIRED, so a call made automatically at startup does not open it
	 * for users who have already answered.
	 */
	public void presentScreen(final boolean userAction, final Activity activity, final PresentListener listener)
	{
		// The whole body runs on the activity's main looper, so the form calls and the cached
		// fields are touched from the main thread whatever thread the caller uses.
		Handler mainHandler = new Handler(activity.getMainLooper());
		mainHandler.post(new Runnable()
		{
			@Override
            public void run()
			{
				// The cache is empty before any loadConsent call and again after each
				// presentation, because presentCachedScreen clears the form. Either case forces a
				// fresh update and form load before anything is shown.
				if(cachedInfo == null || cachedConsentForm == null)
				{
					ConsentRequestParameters params = getUMPParams(activity, isDebug, testDeviceHashId);

					cachedInfo = UserMessagingPlatform.getConsentInformation(activity);
					cachedInfo.requestConsentInfoUpdate(
							activity,
							params,
							new ConsentInformation.OnConsentInfoUpdateSuccessListener()
							{
								@Override
								public void onConsentInfoUpdateSuccess()
								{
									// The consent information state was updated.
									if(cachedInfo.isConsentFormAvailable())
									{
										//Load the form cached
										loadConsentForm(activity, new FormLoadListener()
										{
											@Override
											public void OnFormLoaded(ConsentForm form)
											{
												cachedConsentForm = form;

												if(userAction)
												{
													presentCachedScreen(activity, listener);
												}
												else
												{
													if(cachedInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
														presentCachedScreen(activity, listener);
												}
											}

											@Override
											public void OnFormLoadFailed(String error)
											{
												listener.OnFailed(EnsureNotNull(error));
											}
										});
									}
									else
									{
										listener.OnSuccess(fetchPurposesFlags(activity));
									}
								}
							},
							new ConsentInformation.OnConsentInfoUpdateFailureListener()
							{
								@Override
								public void onConsentInfoUpdateFailure(FormError formError)
								{
									// Handle the error.
									listener.OnFailed(EnsureNotNull(formError.getMessage()));
								}
							});
				}
				else
				{
					// Same userAction/REQUIRED rule as the fresh-load branch above, applied to the
					// form that is already cached.
					if(userAction)
					{
						presentCachedScreen(activity, listener);
					}
					else
					{
						if(cachedInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
							presentCachedScreen(activity, listener);
					}
				}
			}
		});
	}

	/**
	 * Requires cachedConsentForm to be non-null; both callers check or have just assigned it. The
	 * result is reported only when the form is dismissed, not when it opens.
	 */
	void presentCachedScreen(final Activity activity, final PresentListener listener)
	{
		cachedConsentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener()
		{
			@Override
			public void onConsentFormDismissed(FormError formError)
			{
				// A null error means the form closed normally. The flags are read only at that
				// point, after dismissal.
				if(formError != null)
				{
					listener.OnFailed(EnsureNotNull(formError.getMessage()));
				}
				else
				{
					listener.OnSuccess(fetchPurposesFlags(activity));
				}
			}
		});
		// Runs as soon as show returns, before dismissal, so each loaded form is shown at most
		// once and the next presentScreen loads a new one.
		cachedConsentForm = null;
	}

	/**
	 * Takes the debug values as parameters rather than reading the fields directly, though both
	 * callers pass the fields.
	 */
	private ConsentRequestParameters getUMPParams(Activity activity, boolean isDebug, String testDeviceHashId)
	{
		ConsentRequestParameters params;

		// Debug mode forces the EEA geography and registers the given hashed test device, so the
		// consent flow runs on that device wherever it is located.
		if(isDebug)
		{
			ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
					.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
					.addTestDeviceHashedId(testDeviceHashId)
					.build();

			params = new ConsentRequestParameters
					.Builder()
					.setConsentDebugSettings(debugSettings)
					.build();
		}
		else {
			// In release mode, the request states that the user is not under the age of consent
			// and sets no debug options.
			params = new ConsentRequestParameters.Builder()
					.setTagForUnderAgeOfConsent(false)
					.build();
		}

		return params;
	}

	private void loadConsentForm(Activity activity, final FormLoadListener listener) {
		// Loads a consent form.
		UserMessagingPlatform.loadConsentForm(
				activity,
				new UserMessagingPlatform.OnConsentFormLoadSuccessListener()
				{
					@Override
					public void onConsentFormLoadSuccess(ConsentForm form)
					{
						listener.OnFormLoaded(form);
					}
				},
				new UserMessagingPlatform.OnConsentFormLoadFailureListener()
				{
					@Override
					public void onConsentFormLoadFailure(FormError formError)
					{
						// Handle the error
						listener.OnFormLoadFailed(formError.getMessage());
					}
				}
		);
	}

	/**
	 * String concatenation never yields null: a null input becomes the four-letter text "null",
	 * and any other string comes back unchanged.
	 */
	String EnsureNotNull(String input)
	{
		return "" + input;
	}

	String fetchPurposesFlags(Activity activity)
	{
		// Reads the TCF purpose-consent key from the app's default shared preferences. Returns an
		// empty string when the key is absent.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getString("IABTCF_PurposeConsents", "");
	}

	/**
	 * OnNeedUpdate means a form is cached and consent is REQUIRED. OnSuccess carries the
	 * purpose-consent string, and OnFailed carries a non-null error text.
	 */
	public interface LoadListener
	{
		void OnNeedUpdate();
		void OnSuccess(String consent);
		void OnFailed(String error);
	}

	public interface PresentListener
	{
		void OnSuccess(String consent);
		void OnFailed(String error);
	}

	/**
	 * Used only internally, to hand a loaded form or a failure message back from loadConsentForm
	 * to its two callers.
	 */
	public interface FormLoadListener
	{
		void OnFormLoaded(ConsentForm form);
		void OnFormLoadFailed(String error);
	}
}
