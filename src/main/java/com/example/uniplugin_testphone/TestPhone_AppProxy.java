/*
 * Starts FloatingWindowService automatically when the uni-app application's main process is
 * created, unless the system already lists the service as running. The check scans the running
 * services for the service's class name. Sub-process creation does nothing.
 */
package com.example.uniplugin_testphone;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class TestPhone_AppProxy implements UniAppHookProxy {

    private static final String TAG = "Testphone_AppProxy";

    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "uni-app application onCreate, starting service if needed.");
        
        // 在应用加载时自动启动后台服务
        startServiceIfNeeded(application.getApplicationContext());
    }

    private void startServiceIfNeeded(Context context) {
        // 检查服务是否已在运行
        if (!isServiceRunning(context, FloatingWindowService.class)) {
            Log.d(TAG, "\u670d\u52a1\u672a\u5728\u8fd0\u884c\uff0c\u6b63\u5728\u542f\u52a8...");
            Intent intent = new Intent(context, FloatingWindowService.class);
            // On Android O and later, a start made at app launch must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            Log.d(TAG, "\u670d\u52a1\u5df2\u5728\u8fd0\u884c\u4e2d\u3002");
        }
    }

    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // From Android O, getRunningServices returns only the caller's own services, which is
        // enough here because the target service belongs to this app.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sub-processes do not start the service, so only the main process launches it.
     */
    @Override
    public void onSubProcessCreate(Application application) { }
}
