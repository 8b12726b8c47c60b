// Stand-in for OpenIAB's AmazonAppstore (org.onepf:openiab, not served here): only the class-path check.
package org.onepf.oms.appstore;

public class AmazonAppstore {

	// whether Amazon's in-app purchasing SDK is on the class path
	public static boolean hasAmazonClasses() {
		try {
			Class.forName("com.amazon.device.iap.PurchasingService");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
