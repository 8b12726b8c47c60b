/*
 * Drives a camera document scanner. It opens the first camera on resume and takes a JPEG when the
 * proximity sensor is covered, when volume-up or menu is pressed, or when a repeating timer fires;
 * every path checks safeToTakePicture, so only one capture is in flight at a time. The JPEG bytes
 * go to SaveImageTask, which writes SavedFolder/folderNumber/fileNumber.jpg on external storage,
 * advances and persists the counters, and reopens the gate. A context menu and its dialogs change
 * resolution, flash mode, JPEG quality, counters, hold time and timer interval, stored in shared
 * preferences. In-app billing setup decides mIsPremium, falling back to an encrypted preference
 * marker, and sessions without premium stop saving once more than 30 pages are saved.
 */
package net.drasalin.massivedocumentscanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * All state lives in fields shared by four kinds of code: UI callbacks, the sensor listener, the
 * Timer thread running CaptureTask, and the background thread of SaveImageTask.
 */
public class MainActivity extends Activity {
	Context ctx;

	Activity act;
	Button buttonClick;
	Camera camera;
	Preview preview;
	ProgressDialog loadingDiag;
	private long lasttime=0;

	TextView mCamConfig;
	TextView mTimePassed;
	ContextMenu mContextMenu;

	ArrayList<String> mPicSize = new ArrayList<String>();
	ArrayList<String> mFlashOption = new ArrayList<String>();

	private static final String TAG = "ray";
	/**
	 * Capture gate. onResume opens it once the camera is configured, and a save or a failed save
	 * opens it again, as does the page-limit path. Every takePicture call closes it at once, and
	 * onPause closes it too. Each capture trigger checks it first, so takePicture is never called
	 * while a previous picture is still being handled.
	 */
	private boolean safeToTakePicture = false;
	/**
	 * Format is "width,height", for example "1920,1080". An empty value makes onResume pick the
	 * largest supported size.
	 */
	String mImgResolution = "";
	int mImgJpgQuality = 85;
	/**
	 * Passed unchanged to Camera.Parameters.setFlashMode. The dialog only offers the strings held
	 * in mFlashOption.
	 */
	String mFlashMode = "off";

	String SavedFolder = "MassiveDocumentScanner";
	/**
	 * Together with folderNumber this names the next save target, folderNumber/fileNumber.jpg.
	 * Incrementing the folder always resets this to 1.
	 */
	int fileNumber = 1;
	int folderNumber = 1;

	/**
	 * Hold time in milliseconds for the hold-to-increment gesture on the proximity sensor. Zero
	 * skips that logic entirely.
	 */
	int blockSensorTime = 0;
	/**
	 * Counts successful saves in this process only and is never persisted. jpegCallback compares
	 * it with 30 to apply the free-version limit.
	 */
	int scannedpage = 0;
	AlertDialog SaveFileNumberDialog;
	EditText mEtSaveFileNumber;
	AlertDialog jpgQualityDialog;
	EditText mEtJpgQuality;
	boolean bUseHoldSensorIncrement = false;
	/**
	 * These four fields let the sensor listener compare the current covered state with the
	 * previous one. It uses them to measure how long the sensor stayed covered.
	 */
	boolean inRange = false;
	long inRangeTime = 0;
	boolean lastInRange = false;
	long lastInRangeTime = 0;
	private long lasttime2 ;
	boolean justCreateFolder = false;
	long lastLightSensorTime = 0;
	boolean emptyFolder =false;
	private Handler mHandlerTime = new Handler();
	
	/**
	 * Seconds shown in mTimePassed. The sensor listener resets it to 0 on each cover while hold
	 * mode is on, so the display then shows the seconds since the last cover.
	 */
	private int m_nTime= 0;
	/**
	 * Ticks once per second by reposting itself on mHandlerTime. onCreate starts it and onDestroy
	 * removes it.
	 */
	private final Runnable timerRun = new Runnable() {
	      @Override
	      public void run() {
	    	  	m_nTime++;
		  		mTimePassed.setText( m_nTime + "s");
		  		mHandlerTime.postDelayed(this, 1000);
	      }
	   };
	AlertDialog CaptureTimerIntervalDialog;
	EditText mEtCaptureTimerInterval;
	boolean bUserTryHold = false;

	/**
	 * A reading strictly below this value counts as covered. It is set only when a proximity
	 * sensor exists.
	 */
	float maxProxDistance ;
	SensorManager mySensorManager ;
	Sensor myProximitySensor ;
	SensorEventListener proximitySensorEventListener ;
	Toast proximityToast;

	Sensor myLightSensor ;

