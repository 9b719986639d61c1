/*
 * Bridges a uni-app front end to FloatingWindowService: it starts, restarts and stops the service,
 * opens system settings pages for permissions, and relays three in-app broadcasts to JavaScript
 * callbacks. Each listener method stores its callback in a field, then lazily registers the
 * matching receiver once. When a broadcast arrives, the receiver reads that field and forwards the
 * payload. stop() tears down only the socket-ID listener, while onActivityDestroy() unregisters
 * all three receivers and clears every callback. Callbacks are invoked with invokeAndKeepAlive, so
 * one registration keeps receiving later events.
 */
package com.example.uniplugin_testphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class TestPhoneModule extends UniModule {

    private static final String TAG = "TestPhoneModule";
    /**
     * Callbacks are read at broadcast time, so an event that arrives while its field is null is
     * logged and dropped. Registering again replaces the previous callback rather than adding a
     * second one.
     */
    private UniJSCallback mOnCallActionCallback;
    private UniJSCallback mSocketIdCallback;
    private UniJSCallback mPageSocketIdCallback;

    /**
     * Each receiver field is non-null while that receiver counts as registered. The register
     * helpers test it to avoid registering twice, and the unregister helpers reset it.
     */
    private SocketIdReceiver socketIdReceiver;
    private CallActionReceiver callActionReceiver;
    private PageSocketIdReceiver pageSocketIdReceiver;

    // 接收来自来电界面的事件广播
    private class CallActionReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if ("com.example.uniplugin_testphone.ACTION_UNIAPP_EVENT".equals(intent.getAction())) {
                String action = intent.getStringExtra("action");
                Log.d(TAG, "\u63a5\u6536\u5230\u6765\u81ea\u6765\u7535\u754c\u9762\u7684\u4e8b\u4ef6: " + action);
                // Without a stored callback the event goes no further than the log line above.
                if (mOnCallActionCallback != null) {
                    JSONObject res = new JSONObject();
                    res.put("action", action);
                    // invokeAndKeepAlive keeps the callback valid for later events. A plain invoke
                    // would let the front end receive only the first call action.
                    mOnCallActionCallback.invokeAndKeepAlive(res);
                }
            }
        }
    }

    /** 负责接收 Service 广播的 SocketIdReceiver */
    private class SocketIdReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if ("com.example.uniplugin_testphone.ACTION_SOCKET_ID_RECEIVED".equals(intent.getAction())) {
                // If the extra is absent, socketId is null and is still forwarded as {"socketId":
                // null}.
                String socketId = intent.getStringExtra("com.example.uniplugin_testphone.EXTRA_SOCKET_ID");
                Log.d(TAG, "Received socket ID via broadcast: " + socketId);
                if (mSocketIdCallback != null) {
                    Map<String, String> res = new HashMap<>();
                    res.put("socketId", socketId);
                    mSocketIdCallback.invokeAndKeepAlive(res);
                }
            }
        }
    }

    /** 接收 Page Socket ID 广播 */
    private class PageSocketIdReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if ("com.example.uniplugin_testphone.ACTION_PAGE_SOCKET_ID_RECEIVED".equals(intent.getAction())) {
                String pageSocketId = intent.getStringExtra("com.example.uniplugin_testphone.EXTRA_PAGE_SOCKET_ID");
                Log.d(TAG, "\u901a\u8fc7\u5e7f\u64ad\u63a5\u6536\u5230 Page Socket ID: " + pageSocketId);
                if (mPageSocketIdCallback != null) {
                    JSONObject res = new JSONObject();
                    res.put("pageSocketId", pageSocketId);
                    mPageSocketIdCallback.invokeAndKeepAlive(res);
                }
            }
        }
    }

    /**
     * 由 uni-app 前端调用来注册来电操作监听
     */
    @UniJSMethod(uiThread = false)
    public void onCallAction(UniJSCallback callback) {
        // The callback is stored before registration so the receiver finds it from its first
        // event. A repeated call only swaps the callback, because the receiver field is already
        // set.
        this.mOnCallActionCallback = callback;
        registerCallActionReceiver(mUniSDKInstance.getContext());
        Log.d(TAG, "uniapp \u7535\u8bdd\u64cd\u4f5c\u56de\u8c03\u5df2\u6ce8\u518c");
    }

    /** 允许前端指定一个回调来接收 Page Socket ID */
    @UniJSMethod(uiThread = false)
    public void onPageSocketIdReceived(UniJSCallback callback) {
        this.mPageSocketIdCallback = callback;
        // 确保接收器已注册
        registerPageSocketIdReceiver(mUniSDKInstance.getContext());
        Log.d(TAG, "uniapp pageSocketId \u56de\u8c03\u5df2\u6ce8\u518c");
    }

    /** 启动服务（不传参） */
    @UniJSMethod(uiThread = true)
    public void start() {
        // Passing null takes the default-URL branch, so no server_url extra is sent.
        start(null);
    }

    /** 启动服务，支持传入自定义服务器URL */
    @UniJSMethod(uiThread = true)
    public void start(String serverUrl) {
        // With no instance or context the call does nothing, and the front end gets no feedback.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            Toast.makeText(mUniSDKInstance.getContext(), "\u6b63\u5728\u542f\u52a8\u540e\u53f0\u670d\u52a1...", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(mUniSDKInstance.getContext(), FloatingWindowService.class);

            // 如果传入了有效的URL，则将其放入Intent
            if (serverUrl != null && !serverUrl.trim().isEmpty()) {
                intent.putExtra("server_url", serverUrl.trim());
                Log.d(TAG, "\u4f7f\u7528\u81ea\u5b9a\u4e49\u670d\u52a1\u5668URL: " + serverUrl.trim());
            } else {
                Log.d(TAG, "\u4f7f\u7528\u9ed8\u8ba4\u670d\u52a1\u5668URL");
            }

            // From Android O, a service started from the background must be started with
            // startForegroundService and must then enter the foreground itself. Older versions use
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mUniSDKInstance.getContext().startForegroundService(intent);
            } else {
                mUniSDKInstance.getContext().startService(intent);
            }
        }
    }

    /** 检查悬浮窗权限 */
    @UniJSMethod(uiThread = true)
    public void checkOverlayPermission(UniJSCallback callback) {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // The result is delivered once with invoke. If the context is missing, the callback is
            // never called.
            boolean hasPermission = Settings.canDrawOverlays(mUniSDKInstance.getContext());
            JSONObject result = new JSONObject();
            result.put("hasPermission", hasPermission);
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /** 请求悬浮窗权限 */
    @UniJSMethod(uiThread = true)
    public void requestOverlayPermission() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // The settings page opens only when the permission is missing, so an already-granted
            // permission causes no screen change.
            if (!Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mUniSDKInstance.getContext().startActivity(intent);
            }
        }
    }

    /** 请求后台弹出界面权限 */
    @UniJSMethod(uiThread = true)
    public void requestBackgroundActivityPermission() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // On API levels below Q nothing is opened and no message is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mUniSDKInstance.getContext().startActivity(intent);
                
                // 显示提示信息
                Toast.makeText(mUniSDKInstance.getContext(), "\u8bf7\u5f00\u542f\u60ac\u6d6e\u7a97\u6743\u9650\u4ee5\u652f\u6301\u540e\u53f0\u5f39\u51fa\u754c\u9762", Toast.LENGTH_LONG).show();
            }
        }
    }

    /** 请求所有必要权限 */
    @UniJSMethod(uiThread = true)
    public void requestAllPermissions() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // 打开应用详情设置页
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // This targets this app's own details page through its package URI.
            intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mUniSDKInstance.getContext().startActivity(intent);
            
            Toast.makeText(mUniSDKInstance.getContext(), "\u8bf7\u5f00\u542f\u60ac\u6d6e\u7a97\u6743\u9650\u3001\u901a\u77e5\u6743\u9650\u7b49\u4ee5\u83b7\u5f97\u5b8c\u6574\u529f\u80fd", Toast.LENGTH_LONG).show();
        }
    }

    /** 设置服务器URL */
    @UniJSMethod(uiThread = true)
    public void setServerUrl(String url) {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // A null or blank URL leaves the running service untouched and only shows a message.
            if (url != null && !url.trim().isEmpty()) {
                // 先停止现有服务
                Intent stopIntent = new Intent(mUniSDKInstance.getContext(), FloatingWindowService.class);
                // Stopping first means the following start creates the service afresh, so it
                // receives the new server_url in its start intent.
                mUniSDKInstance.getContext().stopService(stopIntent);
                
                // 然后使用新URL启动服务
                start(url.trim());
                Toast.makeText(mUniSDKInstance.getContext(), "\u670d\u52a1\u5668URL\u5df2\u66f4\u65b0: " + url.trim(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mUniSDKInstance.getContext(), "\u670d\u52a1\u5668URL\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 让前端主动要求服务显示悬浮窗 */
    @UniJSMethod(uiThread = true)
    public void showWindow() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), FloatingWindowService.class);
            intent.setAction("SHOW_WINDOW");
            mUniSDKInstance.getContext().startService(intent);
        }
    }
    
    // 启动后台服务并使用回调监听 socketId
    @UniJSMethod(uiThread = true)
    public void startAndListen(JSONObject options, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("error", "Context is null");
                callback.invoke(errorResult);
            }
            return;
        }
        // 保存回调并动态注册广播接收器
        this.mSocketIdCallback = callback;
        registerSocketIdReceiver(context);
        Log.d(TAG, "startAndListen: Callback saved and receiver registered.");

        Intent intent = new Intent(context, FloatingWindowService.class);
        
        // 如果 options 包含 server_url，则放入 Intent Extra
        if (options != null && options.containsKey("server_url")) {
            String serverUrl = options.getString("server_url");
            intent.putExtra("server_url", serverUrl);
            Log.d(TAG, "startAndListen: Starting service with URL: " + serverUrl);
        } else {
            Log.d(TAG, "startAndListen: Starting service with default URL");
        }

        Toast.makeText(context, "\u6b63\u5728\u542f\u52a8\u540e\u53f0\u670d\u52a1\u5e76\u76d1\u542c...", Toast.LENGTH_SHORT).show();
        // This uses the same version split as start(String) for starting from the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // 停止后台服务，并清理监听器
    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                // Callers can tell the outcomes apart by code: -1 means no context, and 0 means
                // the stop was sent.
                errorResult.put("code", -1);
                errorResult.put("message", "Context is null");
                callback.invoke(errorResult);
            }
            Log.e(TAG, "stop: Context is null");
            return;
        }

        Intent intent = new Intent(context, FloatingWindowService.class);
        // Only the stop command is sent here. Whether the service has actually finished is not
        // checked before success is reported.
        context.stopService(intent);
        
        // 清理 socketId 监听器
        unregisterSocketIdReceiver(context);
        mSocketIdCallback = null; // 清除回调

        if (callback != null) {
            JSONObject successResult = new JSONObject();
            successResult.put("code", 0);
            successResult.put("message", "Service stopped and listeners cleared");
            callback.invoke(successResult);
        }
        Log.d(TAG, "Service stop command sent, listeners cleared.");
    }

    // --- 接收器管理方法 ---

    private synchronized void registerSocketIdReceiver(Context context) {
        // The null check makes repeated calls harmless. synchronized keeps two threads from both
        // creating and registering a receiver.
        if (socketIdReceiver == null) {
            socketIdReceiver = new SocketIdReceiver();
            IntentFilter filter = new IntentFilter("com.example.uniplugin_testphone.ACTION_SOCKET_ID_RECEIVED");
            // From API 33 the flag overload is used, and RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts sent from within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(socketIdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(socketIdReceiver, filter);
            }
            Log.d(TAG, "SocketIdReceiver registered.");
        }
    }

    private synchronized void unregisterSocketIdReceiver(Context context) {
        if (socketIdReceiver != null) {
            try {
                context.unregisterReceiver(socketIdReceiver);
                // The field is cleared only after a successful unregister. If the call throws, the
                // field keeps its value, and a later register call treats the receiver as still
                // registered and skips it.
                socketIdReceiver = null;
                Log.d(TAG, "SocketIdReceiver unregistered.");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "SocketIdReceiver was not registered or already unregistered: " + e.getMessage());
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        // This removes every receiver and callback but leaves FloatingWindowService running. If
        // the context is already gone, nothing is cleared.
        super.onActivityDestroy();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // 确保在组件销毁时也清理所有接收器和监听器
            unregisterSocketIdReceiver(mUniSDKInstance.getContext());
            unregisterCallActionReceiver(mUniSDKInstance.getContext());
            unregisterPageSocketIdReceiver(mUniSDKInstance.getContext());
            mSocketIdCallback = null;
            mOnCallActionCallback = null;
            mPageSocketIdCallback = null;
        }
    }

    /** 注册来电事件广播接收器 */
    private synchronized void registerCallActionReceiver(Context context) {
        // This follows the same idempotent pattern as the socket-ID registration, guarded by its
        // own field.
        if (callActionReceiver == null) {
            callActionReceiver = new CallActionReceiver();
            IntentFilter filter = new IntentFilter("com.example.uniplugin_testphone.ACTION_UNIAPP_EVENT");
            // The same API 33 export-flag split applies here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(callActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(callActionReceiver, filter);
            }
            Log.d(TAG, "CallActionReceiver \u5df2\u6ce8\u518c");
        }
    }

    private synchronized void unregisterCallActionReceiver(Context context) {
        if (callActionReceiver != null) {
            try {
                // On success the field is reset so a later onCallAction can register a new
                // receiver.
                context.unregisterReceiver(callActionReceiver);
                callActionReceiver = null;
                Log.d(TAG, "CallActionReceiver \u5df2\u6ce8\u9500");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "CallActionReceiver \u672a\u6ce8\u518c\u6216\u5df2\u88ab\u6ce8\u9500: " + e.getMessage());
            }
        }
    }

    /** 注册 PageSocketId 接收器 */
    private synchronized void registerPageSocketIdReceiver(Context context) {
        // This is registered on the first onPageSocketIdReceived call and removed only in
        // onActivityDestroy.
        if (pageSocketIdReceiver == null) {
            pageSocketIdReceiver = new PageSocketIdReceiver();
            IntentFilter filter = new IntentFilter("com.example.uniplugin_testphone.ACTION_PAGE_SOCKET_ID_RECEIVED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(pageSocketIdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(pageSocketIdReceiver, filter);
            }
            Log.d(TAG, "PageSocketIdReceiver \u5df2\u6ce8\u518c");
        }
    }

    /** 注销 PageSocketId 接收器 */
    private synchronized void unregisterPageSocketIdReceiver(Context context) {
        if (pageSocketIdReceiver != null) {
            try {
                // An IllegalArgumentException from an unregistered receiver is logged instead of
                // being propagated.
                context.unregisterReceiver(pageSocketIdReceiver);
                pageSocketIdReceiver = null;
                Log.d(TAG, "PageSocketIdReceiver \u5df2\u6ce8\u9500");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "PageSocketIdReceiver \u672a\u6ce8\u518c\u6216\u5df2\u88ab\u6ce8\u9500: " + e.getMessage());
            }
        }
    }
}
