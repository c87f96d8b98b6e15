/* Stand-in for the in-app billing helper (Google Play billing is not available here): the answer to an
 * inventory query, the owned products and the store listings that were asked for. */
package com.ralnovio.seabattleworld.billing.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(String sku, SkuDetails details) {
		skuDetails.put(sku, details);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	/** Null when the product was not asked for or is not in the store. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
