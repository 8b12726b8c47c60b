/*
 * Robolectric tests that drive MainActivity the way a user does: the Menu button's nested dialogs,
 * keys, the proximity sensor and typed dialog entries. They then check files on external storage,
 * the camera's parameters, the info line and shared preferences. The setup runs AsyncTask work on
 * the main looper, so every helper idles that looper after acting to let saves and dialogs finish.
 * All tests rely on StartApp.device's single back camera and its proximity sensor with a range of
 * 5.
 */
package net.drasalin.massivedocumentscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	ActivityController<? extends Activity> controller;
	MainActivity activity;

	@Before
	public void start() throws Exception {
		// pictures are saved on the main looper, after the camera's call returns as on a device
		ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(r));
		StartApp.device();
		controller = StartApp.launch();
		activity = (MainActivity) controller.get();
	}

	// Chooses from the Menu button's menu as a user does: a submenu, then its item
	static void choose(MainActivity activity, String... titles) {
		// Opens the top menu. Each title then picks an item from the latest alert dialog, which is
		// the submenu opened by the previous click.
		activity.buttonClick.performClick();
		for (String title : titles) {
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter items = menu.getListView().getAdapter();
			int i = 0;
			// Titles must match the item text exactly, and the index grows until one does.
			while (!title.equals(((MenuItem) items.getItem(i)).getTitle())) {
				i++;
			}
			shadowOf(menu).clickOnItem(i);
			// Idling puts the click's dialog or action in place before the next title is looked
			// up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Types a value in the dialog that is up and applies it
	static void enter(String value) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void press(int keyCode) {
		// onKeyDown is called directly, so the key never passes through the window. Idling then
		// lets the posted picture save run.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void proximity(float distance) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// 0 is the covered reading and 5 equals the maximum range set in StartApp.device.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(StartApp.proximitySensor).setValues(new float[] { distance }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the timer's thread run while the main looper saves its pictures
	static void runFor(long millis) throws InterruptedException {
		// Real sleeps let the timer thread fire, and each idle saves what it posted. For example,
		// 1500 ms is 30 rounds of 50 ms.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void holdCovered(long millis) {
		proximity(0f);
		// Advances the main looper's clock by millis between covering and uncovering, and the
		// hold-time test depends on that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		proximity(5f);
	}

	String infoLine() {
		return activity.mCamConfig.getText().toString();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	static File picture(int folder, int file) {
		// For example, picture(1, 3) is MassiveDocumentScanner/1/3.jpg under external storage.
		return new File(Environment.getExternalStorageDirectory(), "MassiveDocumentScanner/" + folder + "/" + file + ".jpg");
	}

	@Test
	public void startShowsLargestPictureSizeFlashOffAndFirstFile() {
		// The value after "Focus mode" follows the saved flash mode, as startReadsSavedSettings
		// shows with "on".
		assertEquals("Pic Resolution:800,600 | Focus mode:off| Next Pic save to:1/1.jpg", infoLine());
		assertEquals(800, activity.camera.getParameters().getPictureSize().width);
	}

	@Test
	public void startReadsSavedSettings() throws Exception {
		// commit writes before the relaunch, so the new activity reads these values on start.
		prefs().edit().putString("mImgResolution", "640,480").putString("mFlashMode", "on")
				.putInt("mImgJpgQuality", 60).putInt("fileNumber", 5).putInt("folderNumber", 2).commit();
		activity = (MainActivity) StartApp.launch().get();

		assertEquals("Pic Resolution:640,480 | Focus mode:on| Next Pic save to:2/5.jpg", infoLine());
		Camera.Parameters parameters = activity.camera.getParameters();
		assertEquals(640, parameters.getPictureSize().width);
		// The JPEG quality is read back as the camera's raw parameter string.
		assertEquals("60", parameters.get("jpeg-quality"));
	}

	@Test
	public void keysTakePicturesSavedAsNumberedFiles() throws Exception {
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(picture(1, 1).exists());
		// The Menu key also takes a picture, so this shot goes to file 2.
		press(KeyEvent.KEYCODE_MENU);
		assertTrue(picture(1, 2).exists());

		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
		// Calls the JPEG callback directly to check that the bytes are written unchanged under the
		// next number, 3.
		activity.jpegCallback.onPictureTaken(jpeg, activity.camera);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(jpeg, Files.readAllBytes(picture(1, 3).toPath()));
		// After three pictures, the saved counter already points at file 4.
		assertEquals(4, prefs().getInt("fileNumber", 0));
		assertTrue(infoLine().endsWith("Next Pic save to:1/4.jpg"));
	}

	@Test
	public void failedSaveIsToldAndNextPictureCanBeTaken() throws Exception {
		File folder = picture(1, 1).getParentFile();
		folder.getParentFile().mkdirs();
		// A plain file where folder 1 should be makes the save fail.
		folder.createNewFile();
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("Failed to save Pic", ShadowToast.getTextOfLatestToast());

		// With the blocking file removed, the same number 1 is used again, so a failed save does
		// not advance the counter.
		folder.delete();
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(picture(1, 1).exists());
	}

	@Test
	public void coveringProximitySensorTakesPicture() {
		proximity(0f);
		assertTrue(picture(1, 1).exists());
		// Uncovering takes no picture; only the covered reading does.
		proximity(5f);
		assertFalse(picture(1, 2).exists());
	}

	@Test
	public void holdingProximitySensorLongerThanHoldTimeMovesToNextFolder() {
		choose(activity, "Save File Setting", "Block proximity sensor to..");
		// With a hold time of 1000 ms, a 1500 ms hold moves to folder 2 and restarts at file 1,
		// while a 500 ms hold does not move. After 0 is entered, even a 1500 ms hold moves
		// nothing.
		enter("1000");
		holdCovered(1500);
		assertEquals(2, activity.folderNumber);
		assertEquals(1, activity.fileNumber);

		holdCovered(500);
		assertEquals(2, activity.folderNumber);

		choose(activity, "Save File Setting", "Block proximity sensor to..");
		enter("0");
		holdCovered(1500);
		assertEquals(2, activity.folderNumber);
	}

	@Test
	public void timerTakesPicturesUntilTurnedOff() throws Exception {
		choose(activity, "Image Capture Timer", "Set timer interval");
		enter("1");
		choose(activity, "Image Capture Timer", "Set timer interval");
		enter("0");
		choose(activity, "Image Capture Timer", "Set timer interval");
		// After 1, the entries 0 and empty follow. The test then only needs two pictures within
		// 1500 ms of turning the timer on.
		enter("");
		choose(activity, "Image Capture Timer", "Turn Timer ON/Off");
		runFor(1500);
		assertTrue(picture(1, 2).exists());

		// paused, the camera is released; resumed, the timer goes on
		controller.pause();
		runFor(1500);
		controller.resume();
		runFor(1500);
		choose(activity, "Image Capture Timer", "Turn Timer ON/Off");
		assertTrue(picture(1, 3).exists());

		// Once the timer is off, the next number must stay unused through another 1500 ms.
		int next = activity.fileNumber;
		runFor(1500);
		assertFalse(picture(1, next).exists());
	}

	@Test
	public void volumeDownBackAndMenuMoveToNextFolder() {
		press(KeyEvent.KEYCODE_VOLUME_UP);
		// Volume down moves to folder 2, file 1. Back is taken as one more folder step instead of
		// closing, and the menu item then makes it 4.
		press(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(infoLine().endsWith("Next Pic save to:2/1.jpg"));
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		choose(activity, "Increment Folder Number");
		assertTrue(infoLine().endsWith("Next Pic save to:4/1.jpg"));
	}

	@Test
	public void cameraSettingsAreSetOnCameraAndSaved() {
		choose(activity, "Camera Setting", "Image resolution");
		// Item 0 of each list is chosen: the first picture size and, for flash, torch.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		choose(activity, "Camera Setting", "Flash Mode");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Camera.Size size = activity.camera.getParameters().getPictureSize();
		// mPicSize holds sizes as "width,height" strings, the same form that is saved under
		// mImgResolution.
		assertEquals(activity.mPicSize.get(0), size.width + "," + size.height);
		assertEquals("torch", activity.camera.getParameters().getFlashMode());
		assertEquals(activity.mPicSize.get(0), prefs().getString("mImgResolution", ""));
		assertEquals("torch", prefs().getString("mFlashMode", ""));
	}

	@Test
	public void jpegQualityIsAppliedAndOutOfRangeIgnored() {
		choose(activity, "Camera Setting", "Jpeg Image Quality");
		enter("50");
		choose(activity, "Camera Setting", "Apply Camera Setting");
		// The quality reaches the camera after Apply Camera Setting.
		assertEquals("50", activity.camera.getParameters().get("jpeg-quality"));
		assertEquals(50, prefs().getInt("mImgJpgQuality", 0));

		choose(activity, "Camera Setting", "Jpeg Image Quality");
		enter("101");
		choose(activity, "Camera Setting", "Jpeg Image Quality");
		enter("0");
		choose(activity, "Camera Setting", "Jpeg Image Quality");
		enter("high");
		// 101, 0 and a non-number are all rejected, so the saved quality stays at 50.
		assertEquals(50, prefs().getInt("mImgJpgQuality", 0));
	}

	@Test
	public void numberingDialogsSetAndSaveTheirValues() {
		choose(activity, "Save File Setting", "Change save file Number");
		enter("7");
		choose(activity, "Save File Setting", "Change save folder Number");
		enter("3");
		choose(activity, "Save File Setting", "Block proximity sensor to..");
		enter("2000");
		choose(activity, "Save File Setting", "Change save file Number");
		// An empty entry leaves the file number at 7.
		enter("");

		assertTrue(infoLine().endsWith("Next Pic save to:3/7.jpg"));
		assertEquals(7, prefs().getInt("fileNumber", 0));
		assertEquals(3, prefs().getInt("folderNumber", 0));
		assertEquals(2000, prefs().getInt("blockSensorTime", 0));
	}

	@Test
	public void screenFlipSwitchesLandscapes() {
		choose(activity, "Screen Flip Landscape");
		// Each choice toggles between reverse landscape and normal landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		choose(activity, "Screen Flip Landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void freeVersionStopsAfterThirtyOnePagesAndOffersUpgrade() {
		// 32 presses: files 1 to 31 are saved, and the 32nd press shows the upgrade dialog instead
		// of saving file 32.
		for (int i = 0; i < 32; i++) {
			press(KeyEvent.KEYCODE_VOLUME_UP);
		}
		assertTrue(picture(1, 31).exists());
		assertFalse(picture(1, 32).exists());

		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please upgrade to premium", shadowOf(upgrade).getTitle());
		// Declining the upgrade finishes the activity.
		upgrade.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitEndsTheActivity() {
		choose(activity, "Exit");
		assertTrue(activity.isFinishing());
	}

	// The help and terms of use, if they are up
	static AlertDialog notice() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The notice is found by its title, which is the app name plus the test build's
			// versionName 1.0.
			if (dialog.isShowing() && "Massive Document Scanner v1.0".equals(shadowOf(dialog).getTitle())) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void noticeShowsOnFirstStartUntilAcceptedAndInShowHelps() throws Exception {
		// The first launch shows the notice. Accepting stores the flag, so the relaunch shows
		// none.
		notice().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity = (MainActivity) StartApp.launch().get();
		assertNull(notice());

		choose(activity, "Show Helps");
		// Show Helps brings the notice up again even though it was accepted.
		assertEquals(activity.getString(R.string.eula), shadowOf(notice()).getMessage());
	}

	@Test
	public void declineClosesTheApp() {
		notice().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapOnPreviewFocusesCamera() {
		// A click on the preview asks the camera for an autofocus.
		activity.preview.performClick();
		assertTrue(shadowOf(activity.camera).hasRequestedAutoFocus());
	}

	@Test
	public void createdSurfaceShowsCameraPreviewAfterResumeToo() {
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surfaceView);
		// The surface is created by hand here, by calling each callback registered on the holder,
		// Preview's among them.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		assertSame(surface.getHolder(), shadowOf(activity.camera).getPreviewDisplay());

		// After pause and resume, Preview is given a camera again. Because the surface still
		// exists, setCamera sets the display at once.
		controller.pause().resume();
		assertSame(surface.getHolder(), shadowOf(activity.camera).getPreviewDisplay());
	}
}