	private float maxLightIntensity;

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		public void onShutter() {
		}
	};
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	/**
	 * Runs when the camera has the JPEG. Android stops the preview after takePicture, so every
	 * path here calls resetCam before the next capture can work.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, Camera camera) {

			// The free-version limit. With scannedpage at 30 the picture is still saved and
			// becomes page 31; at 31 the next picture is discarded. That discard path reopens the
			// gate itself, because no SaveImageTask will do it.
			if(scannedpage>30&&mIsPremium==false){
				safeToTakePicture = true;
				resetCam();
				showUpgradeDialog();
				return;
			}
			// Saving happens off the UI thread. The gate stays closed until SaveImageTask reopens
			// it on success or failure.
			new SaveImageTask().execute(data);
			resetCam();
			Log.d(TAG, "onPictureTaken - jpeg");
		}
	};

	AlertDialog upgradeDialog = null;
	
	/**
	 * startCaptureTimer creates a new Timer each time it starts. timerInterval is in whole seconds
	 * and is stored under the preference key "tiemrInterval".
	 */
	private  Timer timer ;  
	private boolean bTimerOn = false;
	private long timerInterval = 3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		act = this;

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);
		getCamSetting();
		getFileSetting();

		// load config
		mCamConfig = (TextView) findViewById(R.id.cameraConfig);
		mCamConfig.setBackgroundColor(Color.parseColor("#888888"));
		mCamConfig.setAlpha(0.5f);
		mCamConfig.setTextColor(Color.BLACK);
		// load timer
		mTimePassed = (TextView) findViewById(R.id.timePassed);
		mTimePassed.setBackgroundColor(Color.parseColor("#888888"));
		mTimePassed.setAlpha(0.5f);
		mTimePassed.setTextColor(Color.BLACK);
		// First tick of the seconds counter comes one second after creation.
		mHandlerTime .postDelayed(timerRun, 1000);
		preview = new Preview(this,
				(SurfaceView) findViewById(R.id.surfaceView));
		preview.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		((FrameLayout) findViewById(R.id.layout)).addView(preview);
		preview.setKeepScreenOn(true);

		// A tap only forwards to preview.doFocusOne while the camera is open and no capture is
		// pending.
		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (safeToTakePicture) {
					preview.doFocusOne();
				}
			}
		});

		LayoutInflater controlInflater = LayoutInflater.from(getBaseContext());
		// The control layout is added on top of the preview as a second content view. It holds the
		// menu button.
		View viewControl = controlInflater.inflate(R.layout.control, null);
		ActionBar.LayoutParams layoutParamsControl = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		this.addContentView(viewControl, layoutParamsControl);

		// The menu button opens the settings as a context menu
		buttonClick = (Button) viewControl.findViewById(R.id.btn_menu);
		// Registering gives the button a long-press context menu. The click listener opens the
		// same menu on a plain tap.
		registerForContextMenu(buttonClick);
		buttonClick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonClick.showContextMenu();
			}
		});
		/*
		 * For Proximity Sensor
		 */

		proximityToast = Toast.makeText(getApplicationContext(), "",
				Toast.LENGTH_SHORT);

		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		myProximitySensor = mySensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		if (myProximitySensor == null) {
			Toast.makeText(ctx, "No Proximity Sensor!", Toast.LENGTH_SHORT)
					.show();
		} else {
			maxProxDistance = myProximitySensor.getMaximumRange();
			Toast.makeText(
					ctx,
					"Maximum Range: "
							+ String.valueOf(myProximitySensor.getMaximumRange()),
							Toast.LENGTH_SHORT).show();
		}

		proximitySensorEventListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			// Events that arrive while the gate is closed, for example while a save is running,
			// are dropped entirely. This includes the hold logic below, so an uncover that happens
			// during a save is never seen.
			public void onSensorChanged(SensorEvent event) {

				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

					float distance = event.values[0];
					long curtime = SystemClock.uptimeMillis();

					// A set justCreateFolder swallows exactly one proximity event and then clears
					// itself.
					if (justCreateFolder){
						justCreateFolder =false;
						return;
						}
					if (safeToTakePicture) {
						// Covering the sensor always takes a picture first. During a long hold
						// that picture is saved into the current folder, before the folder number
						// changes on release.
						if (distance < maxProxDistance) {
							camera.takePicture(null, null, jpegCallback);
							safeToTakePicture = false;
						}
						// Holding the sensor covered longer than blockSensorTime increments the folder number
						if (blockSensorTime > 0) {
							if (distance < maxProxDistance) {
								inRange = true;
								inRangeTime = curtime;
								bUserTryHold = true;
								
								m_nTime = 0;
							} else {
								inRange = false;
								bUserTryHold = false;
							}

							if (lastInRange == true && inRange == false) {
								if ((curtime - lastInRangeTime) > blockSensorTime) {
									lastInRange = false;
									lastInRangeTime = 0;
									inRange = false;
									inRangeTime = 0;
									proximityToast
									.setText("Incremented Folder Number");
									customShowToast(500);
									lasttime = 0;
									// Next save goes to the new folder as file 1. These counters
									// reach preferences on the next setFileSetting call, which
									// runs after each save.
									folderNumber += 1;
									fileNumber = 1;
									updateText();
									bUserTryHold = false;
								}
							} else if (lastInRange == false
									&& inRange == false) {
								lastInRange = inRange;
								lastInRangeTime = inRangeTime;
								bUserTryHold = false;
							} else if (lastInRange == true
									&& inRange == true) {
								lastInRange = inRange;
								lastInRangeTime = inRangeTime;
							} else {
								lastInRange = inRange;
								lastInRangeTime = inRangeTime;
								bUserTryHold = false;
							}
						}
						}

				}
			}

		};

		new SimpleEula(this).show( false) ;
		InAppConfig.init();
		// The order of these entries fixes the indexes that the flash-mode dialog maps back
		// through mFlashOption.get(which).
		mFlashOption.add("torch");
		mFlashOption.add("on");
		mFlashOption.add("off");
		createUpgradeDialog();
		setupInAppBilling();
	}

	/**
	 * The current field values act as defaults, so first-run values come from the field
	 * initialisers. The keys must match setCamSetting exactly, including "tiemrInterval".
	 */
	private void getCamSetting() {// Get camera setting
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		mImgResolution = sharedPrefs.getString("mImgResolution", mImgResolution);
		mImgJpgQuality = sharedPrefs.getInt("mImgJpgQuality", mImgJpgQuality);
		mFlashMode = sharedPrefs.getString("mFlashMode", mFlashMode);
		timerInterval = sharedPrefs.getLong("tiemrInterval", timerInterval);
	}

	/**
	 * commit writes synchronously. The dialogs call this right after changing a field.
	 */
	private void setCamSetting() {// save camera setting
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("mImgResolution", mImgResolution);
		editor.putInt("mImgJpgQuality", mImgJpgQuality);
		editor.putString("mFlashMode", mFlashMode);
		editor.putLong("tiemrInterval", timerInterval);
		editor.commit();
	}

	/**
	 * Counters and hold time are restored so numbering continues where the last session stopped.
	 */
	private void getFileSetting() {// load file setting
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		fileNumber = sharedPrefs.getInt("fileNumber", fileNumber);
		folderNumber = sharedPrefs.getInt("folderNumber", folderNumber);
		blockSensorTime = sharedPrefs.getInt("blockSensorTime", blockSensorTime);

	}

	/**
	 * Also called from the background thread of SaveImageTask after every successful write.
	 */
	private void setFileSetting() {// save file setting
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("fileNumber", fileNumber);
		editor.putInt("folderNumber", folderNumber);
		editor.putInt("blockSensorTime", blockSensorTime);
		editor.commit();
	}

	/**
	 * Shows the shared toast and cancels it after time milliseconds, which gives shorter messages
	 * than LENGTH_SHORT. The Handler binds to the calling thread's looper, so callers run it on
	 * the UI thread.
	 */
	private void customShowToast(int time) {
		proximityToast.show();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				proximityToast.cancel();
			}
		}, time);
	}

	@Override
	protected void onResume() {
		super.onResume();

		int numCams = Camera.getNumberOfCameras();
		try {
			if (numCams > 0) {
				camera = Camera.open(0);
				mySensorManager.registerListener(
						proximitySensorEventListener, myProximitySensor,
						SensorManager.SENSOR_DELAY_FASTEST);
				Camera.Parameters parameters = camera.getParameters();
				parameters.set("jpeg-quality", mImgJpgQuality);
				parameters.setPictureFormat(PixelFormat.JPEG);
				List<Camera.Size> listSupportPicSize = camera.getParameters()
						.getSupportedPictureSizes();

				Camera.Size camSize;
				int maxArea = -1;
				int maxId = -1;
				// Rebuilt on every resume in "width,height" form, so the resolution dialog lists
				// exactly what this camera reports.
				mPicSize.clear();
				for (int i = 0; i < listSupportPicSize.size(); i++) {
					camSize = listSupportPicSize.get(i);

					// Tracks the largest size by area. For example, 640x480 (307200) against
					// 1920x1080 (2073600) leaves maxId on 1920x1080.
					if ((camSize.width * camSize.height) > maxArea) {
						maxArea = (camSize.width * camSize.height);
						maxId = i;
					}
					mPicSize.add(camSize.width + "," + camSize.height);
				}

				// Without a saved resolution, use the largest supported size
				if (mImgResolution.isEmpty() == true) {
					camSize = listSupportPicSize.get(maxId);
					mImgResolution = camSize.width + "," + camSize.height;
					parameters.setPictureSize(camSize.width, camSize.height);
				} else {
					// Splits a saved value such as "1920,1080" into width 1920 and height 1080.
					String[] tempWh = mImgResolution.split(",");
					String w = tempWh[0];
					String h = tempWh[1];
					parameters.setPictureSize(Integer.parseInt(w),
							Integer.parseInt(h));
				}

				parameters.setFlashMode(mFlashMode);

				camera.setParameters(parameters);
				updateText();
				camera.startPreview();
				preview.setCamera(camera);
				safeToTakePicture = true;
			}
		} catch (RuntimeException ex) {
			Toast.makeText(ctx, getString(R.string.camera_not_found),
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onPause() {
		mySensorManager.unregisterListener(proximitySensorEventListener);
		if (camera != null) {

			camera.stopPreview();
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
		safeToTakePicture = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mHandlerTime.removeCallbacks(timerRun);
		stopCaptureTimer();
		super.onDestroy();
	}

	private void resetCam() {
		camera.startPreview();
	}

	/**
	 * Broadcasts a media-scan request for the saved file so it shows up in gallery apps.
	 */
	private void refreshGallery(File file) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	/**
	 * The tapped row index maps to mPicSize, which onResume filled. The preview is stopped around
	 * setParameters, and the choice is persisted before it is applied.
	 */
	void createResolutionDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an Image Resolution:");

		builder.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mPicSize),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				camera.stopPreview();
				mImgResolution = mPicSize.get(which);
				Camera.Parameters parameters = camera.getParameters();
				String[] tempWh = mImgResolution.split(",");
				String w = tempWh[0];
				String h = tempWh[1];
				parameters.setPictureSize(Integer.parseInt(w),
						Integer.parseInt(h));

				setCamSetting();
				camera.setParameters(parameters);
				updateText();
				camera.startPreview();
			}
		});
		builder.setPositiveButton("Close",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Row index maps into mFlashOption. The chosen mode is persisted, applied with the preview
	 * stopped, and then shown by updateText.
	 */
	void createFlashModeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an focus Mode:");

		builder.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mFlashOption),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				camera.stopPreview();
				mFlashMode = mFlashOption.get(which);
				setCamSetting();
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(mFlashMode);
				camera.setParameters(parameters);
				updateText();
				camera.startPreview();
			}
		});
		builder.setPositiveButton("Close",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Built once in onCreate and reused for every hit of the page limit. "Upgrade" starts the
	 * purchase flow and "Close" finishes the activity.
	 */
	void createUpgradeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Please upgrade to premium");
		builder.setMessage("I am sorry to say free version is limited to take certain number of pictures. Please upgrade to premium or restart the app to continue to take pictures. Making this app requires my great effort. I sincerely hope you are satisified with this app and are willing to spend little to value my work....thanks so much..");

		builder.setPositiveButton("Upgrade",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onUpgradeAppButtonClicked();
			}
		});
		builder.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		upgradeDialog = builder.create();

	}

	/**
	 * Several discarded captures can arrive in a row, so a dialog that is already showing is not
	 * shown again.
	 */
	void showUpgradeDialog() {

		if (upgradeDialog.isShowing() == false) {
			upgradeDialog.show();
		}
	}

	/**
	 * Builds a fresh EditText each time, prefilled with the current quality. Non-numeric input
	 * returns without saving. A number outside 1–100 keeps the old value but still saves: "150"
	 * leaves 85, while "70" stores 70. The camera gets the new value on the next onResume or
	 * through "Apply Camera Setting".
	 */
	void createJpgQualityDialog() {

		mEtJpgQuality = new EditText(this);

		jpgQualityDialog = new AlertDialog.Builder(this).create();
		jpgQualityDialog.setTitle("Jpeg Image Quality");

		jpgQualityDialog.setMessage("Please input a number 1 - 100, higher the value, higher the quality");
		jpgQualityDialog.setView(mEtJpgQuality);
		mEtJpgQuality.setText(Integer.toString(mImgJpgQuality));

		jpgQualityDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String input = mEtJpgQuality.getText().toString();
				int tmpImgJpgQuality;
				try {
					tmpImgJpgQuality = Integer.parseInt(input);
				} catch (NumberFormatException e) {
					return;
				}

				if (tmpImgJpgQuality >= 1 && tmpImgJpgQuality <= 100) {
					mImgJpgQuality = tmpImgJpgQuality;
				}
				setCamSetting();

			}
		});

		jpgQualityDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		jpgQualityDialog.show();

	}

	/**
	 * Any integer that parses is accepted and applied at once. The next save then writes that
	 * number, and the dialog text warns that this can overwrite a file.
	 */
	void createChangeFileNumberDialog() {

		mEtSaveFileNumber = new EditText(this);
		mEtSaveFileNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEtSaveFileNumber.setText(Integer.toString(fileNumber));

		SaveFileNumberDialog = new AlertDialog.Builder(this).create();
		SaveFileNumberDialog.setTitle("Change save file number");

		SaveFileNumberDialog
		.setMessage("Be cautious. This may overwrite previous saved image. ");
		SaveFileNumberDialog.setView(mEtSaveFileNumber);

		SaveFileNumberDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String input = mEtSaveFileNumber.getText()
						.toString();
				int tmpFileNumber;
				try {
					tmpFileNumber = Integer.parseInt(input);
				} catch (NumberFormatException e) {
					return;
				}

				fileNumber = tmpFileNumber;
				setFileSetting();
				updateText();

			}
		});

		SaveFileNumberDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		SaveFileNumberDialog.show();
	}

	/**
	 * Reuses the mEtSaveFileNumber and SaveFileNumberDialog fields from the file-number dialog.
	 * The value is in milliseconds, 0 turns hold detection off, and it is persisted with the
	 * counters.
	 */
	void createBlockSensorToDialog() {

		mEtSaveFileNumber = new EditText(this);
		mEtSaveFileNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEtSaveFileNumber.setText(Integer.toString(blockSensorTime));

		SaveFileNumberDialog = new AlertDialog.Builder(this).create();
		SaveFileNumberDialog
		.setTitle("Block the proximity sensor to increment folder number");

		SaveFileNumberDialog
		.setMessage("You can set to block the proximity sensor for certain time amount to increment folder number."
				+ "This is disabled by default because some phones use cheap proxmity sensor that is poor in response speed."
				+ ".Set 0 implies dsiable. Unit: Millisecond, i.e. 3000 = 3s");
		SaveFileNumberDialog.setView(mEtSaveFileNumber);

		SaveFileNumberDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String input = mEtSaveFileNumber.getText()
						.toString();
				int tmpBlockSensorTime;
				try {
					tmpBlockSensorTime = Integer.parseInt(input);
				} catch (NumberFormatException e) {
					return;
				}

				blockSensorTime = tmpBlockSensorTime;
				setFileSetting();
				updateText();

			}
		});

		SaveFileNumberDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		SaveFileNumberDialog.show();
	}

	/**
	 * Same flow as the file-number dialog, but for folderNumber. File numbering is left unchanged.
	 */
	void createChangeFolderNumberDialog() {

		mEtSaveFileNumber = new EditText(this);
		mEtSaveFileNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEtSaveFileNumber.setText(Integer.toString(folderNumber));

		SaveFileNumberDialog = new AlertDialog.Builder(this).create();
		SaveFileNumberDialog.setTitle("Change save folder number");

		SaveFileNumberDialog
		.setMessage("Be cautious. This may overwrite previous saved image. ");
		SaveFileNumberDialog.setView(mEtSaveFileNumber);

		SaveFileNumberDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String input = mEtSaveFileNumber.getText()
						.toString();
				int tmpFolderNumber;
				try {
					tmpFolderNumber = Integer.parseInt(input);
				} catch (NumberFormatException e) {
					return;
				}

				folderNumber = tmpFolderNumber;
				setFileSetting();
				updateText();

			}
		});

		SaveFileNumberDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		SaveFileNumberDialog.show();
	}
	/**
	 * Long.parseLong accepts only whole numbers, so an input like "3.5" returns with no change.
	 * Only positive values are kept. The value is not persisted here; the next setCamSetting call
	 * writes it. A timer that is already running keeps its old period until it is restarted.
	 */
	void createCaptureTimerIntervalDialog() {

		mEtCaptureTimerInterval = new EditText(this);
		mEtCaptureTimerInterval.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEtCaptureTimerInterval.setText(Long.toString(timerInterval));

		CaptureTimerIntervalDialog = new AlertDialog.Builder(this).create();
		CaptureTimerIntervalDialog.setTitle("Change Capture Image Timer interval");
						
		CaptureTimerIntervalDialog.setMessage("Unit is second, e.g. 3.5 second");
		CaptureTimerIntervalDialog.setView(mEtCaptureTimerInterval);
		

		CaptureTimerIntervalDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String input = mEtCaptureTimerInterval.getText()
						.toString();
				long tmpTimerInterval;
				try {
					tmpTimerInterval = Long.parseLong(input);
				} catch (NumberFormatException e) {
					return;
				}

				if (tmpTimerInterval > 0) {
					timerInterval = tmpTimerInterval;
				}

			}
		});

		CaptureTimerIntervalDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		CaptureTimerIntervalDialog.show();
	}

	/**
	 * Shows resolution, flash mode and the next target, for example "3/7.jpg" for folder 3 and
	 * file 7.
	 */
	private void updateText() {
		mCamConfig.setText("Pic Resolution:" + mImgResolution + " | Focus mode:" + mFlashMode
				+ "| Next Pic save to:" + folderNumber + "/" + fileNumber + ".jpg"	);
	
		 
	}


	/**
	 * The item titles here are what onContextItemSelected compares against. A title must be
	 * changed in both places together.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mContextMenu = menu;

		Log.d(TAG, "onCreateContextMenu");

		SubMenu subMenu = menu.addSubMenu("Camera Setting");
		subMenu.add("Image resolution");
		subMenu.add("Flash Mode");
		subMenu.add("Jpeg Image Quality");
		subMenu.add("Apply Camera Setting");

		subMenu = menu.addSubMenu("Save File Setting");
		subMenu.add("Change save file Number");

		subMenu.add("Change save folder Number");
		subMenu.add("Block proximity sensor to..");
		menu.add("Increment Folder Number");

		
		subMenu = menu.addSubMenu("Image Capture Timer");
		subMenu.add("Set timer interval");
		
		subMenu.add("Turn Timer ON/Off");
		menu.add("Screen Flip Landscape");
		menu.add("Show Helps");

		menu.add("Upgrade to premium");
		menu.add("Exit");
	}


	   /**
	    * The first capture fires after 1 ms, then every timerInterval * 1000 ms; with 3 that is
	    * every 3000 ms. Captures run on the Timer's own thread.
	    */
	   public void startCaptureTimer() {
        bTimerOn = true;
        timer = new Timer(); 
        // timerInterval is in seconds
        timer.scheduleAtFixedRate(new CaptureTask(), 1, timerInterval * 1000); 
    }
    
    /**
     * A cancelled Timer cannot be scheduled again, which is why startCaptureTimer always creates a
     * new one.
     */
    public void stopCaptureTimer() {
        if (timer != null) {
        	bTimerOn = false;
            timer.cancel();
        }
    }
    /**
     * Uses the same gate as the other triggers. A tick that comes while a save is still running is
     * skipped, not queued.
     */
    private class CaptureTask extends TimerTask {
        public void run() {
        	if (safeToTakePicture) {
				camera.takePicture(null, null, jpegCallback);
				safeToTakePicture = false;
			}  

        }
    }

	/**
	 * Dispatches on the item title. An unknown title returns false so the framework can handle the
	 * item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle() == "Image resolution") {
			createResolutionDialog();

		} else if (item.getTitle() == "Flash Mode") {
			createFlashModeDialog();

		} else if (item.getTitle() == "Jpeg Image Quality") {
			createJpgQualityDialog();

		} else if (item.getTitle() == "Apply Camera Setting") {
			// Pushes only the JPEG quality to the running camera. The preview is stopped around
			// the change.
			camera.stopPreview();
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("jpeg-quality", mImgJpgQuality);
			camera.setParameters(parameters);

			camera.startPreview();
		}else if (item.getTitle() == "Change save file Number") {
			createChangeFileNumberDialog();

		} else if (item.getTitle() == "Change save folder Number") {
			createChangeFolderNumberDialog();

		} else if (item.getTitle() == "Block proximity sensor to..") {
			createBlockSensorToDialog();

		} else if (item.getTitle() == "Increment Folder Number") {

			// Same counter change as the back and volume-down keys, and as a long sensor hold.
			fileNumber = 1;

			folderNumber += 1;
			updateText();
			proximityToast.setText("Incremented Folder Number");
			customShowToast(500);

		} else if (item.getTitle() == "Set timer interval") {
			createCaptureTimerIntervalDialog();
		} else if (item.getTitle() == "Turn Timer ON/Off") {
		
			if (bTimerOn)
			{
				stopCaptureTimer();
			} else
			{
				startCaptureTimer();
			}
				
		} else if (item.getTitle() == "Screen Flip Landscape") {

			// Toggles between landscape and reverse landscape. Any other current orientation
			// switches to reverse landscape.
			final int current = getRequestedOrientation();

			if (current == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}

		} else if (item.getTitle() == "Show Helps") {
			new SimpleEula(this).show(true) ;
		} else if (item.getTitle() == "Upgrade to premium") {
			onUpgradeAppButtonClicked();
		} else if (item.getTitle() == "Exit") {
			finish();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_BACK) {
			fileNumber = 1;
			folderNumber += 1;
			updateText();
			proximityToast.setText("Incremented Folder Number");
			customShowToast(500);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_MENU) {
			if (safeToTakePicture) {
				camera.takePicture(null, null, jpegCallback);
				safeToTakePicture = false;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}



	// Google Play In App Billing
	////////////////////////////////////////////////////////////////////
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	OpenIabHelper mHelper = null;
	/**
	 * setupDone stops repeated setup once billing is ready. inAppSetuping rejects a second setup
	 * while one is still waiting for its result.
	 */
	private boolean setupDone = false;
	private boolean inAppSetuping = false;

	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	// 1: verify the purchase payload against the user's e-mail address
	private int TARGET_MARKET = 2;
	// SKU for our product: the premium upgrade (non-consumable)
	static final String SKU_PREMIUM = "scannerpremium";

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				mIsPremium = loadData();
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

			setWaitScreen(false);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A cancel by the user, and the other listed response, end without any message and leave
		// the wait screen as it is. Other failures, and payloads that fail verification, are
		// reported and dismiss it. A successful premium purchase also stores the marker through
		// saveData for offline checks.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || result.getResponse() == -1005) {
					//don't need to bother user with alert message
				} else {
					complain("Error purchasing. Please try again later. Please contact us if problem persists. Thank you.");
					setWaitScreen(false);
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			if (purchase.getSku().equals(SKU_PREMIUM)) {


				// give user access to premium content and update the UI
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				alert("Thank you for upgrading to premium!");
				mIsPremium = true;
				saveData();
				setWaitScreen(false);

			}
		}
	};

	/**
	 * With TARGET_MARKET equal to 1, the payload must match, ignoring case, one device account
	 * name that fits the e-mail pattern. An empty payload then gives false. Any other
	 * TARGET_MARKET returns true for every purchase.
	 */
	boolean verifyDeveloperPayload(Purchase purchase) {

		boolean result = false;
		String payload = purchase.getDeveloperPayload();

		if(TARGET_MARKET == 1) {
			if (!payload.isEmpty()) {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();

				for (Account account : accounts)
					if (emailPattern.matcher(account.name).matches()) {
						String possibleEmail = account.name;
						if (payload.compareToIgnoreCase(possibleEmail) == 0)
							return true;
					}
			}
		} else {
			return true;
		}

		return result;
	}

	/**
	 * Returns the first account name that fits the e-mail pattern, or null when no account fits.
	 */
	String getUerEmail() {
		String possibleEmail = null;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();

		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail = account.name;
				break;
			}
		}
		return possibleEmail;
	}


	ProgressDialog progressDialog;
	// enables/disables the "please wait" screen.
	void setWaitScreen(boolean set) {
		if(set == true)
			progressDialog = ProgressDialog.show(this, "", "Loading...", true);
		else {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Uses a toast when AmazonAppstore.hasAmazonClasses() reports true, and an alert dialog
	 * otherwise. Both cases are logged.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);

		if (AmazonAppstore.hasAmazonClasses())
			android.widget.Toast.makeText(this, "Error: " + message, Toast.LENGTH_SHORT).show();
		else
			alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * The AES key is the first 16 bytes of the SHA digest of the account e-mail. A fixed marker
	 * string is encrypted with it and stored as its Arrays.toString form, such as "[12, -5, …]",
	 * under "myByteArray". Without a matching account nothing is stored.
	 */
	void saveData() {
		String passphrase = getUerEmail();
		if(passphrase != null) {

			// derive the key from the account e-mail address
			MessageDigest sha = null;
			try {
				sha = MessageDigest.getInstance("SHA");

				sha.update(passphrase.getBytes());
				SecretKeySpec key = new SecretKeySpec(sha.digest(), 0, 16, "AES");
				Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
				aes.init(Cipher.ENCRYPT_MODE, key);
				byte[] ciphertext = aes.doFinal("my cleartext 4fhe84j".getBytes());

				SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
				spe.putString("myByteArray", Arrays.toString(ciphertext));
				spe.commit();

				Log.d(TAG, "Saved data: tank = " + Arrays.toString(ciphertext));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Putting null under the key removes the stored marker, so loadData returns false afterwards.
	 */
	void clearData() {
		SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
		spe.putString("myByteArray", null);
		spe.commit();
	}

	/**
	 * Reverses saveData. For example, "[1, -2]" loses its brackets, splits on ", " and parses to
	 * bytes {1, -2}. Those bytes are decrypted with a key derived from the current account e-mail
	 * and compared with the marker. It returns false when nothing is stored or when decryption
	 * throws one of the caught exceptions, because clearText then stays "".
	 */
	boolean loadData() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		String stringArray = sp.getString("myByteArray", null);
		String[] split;
		boolean returnvalue = false;
		String clearText = "";

		if(stringArray != null) {
			split = stringArray.substring(1, stringArray.length() - 1).split(", ");
			byte[] array = new byte[split.length];

			for(int i = 0; i < split.length; i++) {
				array[i] = Byte.parseByte(split[i]);
			}

			String passphrase = getUerEmail();
			// derive the key from the account e-mail address
			MessageDigest sha = null;
			try {
				sha = MessageDigest.getInstance("SHA");
				sha.update(passphrase.getBytes());
				SecretKeySpec key = new SecretKeySpec(sha.digest(), 0, 16, "AES");
				Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
				aes.init(Cipher.DECRYPT_MODE, key);
				byte[] cleartext = aes.doFinal(array);
				clearText = new String(cleartext);
				Log.d(TAG, "Loaded data: tank = " + clearText);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			if(clearText != null)
				returnvalue = clearText.equalsIgnoreCase("my cleartext 4fhe84j");
		}

		return returnvalue;
	}


	// User clicked the "Upgrade to Premium" button.
	public void onUpgradeAppButtonClicked() {
		Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

		if(setupDone) {			
			// the first account e-mail address is used as the developer payload
			String payload = "";
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();

			for (Account account : accounts)
				if (emailPattern.matcher(account.name).matches()) {
					String possibleEmail = account.name;
					payload = possibleEmail;
					break;
				}


			mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		} else {
			complain("Billing Setup is not completed yet. Or it failed to setup? Please check your internet connection and then try again.");
			setupInAppBilling();
		}
	}

	// Logs the request before starting the activity
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		Log.d(TAG, "startActivityForResult() intent: " + intent + " requestCode: " + requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	// We're being returned from the purchase flow
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Opens the wait screen, then either closes it through the offline fallback or leaves it for
	 * the setup and inventory listeners to close. Any previous helper is disposed before a new one
	 * replaces it. A failed setup falls back to loadData. Success sets setupDone and queries the
	 * inventory.
	 */
	private void setupInAppBilling() {
		if (setupDone) return;

		if(inAppSetuping == true) {
			complain("Attempting to setup in-app billing, please wait.");
			return;
		}

		setWaitScreen(true);

		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		if(activeNetwork != null && activeNetwork.isConnected()) {
			inAppSetuping = true;

			if(mHelper != null) mHelper.dispose();

			OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
			.setStoreSearchStrategy(1)
			.addAvailableStoreNames("com.google.play")
			.addAvailableStoreNames("com.amazon.apps")
			.addPreferredStoreName("com.amazon.apps")
			.addStoreKeys(InAppConfig.STORE_KEYS_MAP);

			mHelper = new OpenIabHelper(this, builder.build());

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");
					inAppSetuping = false;
					if (!result.isSuccess()) {
						Log.d(TAG, "error" + result.getMessage());
						mIsPremium = loadData();
						setWaitScreen(false);

						return;
					}

					Log.d(TAG, "Setup successful. Querying inventory.");
					setupDone = true;
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} else {
			mIsPremium = loadData();
			setWaitScreen(false);
		}
	}

	////////////////////////////////////////////////////////////////////


	private class SaveImageTask extends AsyncTask<byte[], Void, Void> {

		@Override
		protected Void doInBackground(byte[]... data) {
			FileOutputStream outStream = null;

			// Write to SD Card
			try {
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File(sdCard.getAbsolutePath() + "/"
						+ SavedFolder + "/" + folderNumber);
				// Creates the folder for the current folderNumber when it is missing. A file with
				// the same number already there is overwritten.
				dir.mkdirs();

				// For folder 3 and file 7 this writes 7.jpg inside MassiveDocumentScanner/3 on
				// external storage.
				String fileName = String.format("%d.jpg", fileNumber);
				File outFile = new File(dir, fileName);

				outStream = new FileOutputStream(outFile);
				outStream.write(data[0]);
				outStream.flush();
				outStream.close();

				safeToTakePicture = true;

				fileNumber += 1;
				Log.d(TAG,"onPictureTaken - wrote bytes: "+ data.length+ " to "+ outFile.getAbsolutePath());

				// Only successful writes count towards the page limit in jpegCallback.
				scannedpage += 1;

				refreshGallery(outFile);

				// Persisting after every save lets a restart continue at the next file number.
				setFileSetting();
				
				// Views and the toast must be touched on the UI thread, so this posts there from
				// the background thread.
				runOnUiThread(new Runnable() {
					public void run() {
						updateText();
						proximityToast.setText("Saved Pic");
						
						customShowToast(500);
					}
				});

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				saveFailed();
			} catch (IOException e) {
				e.printStackTrace();
				saveFailed();
			} finally {
				try {
					if (outStream != null) outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		// The picture is not saved: tell the user, and let the next one be taken
		private void saveFailed() {
			safeToTakePicture = true;
			runOnUiThread(new Runnable() {
				public void run() {
					proximityToast.setText("Failed to save Pic");
					customShowToast(2000);
				}
			});
		}

	}
}
