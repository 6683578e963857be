/*
 * Result of one scanner on one object: record counts before and after handling, the scanner and
 * handler class names, and the records still left; toString pads these into columns.
 */
package com.zoho.db.scanner;

import com.zoho.mickey.ds.Record;

import java.util.List;

public class Metric {
	int before = 0;
	int after = 0;
	String scanner;
	String handler;
	List<Record> records;

	public Metric(String scanner) {
		this.scanner = scanner;
	}

	@Override
	public String toString() {
		String format = "%-80s %-15s %-15s %-50s";
		return String.format(format, scanner, before, after, handler);
	}

	public int getBefore() {
		return before;
	}

	public int getAfter() {
		return after;
	}

	public List<Record> getRecords() {
		return records;
	}
}
