/*
 * Shows a terms dialog once per app version. show reads the version code and skips the dialog,
 * unless forced, when the preference eula_<versionCode> is already true. Accept writes that flag,
 * and Decline finishes the activity. A dialog closed any other way leaves the flag unset, so it
 * shows again on the next call.
 */
package net.drasalin.massivedocumentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The help and terms of use, shown on the first start of each version
 */
public class SimpleEula {

	private static final String EULA_PREFIX = "eula_";
	private Activity mActivity;

	public SimpleEula(Activity context) {
		mActivity = context;
	}

	public void show(boolean force) {
		PackageInfo versionInfo;
		try {
			versionInfo = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info there is no version key, so nothing is shown.
			return;
		}
		// The key holds the version code, so each new version shows it again
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		// force shows the dialog even after it was accepted. For example, with version code 1 the
		// key is eula_1, and a new version code gives a fresh key that starts out false.
		if (force || prefs.getBoolean(eulaKey, false) == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getString(R.string.app_name) + " v"
					+ versionInfo.versionName);
			builder.setMessage(mActivity.getString(R.string.eula));

			builder.setPositiveButton("Accept",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(eulaKey, true);
					// commit writes before returning, so a relaunch right after sees the flag.
					editor.commit();
				}
			});
			builder.setNegativeButton("Decline",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
				}
			});

			builder.create().show();
		}
	}
}
