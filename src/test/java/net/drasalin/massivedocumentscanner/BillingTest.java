/*
 * Robolectric tests of MainActivity's billing against the helper in org.onepf.oms. That helper
 * always reports setup success and an empty inventory, and every purchase flow it starts fails.
 * Each test adds a Google account, sets up the fake device and launches the app. A successful
 * purchase is injected by calling the activity's purchase listener directly, since the helper
 * never produces one.
 */
package net.drasalin.massivedocumentscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	static final String EMAIL = "reader@example.com";
	MainActivity activity;

	@Before
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The same e-mail is used as the purchase payload in
		// purchaseMakesPremiumAndIsRestoredWithoutNetwork.
		shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
		StartApp.device();
		activity = (MainActivity) StartApp.launch().get();
	}

	// The message of the last alert that is up
	static String alert() {
		// Later dialogs overwrite earlier ones, so the result is the last shown dialog that is
		// still up. It is null when none is up.
		String message = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				message = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		return message;
	}

	@Test
	public void startSetsBillingUpUnpaidAndUpgradeEndsInError() {
		assertNotNull(activity.mHelper);
		assertFalse(activity.progressDialog.isShowing());
		assertFalse(activity.mIsPremium);

		MainActivityTest.choose(activity, "Upgrade to premium");
		// The helper's purchase flow fails, and the activity reports that failure in an alert
		// beginning with this text.
		assertTrue(alert().startsWith("Error: Error purchasing."));
		assertFalse(activity.mIsPremium);
	}

	@Test
	public void purchaseMakesPremiumAndIsRestoredWithoutNetwork() throws Exception {
		activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK,
				"Success"), new Purchase(MainActivity.SKU_PREMIUM, EMAIL));
		assertTrue(activity.mIsPremium);
		// The purchase leaves a saved value under myByteArray. The relaunch below, made with no
		// active network, still finds the user premium.
		assertNotNull(activity.getPreferences(Activity.MODE_PRIVATE).getString("myByteArray", null));

		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		activity = (MainActivity) StartApp.launch().get();
		assertTrue(activity.mIsPremium);

		MainActivityTest.choose(activity, "Upgrade to premium");
		// Offline, billing setup never completes, so the upgrade is refused before any purchase
		// flow starts.
		assertTrue(alert().startsWith("Error: Billing Setup is not completed yet."));
	}

	@Test
	public void cancelledPurchaseShowsNoAlert() {
		String before = alert();
		activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(
				IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "Cancelled"), null);
		// Runs posted tasks so that any alert the listener posts would be showing before the
		// comparison.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, alert());
	}
}
