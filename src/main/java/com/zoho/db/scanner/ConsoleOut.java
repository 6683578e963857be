package com.zoho.db.scanner;

import java.io.PrintStream;

/**
 * ConsoleOut -- What DBScanner prints for its user, on standard output.
 */

public class ConsoleOut {

	public static final PrintStream OUT = System.out;

	public static void println(String message) {
		OUT.println(message);
	}
}
