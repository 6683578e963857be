/*
 * Stand-in for Zoho's Mickey library (com.zoho.mickey.api): runs a block of code, in a new transaction of the
 * registered transaction manager when asked, which commits when the block ends in time and rolls back otherwise.
 */
package com.zoho.mickey.api;

import com.adventnet.persistence.DataAccess;
import com.zoho.cp.TxManager;

import java.sql.SQLException;

public class CodeBlock {

	private int timeout;
	private boolean newTransaction;

	@FunctionalInterface
	public interface Block {
		void run() throws Exception;
	}

	public static CodeBlock newBlock() {
		return new CodeBlock();
	}

	public CodeBlock timeout(int seconds) {
		this.timeout = seconds;
		return this;
	}

	public CodeBlock withNewTransaction() {
		this.newTransaction = true;
		return this;
	}

	public void execute(Block block) throws Exception {
		if (!newTransaction) {
			block.run();
			return;
		}
		TxManager txManager = DataAccess.getTransactionManager();
		long start = System.currentTimeMillis();
		txManager.begin();
		try {
			block.run();
		}
		catch(Throwable throwable) {
			txManager.rollback();
			throw throwable;
		}
		if (timeout > 0 && System.currentTimeMillis() - start > timeout * 1000L) {
			txManager.rollback();
			throw new SQLException("Transaction rolled back: it ran past its timeout of " + timeout + " seconds");
		}
		txManager.commit();
	}
}
