/* Stand-in for the in-app billing helper (Google Play billing is not available here): one owned product. */
package com.ralnovio.seabattleworld.billing.iab.util;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
