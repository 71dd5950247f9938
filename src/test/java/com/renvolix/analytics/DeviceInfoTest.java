package com.renvolix.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.renvolix.utility.MemoryUsageHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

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
    public void availableMemoryIsTheDevicesAndMinusOneForNull()
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(512 * 1024 * 1024, MemoryUsageHelper.instance().GetAndroidAvailableMemory(activity));
        assertEquals(-1, MemoryUsageHelper.instance().GetAndroidAvailableMemory(null));
    }
}
