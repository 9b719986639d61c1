/*
 * Keeps one socket.io client and at most one overlay window alive for the app. Every start command
 * first puts the service in the foreground, then either shows the call window (action SHOW_WINDOW)
 * or drops the socket and connects anew to the intent's server_url, falling back to the local
 * default. The socket's connect and incoming_call events become app broadcasts carrying the
 * phone's or the calling page's socket id, and an incoming call also raises the window. A tap on
 * either window button is broadcast as an action and closes the window; onDestroy releases both
 * the socket and the window.
 */
package com.example.uniplugin_testphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Foreground service that keeps a socket.io connection to the call server, reports the socket ids
 * to TestPhoneModule by broadcast and shows the floating incoming-call window.
 */
public class FloatingWindowService extends Service {

    private static final String TAG = "FloatingWindowService";
    private static final String DEFAULT_SERVER_URL = "http://localhost:3000";
    private static final String CHANNEL_ID = "floating_window_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Socket listeners run on the client's own thread, so window work is posted through this
     * handler to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one socket at a time: connect replaces it and disconnect sets it to null.
     */
    private Socket socket;
    /**
     * Non-null exactly while the call window is attached; showFloatingWindow and
     * removeFloatingWindow keep this in step.
     */
    private View floatingView;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before either branch, so the service is in the foreground whichever
        // path follows.
        startForegroundNotification();
        if (intent != null && "SHOW_WINDOW".equals(intent.getAction())) {
            showFloatingWindow();
        } else {
            // Without an intent or without a server_url extra, DEFAULT_SERVER_URL is used, not the
            // last URL connected to.
            String serverUrl = intent == null ? null : intent.getStringExtra("server_url");
            connect(serverUrl != null ? serverUrl : DEFAULT_SERVER_URL);
        }
        // Asks the system to recreate the service if it is killed; that restart arrives with a
        // null intent and so reconnects to the default URL.
        return START_STICKY;
    }

    private void startForegroundNotification() {
        Notification.Builder builder;
        // Channels exist from Android 8; creating the same channel id again on each start does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .build());
    }

    /** Drops the connection there is and connects to serverUrl. */
    private void connect(String serverUrl) {
        // Removing the old socket and its listeners first means a reconnect never leaves two
        // sockets broadcasting ids.
        disconnect();
        try {
            socket = IO.socket(serverUrl);
        } catch (URISyntaxException e) {
            // On a malformed URL the old socket is already gone and no new one is made, so the
            // service runs without a connection until the next start.
            Log.e(TAG, "Invalid server URL: " + serverUrl, e);
            return;
        }
        // The listeners read this local rather than the field, which a later connect or disconnect
        // may replace or set to null.
        Socket current = socket;
        current.on(Socket.EVENT_CONNECT, args -> {
            Log.d(TAG, "Connected, socket ID: " + current.id());
            sendBroadcast(new Intent("com.example.uniplugin_testphone.ACTION_SOCKET_ID_RECEIVED")
                    .putExtra("com.example.uniplugin_testphone.EXTRA_SOCKET_ID", current.id()));
        });
        current.on("incoming_call", args -> {
            // optString gives an empty string, not null, when the payload has no pageSocketId.
            String pageSocketId = ((JSONObject) args[0]).optString("pageSocketId");
            Log.d(TAG, "Incoming call from page socket ID: " + pageSocketId);
            sendBroadcast(new Intent("com.example.uniplugin_testphone.ACTION_PAGE_SOCKET_ID_RECEIVED")
                    .putExtra("com.example.uniplugin_testphone.EXTRA_PAGE_SOCKET_ID", pageSocketId));
            // The window must be added on the main thread; showFloatingWindow ignores the call
            // while a window is up, so repeated calls keep one window.
            mainHandler.post(this::showFloatingWindow);
        });
        current.connect();
    }

    private void disconnect() {
        if (socket != null) {
            // off() before disconnect() stops this socket's listeners from firing on the
            // disconnect or on any late event.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    /** Shows the incoming-call window, one at a time, while the overlay permission allows it. */
    private void showFloatingWindow() {
        // A call while a window is already up, or a call without overlay permission, does nothing
        // and reports nothing.
        if (floatingView != null || !Settings.canDrawOverlays(this)) {
            return;
        }
        // Inflated without a parent because the window manager, not a view group, hosts it.
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_window, null);
        floatingView.findViewById(R.id.btn_answer).setOnClickListener(v -> onCallAction("answer"));
        floatingView.findViewById(R.id.btn_hangup).setOnClickListener(v -> onCallAction("hangup"));
        // Android 8 and later accept only TYPE_APPLICATION_OVERLAY for app overlays; older
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Full screen width and content height; FLAG_NOT_FOCUSABLE lets key input go to what is
        // behind while the buttons still take taps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        getSystemService(WindowManager.class).addView(floatingView, params);
    }

    private void onCallAction(String action) {
        // The action, "answer" or "hangup", is broadcast before the window goes, and the window
        // closes whichever button was tapped.
        sendBroadcast(new Intent("com.example.uniplugin_testphone.ACTION_UNIAPP_EVENT").putExtra("action", action));
        removeFloatingWindow();
    }

    private void removeFloatingWindow() {
        if (floatingView != null) {
            getSystemService(WindowManager.class).removeView(floatingView);
            // Clearing the field lets the next showFloatingWindow add a fresh window.
            floatingView = null;
        }
    }

    @Override
    public void onDestroy() {
        disconnect();
        removeFloatingWindow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
