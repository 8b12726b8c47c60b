// Stand-in for OpenIAB's SkuManager (org.onepf:openiab, not served here): keeps the SKU mappings only.
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public class SkuManager {

	private static final SkuManager INSTANCE = new SkuManager();

	// store name -> (app SKU -> store SKU)
	private final Map<String, Map<String, String>> mStoreSkus = new HashMap<String, Map<String, String>>();

	public static SkuManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Any names are stored as given here, while OpenIAB's mapSku rejects empty arguments with an
	 * exception.
	 */
	public SkuManager mapSku(String sku, String storeName, String storeSku) {
		Map<String, String> skus = mStoreSkus.get(storeName);
		if (skus == null) {
			skus = new HashMap<String, String>();
			mStoreSkus.put(storeName, skus);
		}
		skus.put(sku, storeSku);
		return this;
	}
}
