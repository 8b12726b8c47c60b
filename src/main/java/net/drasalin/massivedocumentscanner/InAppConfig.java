package net.drasalin.massivedocumentscanner;

import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.SkuManager;

/**
 * STORE_KEYS_MAP stays null until init() runs, so call init() before anything reads it. Each call
 * builds a new map and maps SKU_PREMIUM again for the Amazon and Samsung store names.
 */
public final class InAppConfig {

    // Google Play base64encoded key
    public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_BASE64_PUBLIC_KEY";

    /**
     * Store keys map, key — store name, value - Base64 encoded key
     */
    public static Map<String, String> STORE_KEYS_MAP;

    /**
     * Premium upgrade SKU
     */
    public static final String SKU_PREMIUM = "scannerpremium";

    /**
     * Set up {@code STORE_KEYS_MAP} and the store-specific SKU mappings
     */
    public static void init() {
        // Create a map
        STORE_KEYS_MAP = new HashMap<String, String>();
        // Google Play & Google Play compatible stores public keys
        STORE_KEYS_MAP.put("com.google.play", GOOGLE_PLAY_KEY);
        // Binding SKU for stores
        SkuManager.getInstance()
                .mapSku(SKU_PREMIUM, "com.amazon.apps", "ScannerPremium")
                .mapSku(SKU_PREMIUM, "com.samsung.apps", "YOUR_SAMSUNG_ITEM_GROUP_ID/ScannerPremium");
    }

    // Private constructor
    private InAppConfig() {

    }

}
