/*
 * Opens MainActivity's camera tab with the camera permission granted and, unless a test says
 * otherwise, a shadow magnetic-field sensor, then drives it with clicks, synthetic sensor events
 * and lifecycle steps. openCameraTab adds the sensor before the activity is built, and read sends
 * each event to every listener of the shadow SensorManager. The assertions check the tab's texts
 * and colours, sensor registration, the newest child of the preview container and the window's
 * keep-screen-on flag. JUnit creates a new instance for each test, so the fields never carry state
 * between tests.
 */
package com.mellario.camerafind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.mellario.camerafind.activity.MainActivity;
import com.mellario.camerafind.util.Common;
import com.mellario.camerafind.view.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The camera tab: preview, magnetic readings and the lifecycle around them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTabTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Sensor sensor;

    /**
     * The shadow of the application's SensorManager, the same service the activity registers with.
     */
    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private void openCameraTab(boolean withSensor) {
        if (withSensor) {
            // Added before the activity exists, so the sensor is present whenever the activity
            // looks for it; leaving it out takes the no-sensor path.
            sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
            sensors().addSensor(sensor);
        }
        // Granted before the activity is built, so the camera permission check passes throughout
        // the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Switching to the camera tab is what registers the sensor listener and adds a preview.
        activity.findViewById(R.id.showCameraText).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View lastPreview() {
        ViewGroup preview = (ViewGroup) activity.findViewById(R.id.camera_preview);
        // Takes the last child because a preview is appended each time one is added, and the
        // lifecycle test needs the newest.
        return preview.getChildAt(preview.getChildCount() - 1);
    }

    private void read(float x, float y, float z) {
        // Only the sensor and the three axis values are set on the event.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    /**
     * colour is an ARGB int, compared with the text view's current colour.
     */
    private void assertVerdict(String total, String percent, String verdict, int colour) {
        assertEquals(total, text(R.id.totalText));
        assertEquals(percent, text(R.id.sensorText));
        assertEquals(verdict, text(R.id.explanSensorText));
        assertEquals(colour, ((TextView) activity.findViewById(R.id.explanSensorText)).getCurrentTextColor());
    }

    @Test
    public void cameraTabRegistersSensorAndShowsPreview() {
        openCameraTab(true);
        assertTrue(sensors().hasListener(activity, sensor));
        assertTrue(lastPreview() instanceof CameraPreview);
        // The toast text is the activity's camera-initialisation failure message, and it must not
        // appear when the camera opens.
        assertFalse(ShadowToast.showedToast("摄像头初始化失败"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraFindLayout).getVisibility());
        // INVISIBLE rather than GONE, so the Wi-Fi layout keeps its space while hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wifiFindLayout).getVisibility());
    }

    @Test
    public void readingsShowStrengthAndVerdict() {
        openCameraTab(true);
        // sqrt(30² + 40² + 0²) = 50, shown as 50.0 μT; 50 out of 200 μT is 25%, which falls in the
        // green band with no metal found.
        read(30, 40, 0);
        assertVerdict("50.0 μT", "25%", "未探测到金属", Color.parseColor("#00AF44"));
        // The X field shows the first axis value alone, in the same format.
        assertEquals("30.0 μT", text(R.id.XText));
        // sqrt(3 × 100²) ≈ 173.205 is shown as 173.21; 173.205 / 200 = 86.6% is shown as 86%, so
        // the percentage is truncated, and this reading crosses into the red suspicious-metal
        // verdict.
        read(100, 100, 100);
        assertVerdict("173.21 μT", "86%", "探测到可疑金属!", Color.parseColor("#FF4949"));
        // About 519.6 μT, over 200, so the percentage is capped at 100%.
        read(300, 300, 300);
        assertEquals("100%", text(R.id.sensorText));
        // A NaN axis makes the strength print as NaN, while the percentage reads 100% and the
        // verdict returns to green.
        read(Float.NaN, 0, 0);
        assertVerdict("NaN μT", "100%", "未探测到金属", Color.parseColor("#00AF44"));
    }

    @Test
    public void noMagneticSensorIsToldButTheTabOpens() {
        openCameraTab(false);
        // The toast says the device lacks the sensor, yet the tab still opens.
        assertEquals("设备不支持传感器", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraFindLayout).getVisibility());
    }

    @Test
    public void wifiTabGoesBackAndReleasesSensor() {
        openCameraTab(true);
        activity.findViewById(R.id.showWifiText).performClick();
        // hasListener with no sensor given checks that the activity is registered for no sensor at
        // all.
        assertFalse(sensors().hasListener(activity));
        // The preview container becomes GONE, unlike the Wi-Fi layout, which is only INVISIBLE
        // while the camera tab shows.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiFindLayout).getVisibility());
    }

    @Test
    public void keepWakeSettingKeepsScreenOnAtNextReading() {
        openCameraTab(true);
        // Written after the tab has opened, which shows that the setting is read again at each
        // reading rather than once.
        new Common().writeSharedPreferencesByBool("keep_wake", true);
        read(30, 40, 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        new Common().writeSharedPreferencesByBool("keep_wake", false);
        read(30, 40, 0);
        // Turning the setting off clears the flag again at the next reading.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void lifecycleReleasesSensorAndRebuildsPreview() {
        openCameraTab(true);
        View before = lastPreview();
        // Pausing and stopping must unregister the sensor.
        controller.pause().stop();
        assertFalse(sensors().hasListener(activity));
        controller.start().resume();
        assertTrue(sensors().hasListener(activity, sensor));
        assertTrue(lastPreview() instanceof CameraPreview);
        // Resuming appends a new CameraPreview instead of reusing the one from before the stop.
        assertNotSame(before, lastPreview());
    }
}
