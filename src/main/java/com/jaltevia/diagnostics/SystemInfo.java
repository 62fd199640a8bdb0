/*
 * Collects process memory and battery readings for an Android app in static state. Initialize must
 * run first: it stores the Context and process id that the memory calls use, and it registers a
 * receiver whose battery broadcasts feed UpdateBatteryStatus. GetMemoryInfo samples memory on
 * demand, while CacheMemoryInfo stores a snapshot that the memory getters then return.
 */
package com.jaltevia.diagnostics;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.util.Log;

public class SystemInfo {
    /**
     * Set only by Initialize; GetMemoryInfo and CacheMemoryInfo dereference it, so Initialize must
     * have run before either is called.
     */
    private static Context context;
    private static int pid;

    /**
     * PSS figures are in kilobytes; they and freeMemory stay zero until CacheMemoryInfo first
     * runs.
     */
    private static int nativeMemory;
    private static int dalvikMemory;
    private static int otherMemory;
    private static int totalMemory;
    private static long freeMemory;

    /**
     * Both fields start at zero, so the first reading that differs from zero counts as a change.
     */
    private static float batteryLevel;
    private static int batteryStatus;

    private static class BatteryStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateBatteryStatus(intent);
        }
    }

    public static void Initialize(Context context){
        SystemInfo.context = context;

        pid = android.os.Process.myPid();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current Intent and the
        // battery fields fill at once rather than at the next change.
        UpdateBatteryStatus(SystemInfo.context.registerReceiver(new BatteryStatusReceiver(), intentFilter));
    }

    public static int[] GetMemoryInfo(){
        // Order is native, Dalvik, other, total.
        int[] result = new int[4];
        ActivityManager ams = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] meminfo = ams.getProcessMemoryInfo(new int[]{ pid });
        result[0] = meminfo[0].nativePss;
        result[1] = meminfo[0].dalvikPss;
        result[2] = meminfo[0].otherPss;
        result[3] = meminfo[0].getTotalPss();
        return result;
    }

    public static void CacheMemoryInfo(){
        ActivityManager ams = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] meminfo = ams.getProcessMemoryInfo(new int[]{ pid });
        SystemInfo.nativeMemory = meminfo[0].nativePss;
        SystemInfo.dalvikMemory = meminfo[0].dalvikPss;
        SystemInfo.otherMemory = meminfo[0].otherPss;
        SystemInfo.totalMemory = meminfo[0].getTotalPss();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ams.getMemoryInfo(mi);
        // availMem is in bytes, unlike the kilobyte PSS values above.
        freeMemory = mi.availMem;
    }

    public static void UpdateBatteryStatus(Intent intent){
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // The division is done in floats, so level 45 with scale 100 gives 0.45.
        float level = (float)intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float)intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fields are written and the log fires only when status or level differs, so repeated
        // identical broadcasts stay silent.
        if(status != batteryStatus || level != batteryLevel){
            batteryStatus = status;
            batteryLevel = level;
            Log.d("BTRY", "Battery status changed " + batteryLevel + " " + batteryStatus);
        }
    }

    public static int GetNativeMemory(){
        return SystemInfo.nativeMemory;
    }

    public static int GetDalvikMemory(){
        return SystemInfo.dalvikMemory;
    }

    public static int GetOtherMemory(){
        return SystemInfo.otherMemory;
    }

    public static int GetTotalMemory(){
        return SystemInfo.totalMemory;
    }

    public static long GetFreeMemory(){
        return SystemInfo.freeMemory;
    }

    public static int GetBatteryStatus(){
        return SystemInfo.batteryStatus;
    }

    public static float GetBatteryLevel(){
        return SystemInfo.batteryLevel;
    }
}
