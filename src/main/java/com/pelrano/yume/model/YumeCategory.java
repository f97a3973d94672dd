/*
 * Holds one category's id and display text, filled by Gson and read-only afterwards.
 */
package com.pelrano.yume.model;

/**
 * An item category as the server sends it with the user's login (Gson: field names are the JSON
 * keys).
 */
public class YumeCategory {

	private int categoryId;
	private String text;

	public int getCategoryId() {
		return categoryId;
	}

	public String getText() {
		return text;
	}
}
