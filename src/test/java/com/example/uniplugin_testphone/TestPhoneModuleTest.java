/*
 * Drives TestPhoneModule as a page would and checks it through what Robolectric records: intents
 * started and stopped, toasts, registered receivers, overlay windows and the results handed to
 * RecordingCallback. One CallServer on a free local port serves the whole class, so socket ids are
 * real server session ids. Robolectric does not run services by itself, so runStartedService takes
 * the intent the module started and runs it on a single FloatingWindowService. Broadcasts and
 * posted window work only arrive when the main looper is idled, which await does while polling.
 * Each test ends by disconnecting the page socket and destroying the service.
 */
package com.example.uniplugin_testphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.corundumstudio.socketio.SocketIOServer;
import com.example.callserver.CallServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.socket.client.IO;
import io.socket.client.Socket;

@RunWith(RobolectricTestRunner.class)
public class TestPhoneModuleTest {

    /** Plays the host's JS callback: a plain invoke releases it, so later calls reach nobody. */
    static class RecordingCallback implements UniJSCallback {
        final List<Map<?, ?>> results = new CopyOnWriteArrayList<>();
        /**
         * Set by invoke, after which nothing is recorded; a test that sees a second result
         * therefore proves the module used invokeAndKeepAlive for the first.
         */
        private boolean released;

        @Override public void invoke(Object data) {
            // Records first, then releases, so the one plain invoke is itself counted.
            invokeAndKeepAlive(data);
            released = true;
        }

        @Override public void invokeAndKeepAlive(Object data) {
            // The data is cast to Map, so a result of another type fails the test with a
            // ClassCastException.
            if (!released) results.add((Map<?, ?>) data);
        }

        Object get(int index, String key) {
            // Throws IndexOutOfBoundsException when fewer results came, which fails the test like
            // an assertion.
            return results.get(index).get(key);
        }
    }

    /**
     * Shared by every test in the class; started once before all of them and stopped once after.
     */
    private static SocketIOServer server;
    private static String serverUrl;

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestPhoneModule module = new TestPhoneModule();
    /**
     * Built on the first runStartedService and reused for later starts in the same test, as
     * Android reuses a running service.
     */
    private ServiceController<FloatingWindowService> service;
    private Socket page;

    @BeforeClass
    public static void startCallServer() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the probe socket is closed so the server can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = CallServer.start(port);
        serverUrl = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopCallServer() {
        server.stop();
    }

    @Before
    public void loadModule() {
        // JUnit makes a new test instance, and so a new module, for each test; each module gets
        // the application as its context.
        module.mUniSDKInstance = new UniSDKInstance(app);
    }

    @After
    public void stopAll() {
        if (page != null) page.disconnect();
        // destroy runs onDestroy, which closes the service's socket and any call window.
        if (service != null) service.destroy();
    }

