package com.telteno.pprice;

/**
 * One row of a brand's price list: a product and its price, which already carries the "$".
 */
public class PhonePrices {

	String product;
	String price;

	public PhonePrices(String product, String price) {
		this.product = product;
		this.price = price;
	}

	/** The list's search filter matches on what this returns. */
	@Override
	public String toString() {
		return product;
	}
}
