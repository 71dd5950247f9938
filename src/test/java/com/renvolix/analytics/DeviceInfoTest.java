/*
 * Checks three of the bridge's device readings: the country code from the activity's first locale,
 * the chipset name from Build or a property command, and available memory from ActivityManager.
 * UnityPlayer.currentActivity is static, so tearDown clears it after every test.
 */
package com.renvolix.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.renvolix.utility.MemoryUsageHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown()
    {
        UnityPlayer.currentActivity = null;
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryCodeIsTheFirstLocalesIso3CodeAndEmptyWithoutAnActivity()
    {
        // Null gives an empty string; with the fr-rFR qualifier, the activity's locale yields FRA.
        UnityPlayer.currentActivity = null;
        assertEquals("", AnalyticsBridge.GetCountryISO3CodeUpper());
        UnityPlayer.currentActivity = activity;
        assertEquals("FRA", AnalyticsBridge.GetCountryISO3CodeUpper());
    }

    @Test
    public void chipsetNameIsTheDevicesSocModel() throws Exception
    {
        ShadowBuild.setSystemOnChipModel("Test SoC 42");
        assertEquals("Test SoC 42", ChipsetUtils.GetChipsetName());
    }

    @Test
    public void chipsetNameBelowApi31FallsBackToTheSecondPropertyWhenTheFirstIsUnset() throws Exception
    {
        File getprop = File.createTempFile("getprop", ".sh");
        getprop.deleteOnExit();
        // The script prints Fallback SoC for the argument ro.chipname and an empty line for
        // anything else, so the first property read comes back empty.
        Files.write(getprop.toPath(), "#!/bin/sh\n[ \"$1\" = ro.chipname ] && echo Fallback SoC || echo\n".getBytes());
        getprop.setExecutable(true);
        int sdk = Build.VERSION.SDK_INT;
        // Points ChipsetUtils at the script and drops SDK_INT to 30 so the pre-31 path runs. The
        // finally block restores both fields, because they are static and would otherwise carry
        // into other tests.
        ReflectionHelpers.setStaticField(ChipsetUtils.class, "command", getprop.getPath());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try
        {
            assertEquals("Fallback SoC", ChipsetUtils.GetChipsetName());
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.setStaticField(ChipsetUtils.class, "command", "getprop");
        }
    }

    @Test
    public void availableMemoryIsTheDevicesAndMinusOneForNull()
    {
        ShadowActivityManager device = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        device.setMemoryInfo(memory);
        // 512 × 1024 × 1024 = 536,870,912 still fits an int. The next value needs 3L, because
        // 3,221,225,472 exceeds Integer.MAX_VALUE and would overflow in int arithmetic.
        assertEquals(512 * 1024 * 1024, MemoryUsageHelper.instance().GetAndroidAvailableMemory(activity));
        memory.availMem = 3L * 1024 * 1024 * 1024;
        device.setMemoryInfo(memory);
        assertEquals(3L * 1024 * 1024 * 1024, MemoryUsageHelper.instance().GetAndroidAvailableMemory(activity));
        // A null activity yields -1.
        assertEquals(-1, MemoryUsageHelper.instance().GetAndroidAvailableMemory(null));
    }
}
