/*
 * Asserts nothing: every result is printed, and the run ends after the first socket id or after 10
 * s, whichever comes first. The steps follow the host's order: the app hook, then the UTS modules,
 * then the page module, whose calls start and stop the service that runServices plays through.
 */
package com.example.uniplugin_testphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.uts.UTSAndroid;

/**
 * Does the uni-app host's part, and no more, so that the plug-in can be tried: it starts the app,
 * loads the UTS modules and loads TestPhoneModule for a page, while Robolectric plays Android.
 * Run it with the call server's stand-in listening (see README.md):
 * mvn -q test -Dtest=UniAppHostExample -Dserver.url=http://localhost:3000
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatingWindowService> service;
    /**
     * Raised before each start command so every start gets a new id, as Android gives.
     */
    private int startId;
    /**
     * Written from the startAndListen callback and read by the waiting loop in run.
     */
    private volatile boolean socketIdCame;

    /** A page's JS callback: prints the JSON it gets. */
    private UniJSCallback printing(String method) {
        return new UniJSCallback() {
            @Override public void invoke(Object data) {
                System.out.println(method + " -> " + JSON.toJSONString(data));
            }

            @Override public void invokeAndKeepAlive(Object data) {
                // Forwards to invoke, so keep-alive results print too and this callback is never
                // released.
                invoke(data);
            }
        };
    }

    /** As Android: runs each service that the calls started or stopped. */
    private void runServices() {
        // Drains all started intents in order; the first builds and creates the service, later
        // ones reuse it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(FloatingWindowService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Stops are checked after the starts; one stop destroys the service and clears the field,
        // so the next start builds a fresh one.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    @Test
    public void run() throws Exception {
        // As the runtime starting the app.
        new TestPhone_AppProxy().onCreate(app);
        // Runs the start the app hook asked for, if any.
        runServices();

        // As the runtime loading the UTS modules; as the device, the battery has a level.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.uniActivity = activity;
        UTSAndroid.appContext = app;
        // Gives the battery a level of 57 so getBatteryCapacityByJs has a value to print.
        shadowOf(app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        System.out.println("testHelloByJs -> " + uts.sdk.modules.simpleTest.IndexKt.testHelloByJs());
        System.out.println("testContextByJs -> " + uts.sdk.modules.simpleTest.IndexKt.testContextByJs());
        System.out.println("getBatteryCapacityByJs -> "
                + uts.sdk.modules.testGetbatteryinfo.IndexKt.getBatteryCapacityByJs());

        // As the runtime loading the module for a page, and the page calling it.
        TestPhoneModule module = new TestPhoneModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.checkOverlayPermission(printing("checkOverlayPermission"));
        module.onCallAction(printing("onCallAction"));
        module.onPageSocketIdReceived(printing("onPageSocketIdReceived"));
        JSONObject options = new JSONObject();
        // Without -Dserver.url the options carry no server_url.
        if (System.getProperty("server.url") != null) {
            options.put("server_url", System.getProperty("server.url"));
        }
        UniJSCallback socketId = printing("startAndListen");
        // Wraps the printing callback only to note when a keep-alive result, the socket id, has
        // come.
        module.startAndListen(options, new UniJSCallback() {
            @Override public void invoke(Object data) {
                socketId.invoke(data);
            }

            @Override public void invokeAndKeepAlive(Object data) {
                socketIdCame = true;
                socketId.invokeAndKeepAlive(data);
            }
        });
        // Gives up silently after 10 s; each pass runs pending services and idles the main looper
        // so the socket id broadcast can arrive.
        for (long end = System.currentTimeMillis() + 10_000; !socketIdCame && System.currentTimeMillis() < end; ) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        module.stop(printing("stop"));
        // Processes the stop, destroying the service and its socket.
        runServices();
    }
}
