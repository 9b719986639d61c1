/*
 * Calls the UTS modules' functions directly and changes only what they read of the host: the
 * UTSAndroid static fields and the battery level Robolectric reports.
 */
package uts.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.uts.UTSAndroid;

@RunWith(RobolectricTestRunner.class)
public class UtsModulesTest {

    @After
    public void clearHost() {
        // These fields are static and outlive a test, so each test is left with no activity and no
        // app context.
        UTSAndroid.uniActivity = null;
        UTSAndroid.appContext = null;
    }

    @Test
    public void helloReturnsTheGreeting() {
        assertEquals("Hello from UTS!", uts.sdk.modules.simpleTest.IndexKt.testHelloByJs());
    }

    @Test
    public void contextCheckIsTrueOnlyWithACurrentActivity() {
        // Without a current Activity the check is false.
        assertFalse(uts.sdk.modules.simpleTest.IndexKt.testContextByJs());
        UTSAndroid.uniActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(uts.sdk.modules.simpleTest.IndexKt.testContextByJs());
    }

    @Test
    public void batteryGivesThePercentageOrZeroWithoutAppContext() {
        // With no app context the battery reads as 0%; with the application set and a capacity of
        // 57 it reads 57%.
        assertEquals("0%", uts.sdk.modules.testGetbatteryinfo.IndexKt.getBatteryCapacityByJs());
        Application app = RuntimeEnvironment.getApplication();
        UTSAndroid.appContext = app;
        shadowOf(app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertEquals("57%", uts.sdk.modules.testGetbatteryinfo.IndexKt.getBatteryCapacityByJs());
    }
}
