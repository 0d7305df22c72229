package com.priderex.caesar.sdk.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;
import android.widget.EditText;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class InputBehaviourTest extends ServerTest {

    @Test
    public void stopCollectionScoresTheInputAndUploadsIt() throws Exception {
        Application app = SdkTestSupport.app();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        android.hardware.Sensor accele = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        android.hardware.Sensor gyro = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accele);
        sensors.addSensor(gyro);
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.SYNCVERSION);
        SdkTestSupport.Result id = new SdkTestSupport.Result();
        sdk.getDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()), id);
        SdkTestSupport.await(id::done);

        JSONObject first = collect(sdk, app, sensors, accele, gyro, "ab", 1f,
                "[{\"x\":10,\"y\":20,\"nt\":1000,\"act\":0},{\"x\":40,\"y\":25,\"nt\":1080,\"act\":2}]");

        double score = Double.parseDouble(first.getString("res"));
        assertEquals(LoadPmmlTest.modelScore(LoadPmmlTest.features(first)), score, 1e-12);
        assertEquals(2, new org.json.JSONArray(first.getString("acceleInfo")).length());

        SdkTestSupport.await(() -> server.received(StandInServer.BIOPROBE).size() == 1
                && server.received(StandInServer.THREAT).size() == 1);
        JSONObject probe = server.received(StandInServer.BIOPROBE).get(0);
        assertEquals(200, probe.getInt("status"));
        assertEquals(first.getString("res"), SdkTestSupport.field(probe, "man_machine"));
        assertEquals(first.getString("inputInfo"), SdkTestSupport.field(probe, "inputInfo"));
        assertEquals(first.getString("touchInfo"), SdkTestSupport.field(probe, "touchInfo"));
        assertEquals(sdk.getDeviceId(), SdkTestSupport.field(probe, "did"));
        JSONObject report = server.received(StandInServer.THREAT).get(0);
        assertEquals(200, report.getInt("status"));
        assertEquals(first.getString("res"), report.getJSONObject("decoded").getJSONObject("data")
                .getJSONObject("attackMonitor").getString("manMachine"));
    }

    /** Types text into a watched field while two readings of each sensor arrive; then stops. */
    private JSONObject collect(PriderexSdkInter sdk, Application app, ShadowSensorManager sensors,
                               android.hardware.Sensor accele, android.hardware.Sensor gyro,
                               String text, float spread, String touch) throws Exception {
        EditText et = new EditText(app);
        sdk.registerEditText(et, app);
        sdk.startCollection(app);
        assertTrue(et.requestFocus());
        for (int i = 0; i < 2; i++) {
            float v = i * spread;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accele).setValues(new float[]{v, 9.5f, -v}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyro).setValues(new float[]{0.5f, v, 0f}).build());
            et.append(i == 0 ? text.substring(0, text.length() / 2) : text.substring(text.length() / 2));
            // Samples of one sensor closer than 21 ms apart are dropped by design.
            Thread.sleep(25);
        }
        return new JSONObject(sdk.stopCollection(app, touch, LoadPmmlTest.MODEL));
    }
}
