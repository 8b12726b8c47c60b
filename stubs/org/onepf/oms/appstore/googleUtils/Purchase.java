// Stand-in for OpenIAB's Purchase (org.onepf:openiab, not served here): the SKU bought and its payload.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {

	String mSku;
	String mDeveloperPayload;

	/**
	 * Built from the fields directly here, while OpenIAB's Purchase parses purchase JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
