// Stand-in for OpenIAB's Inventory (org.onepf:openiab, not served here): the purchases owned, by SKU.
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
