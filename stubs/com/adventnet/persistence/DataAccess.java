/*
 * Stand-in for Zoho's persistence library (com.adventnet.persistence): holds the transaction manager that
 * CodeBlock's new transactions use.
 */
package com.adventnet.persistence;

import com.zoho.cp.TxManager;

public class DataAccess {

	private static TxManager transactionManager;

	public static void setTransactionManager(TxManager transactionManager) {
		DataAccess.transactionManager = transactionManager;
	}

	public static TxManager getTransactionManager() {
		return transactionManager;
	}
}
