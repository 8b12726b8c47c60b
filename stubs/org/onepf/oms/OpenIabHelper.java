// Stand-in for OpenIAB's OpenIabHelper (org.onepf:openiab, not served here). It reaches no store and answers
// unpaid: setup succeeds, the inventory holds no purchase and every purchase flow fails. Listeners are called
// back on the main thread after the call returns.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;

public class OpenIabHelper {

	// no store is reached, so nothing can be bought
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Options mOptions;
	private boolean mDisposed = false;

	public OpenIabHelper(Context context, Options options) {
		// The context is ignored here, while OpenIAB's helper keeps it to reach the installed
		// stores.
		mOptions = options;
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final IabHelper.QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK,
						"Inventory refresh successful."), new Inventory());
			}
		});
	}

	/**
	 * requestCode and extraData are ignored here, while OpenIAB passes them to the store's
	 * purchase flow.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"No store among " + mOptions.availableStoreNames + " sells " + sku), null);
			}
		});
	}

	// no purchase flow starts an activity, so no result is ours
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
		mHandler.removeCallbacksAndMessages(null);
	}

	private void post(Runnable r) {
		if (!mDisposed) {
			mHandler.post(r);
		}
	}

	public static class Options {
		final List<String> availableStoreNames;

		Options(Builder builder) {
			availableStoreNames = builder.availableStoreNames;
		}

		public static class Builder {
			final List<String> availableStoreNames = new ArrayList<String>();

			// no store is reached, so the search strategy, preferences and keys change nothing
			public Builder setStoreSearchStrategy(int strategy) {
				return this;
			}

			public Builder addAvailableStoreNames(String storeName) {
				availableStoreNames.add(storeName);
				return this;
			}

			public Builder addPreferredStoreName(String storeName) {
				return this;
			}

			public Builder addStoreKeys(Map<String, String> keys) {
				return this;
			}

			public Options build() {
				return new Options(this);
			}
		}
	}
}
