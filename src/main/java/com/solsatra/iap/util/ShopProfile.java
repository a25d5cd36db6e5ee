/*
 * Holds a shop catalogue of profile items together with descriptive country, operator, product,
 * platform and language ids and names plus five extra strings. Items enter through addItem, which
 * files each one twice: in a per-type table keyed by integer position and in a flat table keyed by
 * item id. Lookups by type, by id and by Google product id read those two tables, and setItemValue
 * edits an item in place through the id table. toString walks the per-type tables to dump the
 * whole profile.
 */
package com.solsatra.iap.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class ShopProfile
{
	public static final String TAG = "IAP-ShopProfile";
	/**
	 * Maps each item type string to its own Hashtable of Integer position to ProfileItem, filled
	 * only by addItem.
	 */
	private Hashtable itemsByType;
	/**
	 * Maps each item id to its ProfileItem; it holds the same objects as the per-type tables, so
	 * an edit through either is seen by both.
	 */
	private Hashtable itemsById;
	private String countryId;
	private String countryName;
	private String operatorId;
	private String operatorName;
	private String productId;
	private String productName;
	private String platformId;
	private String platformName;
	private String lanId;
	private String lanName;
	private String extra1;
	private String extra2;
	private String extra3;
	private String extra4;
	private String extra5;
	
	/**
	 * Every descriptive string starts as "" so the getters return "" rather than null until a
	 * setter is called.
	 */
	public ShopProfile() {
		this.itemsByType = new Hashtable();
		this.itemsById = new Hashtable();
		this.countryId = "";
		this.countryName = "";
		this.operatorId = "";
		this.operatorName = "";
		this.productId = "";
		this.productName = "";
		this.platformId = "";
		this.platformName = "";
		this.lanId = "";
		this.lanName = "";
		this.extra1 = "";
		this.extra2 = "";
		this.extra3 = "";
		this.extra4 = "";
		this.extra5 = "";
	}
	
	/**
	 * A null item is ignored. The slot in the type's table comes from the item's position string
	 * parsed as an int, so a non-numeric position throws NumberFormatException. An item without a
	 * position takes key 0 if it is the first of its type, otherwise the table's current size:
	 * with two items already at keys 0 and 1, the next one lands at key 2. An item whose key is
	 * already taken replaces the earlier entry.
	 */
	public void addItem(final ProfileItem profileItem) {
		if (profileItem != null) {
			final String type = profileItem.getType();
			final String position = profileItem.getDetails().getPosition();
			if (!this.itemsByType.containsKey(type)) {
				final Hashtable hashtable = new Hashtable();
				if (position != "") {
					hashtable.put(Integer.parseInt(position), profileItem);
				}
				else {
					hashtable.put(0, profileItem);
				}
				this.itemsByType.put(type, hashtable);
			}
			else if (position != "") {
				((Hashtable)this.itemsByType.get(type)).put(Integer.parseInt(position), profileItem);
			}
			else {
				((Hashtable)this.itemsByType.get(type)).put(((Hashtable)this.itemsByType.get(type)).size(), profileItem);
			}
			// A repeated id replaces the earlier item here, even though that item may still sit in
			// its type table.
			this.itemsById.put(profileItem.getId(), profileItem);
		}
	}
	
	/**
	 * Returns the stored table itself, so changes made by the caller alter this profile; gives
	 * null for an unknown type.
	 */
	public Hashtable getItemsByType(final String type) {
		Hashtable hashtable;
		if (this.itemsByType.containsKey(type)) {
			hashtable = (Hashtable)this.itemsByType.get(type);
		}
		else {
			hashtable = null;
		}
		return hashtable;
	}
	
	/**
	 * Scans every item and compares the argument with the product id of its "google" billing
	 * entry. It returns the first match in the table's enumeration order, or null when the
	 * argument is null or nothing matches.
	 */
	public String findIdByGoogleProduct(final String googleProductId) {
		if (googleProductId != null) {
			final Enumeration keys = this.itemsById.keys();
			while (keys.hasMoreElements()) {
				final ProfileItem item = (ProfileItem)this.itemsById.get(keys.nextElement());
				if (googleProductId.equals(item.getBilling("google").getProductId())) {
					return item.getId();
				}
			}
		}
		return null;
	}
	
	public ProfileItem getItem(final String id) {
		ProfileItem profileItem;
		if (this.itemsById.containsKey(id)) {
			profileItem = (ProfileItem)this.itemsById.get(id);
		}
		else {
			profileItem = null;
		}
		return profileItem;
	}
	
	public void setCountryId(final String countryId) {
		this.countryId = countryId;
	}
	
	public void setCountryName(final String countryName) {
		this.countryName = countryName;
	}
	
	public void setOperatorId(final String operatorId) {
		this.operatorId = operatorId;
	}
	
	public void setOperatorName(final String operatorName) {
		this.operatorName = operatorName;
	}
	
	public void setProductId(final String productId) {
		this.productId = productId;
	}
	
	public void setProductName(final String productName) {
		this.productName = productName;
	}
	
	public void setPlatformId(final String platformId) {
		this.platformId = platformId;
	}
	
	public void setPlatformName(final String platformName) {
		this.platformName = platformName;
	}
	
	public void setLanId(final String lanId) {
		this.lanId = lanId;
	}
	
	public void setLanName(final String lanName) {
		this.lanName = lanName;
	}
	
	public void setExtra1(final String extra1) {
		this.extra1 = extra1;
	}
	
	public void setExtra2(final String extra2) {
		this.extra2 = extra2;
	}
	
	public void setExtra3(final String extra3) {
		this.extra3 = extra3;
	}
	
	public void setExtra4(final String extra4) {
		this.extra4 = extra4;
	}
	
	public void setExtra5(final String extra5) {
		this.extra5 = extra5;
	}
	
	/**
	 * The id must already have been added through addItem, otherwise the lookup yields null and
	 * the call throws NullPointerException.
	 */
	public void setItemValue(final String id, final String key, final String value) {
		((ProfileItem)this.itemsById.get(id)).setValue(key, value);
	}
	
	public String getCountryId() {
		return this.countryId;
	}
	
	public String getOperatorId() {
		return this.operatorId;
	}
	
	public String getCountryName() {
		return this.countryName;
	}
	
	public String getOperatorName() {
		return this.operatorName;
	}
	
	public String getProductId() {
		return this.productId;
	}
	
	public String getProductName() {
		return this.productName;
	}
	
	public String getPlatformId() {
		return this.platformId;
	}
	
	public String getPlatformName() {
		return this.platformName;
	}
	
	public String getLanId() {
		return this.lanId;
	}
	
	public String getLanName() {
		return this.lanName;
	}
	
	public String getExtra1() {
		return this.extra1;
	}
	
	public String getExtra2() {
		return this.extra2;
	}
	
	public String getExtra3() {
		return this.extra3;
	}
	
	public String getExtra4() {
		return this.extra4;
	}
	
	public String getExtra5() {
		return this.extra5;
	}
	
	@Override
	public String toString() {
		// Opens with the header fields, then lists one section per item type.
		String s = "****************ShopProfile*****************\n" + "Country Id: '" + this.countryId + "' [" + this.countryName + "]";
		s = s + "Operator Id: '" + this.operatorId + "' [" + this.operatorName + "]";
		s = s + "Platform Id: '" + this.platformId + "' [" + this.platformName + "]";
		s = s + "Product Id: '" + this.productId + "' [" + this.productName + "]";
		s = s + "Lan Id: '" + this.lanId + "' [" + this.lanName + "]";
		final Enumeration keys = this.itemsByType.keys();
		while (keys.hasMoreElements()) {
			final String type = (String)keys.nextElement();
			s = s + "\n" + "----------------------List Type: '" + type + "'---------------------------";
			// Items appear in hashtable enumeration order, which need not follow their position
			// keys.
			final Enumeration elements = ((Hashtable)this.itemsByType.get(type)).elements();
			while (elements.hasMoreElements()) {
				s = s + "\n" + ((ProfileItem)elements.nextElement()).toString();
			}
		}
		return s;
	}
}
