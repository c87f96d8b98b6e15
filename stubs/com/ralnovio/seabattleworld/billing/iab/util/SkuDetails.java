/* Stand-in for the in-app billing helper (Google Play billing is not available here): the store listing of
 * one product. */
package com.ralnovio.seabattleworld.billing.iab.util;

public class SkuDetails {

	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	SkuDetails(String sku, String title, String description, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** The formatted price, currency included. */
	public String getPrice() {
		return price;
	}
}
