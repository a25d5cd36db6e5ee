/*
 * Mutable holder for a name, description, enabled flag, count and an untyped list of items, all
 * set and read through plain accessors that do no validation.
 */
package com.solsatra.iap.util;

import java.util.ArrayList;

public class Item {

	private String name = null;
	/**
	 * setItems stores the passed list itself, so the caller and getItems share that one list.
	 */
	private ArrayList items = new ArrayList();;
	private boolean enabled = false;
	private String description = "";
	private int count = 0;

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public void setItems(ArrayList value) {
		items = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setCount(int i) {
		count = i;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList getItems() {
		return items;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public int getCount() {
		return count;
	}

	public void setName(String str) {
		name = str;
	}

}
