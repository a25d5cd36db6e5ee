/*
 * Stand-in for the billing SDK's catalogue entry com.solsatra.iap.util.ProfileItem: only the
 * members ShopProfile and the IapManager stand-in call. Values set with setValue are kept by key; a store's product id is the
 * value set under the store's name (e.g. "google").
 */
package com.solsatra.iap.util;

import java.util.Hashtable;

public class ProfileItem {

	private final String id;
	private final String type;
	private final Details details;
	private final Hashtable values = new Hashtable();

	public ProfileItem(String id, String type, String position) {
		this.id = id;
		this.type = type;
		this.details = new Details(position == null || position.length() == 0 ? "" : position);
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public Details getDetails() {
		return details;
	}

	public Billing getBilling(String store) {
		return new Billing(getValue(store));
	}

	/** The value set under the key; null where none was. */
	public String getValue(String key) {
		return (String) values.get(key);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	@Override
	public String toString() {
		return "Item '" + id + "' type '" + type + "' position '" + details.getPosition() + "' " + values;
	}

	public static class Details {
		private final String position;

		Details(String position) {
			this.position = position;
		}

		/** "" when the item has no position. */
		public String getPosition() {
			return position;
		}
	}

	public static class Billing {
		private final String productId;

		Billing(String productId) {
			this.productId = productId;
		}

		public String getProductId() {
			return productId;
		}
	}
}
