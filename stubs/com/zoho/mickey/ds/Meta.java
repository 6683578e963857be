/*
 * Stand-in for Zoho's Mickey library (com.zoho.mickey.ds): the type and size of a column of a record.
 */
package com.zoho.mickey.ds;

public class Meta {

	private final String type;
	private final int size;

	private Meta(String type, int size) {
		this.type = type;
		this.size = size;
	}

	public static Meta of(String type, int size) {
		return new Meta(type, size);
	}
}
