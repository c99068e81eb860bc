package com.dortefen.xxzl.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** ISDCertificationDeviceId's call: the device is reported and the server's id kept. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdSDKTest {

    @Test
    public void reportsTheDeviceAndKeepsTheIdTheServerGivesIt() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("deviceid", Context.MODE_PRIVATE);
        DeviceIdSDK.init(context, "YOUR_APP_ID", "chat-1");
        String first = await(prefs, null);
        assertNotNull(prefs.getString("uuid", null));
        // the kept uuid makes the same device of the next report, whoever is logged in
        prefs.edit().remove("deviceId").commit();
        DeviceIdSDK.init(context, "YOUR_APP_ID", "chat-2");
        assertEquals(first, await(prefs, null));
    }

    private static String await(SharedPreferences prefs, String none) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String id = prefs.getString("deviceId", none);
            if (id != null) {
                return id;
            }
        }
        throw new AssertionError("no device id");
    }
}
