// Stand-in for the consent SDK's ConsentDebugSettings (see UserMessagingPlatform).
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings
{
    public interface DebugGeography
    {
        int DEBUG_GEOGRAPHY_EEA = 1;
    }

    final int geography;

    private ConsentDebugSettings(Builder builder)
    {
        geography = builder.geography;
    }

    public static class Builder
    {
        private int geography;

        public Builder(Context context)
        {
        }

        public Builder setDebugGeography(int debugGeography)
        {
            geography = debugGeography;
            return this;
        }

        /** The stand-in treats every device as a test device: the debug settings apply everywhere. */
        public Builder addTestDeviceHashedId(String hashedId)
        {
            return this;
        }

        public ConsentDebugSettings build()
        {
            return new ConsentDebugSettings(this);
        }
    }
}
