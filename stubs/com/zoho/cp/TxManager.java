/*
 * Stand-in for Zoho's connection-pool library (com.zoho.cp): the transaction manager of a TxDataSource. While a
 * transaction is open on a thread, that thread gets its one connection, auto-commit off, which close() leaves open.
 */
package com.zoho.cp;

import java.sql.Connection;
import java.sql.SQLException;

public class TxManager {

	private final ConnectionPool pool;
	private final ThreadLocal<ConnectionPool.Lease> current = new ThreadLocal<>();

	TxManager(ConnectionPool pool) {
		this.pool = pool;
	}

	public void begin() throws SQLException {
		ConnectionPool.Lease lease = pool.lease();
		try {
			lease.connection.setAutoCommit(false);
		}
		catch(SQLException e) {
			lease.connection.close();
			throw e;
		}
		lease.held = true;
		current.set(lease);
	}

	public void commit() throws SQLException {
		end(true);
	}

	public void rollback() throws SQLException {
		end(false);
	}

	Connection connection() {
		ConnectionPool.Lease lease = current.get();
		return lease == null ? null : lease.connection;
	}

	private void end(boolean commit) throws SQLException {
		ConnectionPool.Lease lease = current.get();
		current.remove();
		lease.held = false;
		try {
			if (commit) {
				lease.connection.commit();
			}
			else {
				lease.connection.rollback();
			}
			lease.connection.setAutoCommit(true);
		}
		finally {
			lease.connection.close();
		}
	}
}
