// Stand-in for the consent SDK's ConsentRequestParameters (see UserMessagingPlatform).
package com.google.android.ump;

public class ConsentRequestParameters
{
    final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(Builder builder)
    {
        debugSettings = builder.debugSettings;
    }

    public static class Builder
    {
        private ConsentDebugSettings debugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings settings)
        {
            debugSettings = settings;
            return this;
        }

        /** The stand-in asks no age: the tag changes nothing here. */
        public Builder setTagForUnderAgeOfConsent(boolean underAge)
        {
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters(this);
        }
    }
}
