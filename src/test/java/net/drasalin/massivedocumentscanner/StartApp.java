/*
 * The test classes share device() and launch(), calling device() before each launch so that the
 * camera and sensor exist when the activity starts. launch() finds the activity class from the
 * launcher intent instead of naming it, and setup() carries the activity through to resumed and
 * visible.
 */
package net.drasalin.massivedocumentscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app under Robolectric, its host here: it does the device's part (one back camera, one
 * proximity sensor), launches MainActivity through the manifest's launcher intent and prints what the
 * screen shows. The README's start command runs it; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Static so that MainActivityTest can send proximity events from this same sensor object.
	 */
	static Sensor proximitySensor;

	// The device's part: one back camera and one proximity sensor
	static void device() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		proximitySensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Matches the tests' uncovered reading of 5f.
		shadowOf(proximitySensor).setMaximumRange(5f);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximitySensor);
	}

	// Launches the manifest's launcher activity, as the home screen does
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// This is null when the manifest declares no launcher activity, and getComponent then
		// throws.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, in that order.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	@Test
	public void start() throws Exception {
		device();
		Activity activity = launch().get();
		// Lets three seconds of posted work, such as billing callbacks and dialogs, run before the
		// screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		System.out.println(((TextView) activity.findViewById(R.id.cameraConfig)).getText());
		System.out.println(((TextView) activity.findViewById(R.id.timePassed)).getText());
		// Only dialogs that are still showing are printed, by title.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			}
		}
	}
}
