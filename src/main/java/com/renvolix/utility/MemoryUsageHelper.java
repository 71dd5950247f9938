/*
 * Reports the system's available memory for the platform object it is given, which must be an
 * Activity. One lazily created shared instance serves all callers.
 */
package com.renvolix.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

public class MemoryUsageHelper {
    private static MemoryUsageHelper _instance;

    public static MemoryUsageHelper instance() {
        if(_instance == null){
            _instance = new MemoryUsageHelper();
        }
        return _instance;
    }

    public long GetAndroidAvailableMemory(Object platformObject) {
        long available = -1;
        // A null argument passes the cast and the method returns -1; any object that is not an
        // Activity throws ClassCastException here.
        Activity activity = (Activity) platformObject;
        if (activity != null) {
            ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes and is filled in by getMemoryInfo.
            available = memoryInfo.availMem;
        }
        return available;
    }
}
