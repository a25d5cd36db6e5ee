/*
 * Text fields describing a purchasable product, each starting empty.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

final class ProductInfo
{
	String type;
	String productId;
	String title;
	String description;
	String price;
	String currency;
	String imageUrl;
	String extraData;

	/**
	 * The GameCore argument is unused; every field starts as an empty string, so a fresh instance
	 * has no null fields.
	 */
	ProductInfo(GameCore paramGameCore)
	{
		this.type = "";
		this.productId = "";
		this.title = "";
		this.description = "";
		this.price = "";
		this.currency = "";
		this.imageUrl = "";
		this.extraData = "";
	}
}
