/* Stand-in for the in-app billing helper (Google Play billing is not available here): the store listing of
 * one product. */
package com.ralnovio.seabattleworld.billing.iab.util;

public class SkuDetails {

	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	/** The formatted price, currency included. */
	public String getPrice() {
		return price;
	}
}