    /** Runs the service from the intent the last call started, as Android would. */
    private FloatingWindowService runStartedService() {
        // getNextStartedService consumes the intent, so each start is run once.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // create() runs only once; later starts go to the same instance, so its socket and
            // window fields carry over.
            service = Robolectric.buildService(FloatingWindowService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        return service.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each wait, so one already true returns without idling;
        // otherwise the loop idles the main looper and sleeps 20 ms, failing after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<View> windows() {
        WindowManager windowManager = service.get().getSystemService(WindowManager.class);
        // The views the service added through WindowManager, as Robolectric's shadow keeps them.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static JSONObject serverOptions() {
        // Options are fastjson's JSONObject, the type the module takes; the page's emit below uses
        // org.json, the type the socket.io client takes.
        JSONObject options = new JSONObject();
        options.put("server_url", serverUrl);
        return options;
    }

    @Test
    public void startToastsAndPassesTheTrimmedUrlOrNone() {
        module.start();
        // Without a URL the start intent carries no server_url extra, so the service falls back to
        // its default.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.hasExtra("server_url"));
        // Padded on both sides; the module must pass it on trimmed.
        module.start("  " + serverUrl + " ");
        assertEquals(serverUrl, shadowOf(app).getNextStartedService().getStringExtra("server_url"));
        // Each start shows one toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void startAndListenReportsEverySocketIdTheServerGives() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        module.startAndListen(serverOptions(), callback);
        runStartedService();
        await(() -> callback.results.size() == 1);
        String first = (String) callback.get(0, "socketId");
        // UUID.fromString fails for anything not in UUID form, and getClient finds the id only if
        // the server knows that session.
        assertNotNull(server.getClient(UUID.fromString(first)));

        // A new start drops the connection and reconnects; the kept callback hears the new id too.
        service.startCommand(0, 2);
        // The second id can only be recorded if the module kept the callback alive after the
        // first.
        await(() -> callback.results.size() == 2);
        assertNotEquals(first, callback.get(1, "socketId"));
        assertNotNull(server.getClient(UUID.fromString((String) callback.get(1, "socketId"))));
    }

    @Test
    public void stopStopsTheServiceAndDropsTheSocketIdListener() throws Exception {
        RecordingCallback listener = new RecordingCallback();
        module.startAndListen(serverOptions(), listener);
        RecordingCallback result = new RecordingCallback();
        module.stop(result);

        assertEquals(0, result.get(0, "code"));
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // With the listener still registered this broadcast would reach it; after stop nothing is
        // recorded.
        app.sendBroadcast(new Intent("com.example.uniplugin_testphone.ACTION_SOCKET_ID_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.results.isEmpty());
    }

    @Test
    public void setServerUrlRestartsOnTheTrimmedUrlAndIgnoresBlank() {
        // A null and a blank URL each toast once but neither stop nor start the service: two
        // toasts, no intents.
        module.setServerUrl(null);
        module.setServerUrl("  ");
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, ShadowToast.shownToastCount());

        // A padded URL stops the service, starts it again with the trimmed URL and adds two
        // toasts, four in all.
        module.setServerUrl(" " + serverUrl + " ");
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(serverUrl, shadowOf(app).getNextStartedService().getStringExtra("server_url"));
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void showWindowShowsTheCallWindowOnlyWithOverlayPermission() {
        module.showWindow();
        // peek leaves the intent in place for runStartedService to take.
        assertEquals("SHOW_WINDOW", shadowOf(app).peekNextStartedService().getAction());
        runStartedService();
        // Robolectric reports no overlay permission by default, so the service runs but adds no
        // window.
        assertTrue(windows().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        module.showWindow();
        runStartedService();
        assertEquals(1, windows().size());
    }

    @Test
    public void everyTapOnTheCallWindowReachesTheCallback() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        RecordingCallback callback = new RecordingCallback();
        // One callback gets both taps: pass 0 clicks answer, pass 1 clicks hangup, and the second
        // result shows the callback was kept alive.
        module.onCallAction(callback);
        String[] buttons = {"answer", "hangup"};
        int[] ids = {R.id.btn_answer, R.id.btn_hangup};
        for (int i = 0; i < 2; i++) {
            module.showWindow();
            runStartedService();
            windows().get(0).findViewById(ids[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(buttons[i], callback.get(i, "action"));
            // A tap closes the window, so the next pass starts with none.
            assertTrue(windows().isEmpty());
        }
    }

    @Test
    public void aPageCallBringsItsSocketIdAndTheCallWindowEveryTime() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        RecordingCallback socketIds = new RecordingCallback();
        RecordingCallback pageSocketIds = new RecordingCallback();
        module.onPageSocketIdReceived(pageSocketIds);
        module.startAndListen(serverOptions(), socketIds);
        runStartedService();
        await(() -> socketIds.results.size() == 1);

        page = IO.socket(serverUrl);
        page.connect();
        await(page::connected);
        for (int calls = 1; calls <= 2; calls++) {
            // The server turns call into incoming_call sent to the phone's socket, carrying the
            // page's own socket id.
            page.emit("call", new org.json.JSONObject().put("to", socketIds.get(0, "socketId")));
            // A final copy of calls, which the lambda needs.
            int expected = calls;
            await(() -> pageSocketIds.results.size() == expected);
            assertEquals(page.id(), pageSocketIds.get(calls - 1, "pageSocketId"));
            // The second call still leaves one window, since the service adds none while one is
            // up.
            assertEquals(1, windows().size());
        }
    }

    @Test
    public void checkOverlayPermissionAndRequestItOnlyWhenMissing() {
        RecordingCallback denied = new RecordingCallback();
        module.checkOverlayPermission(denied);
        assertEquals(false, denied.get(0, "hasPermission"));
        module.requestOverlayPermission();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened for the app's own package.
        assertEquals("package:uni.UNI5E38808", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        RecordingCallback granted = new RecordingCallback();
        module.checkOverlayPermission(granted);
        assertEquals(true, granted.get(0, "hasPermission"));
        module.requestOverlayPermission();
        // With permission granted, requesting it starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void requestBackgroundActivityPermissionOpensOverlaySettingsAndToasts() {
        module.requestBackgroundActivityPermission();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:uni.UNI5E38808", settings.getDataString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void requestAllPermissionsOpensAppDetailsAndToasts() {
        module.requestAllPermissions();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:uni.UNI5E38808", settings.getDataString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void onActivityDestroyUnregistersReceiversButKeepsTheService() {
        RecordingCallback callback = new RecordingCallback();
        module.onCallAction(callback);
        module.onPageSocketIdReceived(callback);
        module.startAndListen(serverOptions(), callback);
        // One receiver per listening method: call actions, page socket ids and socket ids.
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());

        module.onActivityDestroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // The service keeps running, since no stop was asked.
        assertNull(shadowOf(app).getNextStoppedService());
        for (String action : new String[] {"ACTION_UNIAPP_EVENT", "ACTION_SOCKET_ID_RECEIVED",
                "ACTION_PAGE_SOCKET_ID_RECEIVED"}) {
            app.sendBroadcast(new Intent("com.example.uniplugin_testphone." + action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void withoutContextStartAndListenAndStopReportErrors() {
        // A host instance without a Context.
        module.mUniSDKInstance = new UniSDKInstance(null);
        RecordingCallback listen = new RecordingCallback();
        module.startAndListen(serverOptions(), listen);
        assertEquals("Context is null", listen.get(0, "error"));
        RecordingCallback stop = new RecordingCallback();
        module.stop(stop);
        assertEquals(-1, stop.get(0, "code"));
        // The failing path started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
