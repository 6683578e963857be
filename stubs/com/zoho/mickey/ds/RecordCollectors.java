/*
 * Stand-in for Zoho's Mickey library (com.zoho.mickey.ds): collectors of records.
 */
package com.zoho.mickey.ds;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class RecordCollectors {

	public static Collector<Record, ?, List<Record>> toReadOnlyList() {
		return Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList);
	}
}
