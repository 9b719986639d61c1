/*
 * Checks the app hook's start rule: onSubProcessCreate starts nothing, onCreate starts
 * FloatingWindowService, and a later onCreate starts nothing once ActivityManager lists that
 * service as running.
 */
package com.example.uniplugin_testphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TestPhone_AppProxyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestPhone_AppProxy proxy = new TestPhone_AppProxy();

    @Test
    public void onCreateStartsTheServiceUnlessItIsRunning() {
        proxy.onSubProcessCreate(app);
        assertNull(shadowOf(app).getNextStartedService());

        proxy.onCreate(app);
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FloatingWindowService.class);
        // Makes Robolectric's ActivityManager report FloatingWindowService among the running
        // services.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        proxy.onCreate(app);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
