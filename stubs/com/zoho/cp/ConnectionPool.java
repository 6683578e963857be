/*
 * Stand-in for Zoho's connection-pool library (com.zoho.cp): at most maxSize connections, handed out within
 * blockingTimeout seconds and given back on close(). A connection idle longer than idleTimeout seconds, or one that
 * raised an error the creator's ExceptionSorter calls fatal, is closed instead of being handed out again.
 */
package com.zoho.cp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionPool {

	private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class.getName());

	private final ConnectionCreator creator;
	private final Semaphore permits;
	private final int blockingTimeout;
	private final long idleTimeoutMillis;
	private final Deque<Idle> idle = new ArrayDeque<>();

	public ConnectionPool(int maxSize, ConnectionCreator creator, int blockingTimeout, int idleTimeout, boolean traceConnections, String traceInfoMetaData) {
		this.creator = creator;
		this.permits = new Semaphore(maxSize, true);
		this.blockingTimeout = blockingTimeout;
		this.idleTimeoutMillis = idleTimeout * 1000L;
	}

	Lease lease() throws SQLException {
		try {
			if (!permits.tryAcquire(blockingTimeout, TimeUnit.SECONDS)) {
				throw new SQLException("No free connection in the pool within " + blockingTimeout + " seconds");
			}
		}
		catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException(e);
		}
		try {
			Idle free;
			while ((free = takeIdle()) != null) {
				if (System.currentTimeMillis() - free.since <= idleTimeoutMillis) {
					return new Lease(free.connection);
				}
				discard(free.connection);
			}
			return new Lease(creator.createConnection());
		}
		catch(SQLException | RuntimeException e) {
			permits.release();
			throw e;
		}
	}

	private synchronized Idle takeIdle() {
		return idle.pollFirst();
	}

	private void giveBack(Lease lease) {
		if (lease.fatal) {
			LOGGER.log(Level.INFO, "Discarding a connection that ended with a fatal error");
			discard(lease.physical);
		}
		else {
			synchronized (this) {
				idle.addFirst(new Idle(lease.physical));
			}
		}
		permits.release();
	}

	private static void discard(Connection connection) {
		try {
			connection.close();
		}
		catch(SQLException e) {
			LOGGER.log(Level.FINE, "Exception while closing a connection", e);
		}
	}

	private static final class Idle {
		final Connection connection;
		final long since = System.currentTimeMillis();

		Idle(Connection connection) {
			this.connection = connection;
		}
	}

	/**
	 * One hand-out of a physical connection: its close() gives the connection back, unless a transaction holds it.
	 */
	final class Lease implements InvocationHandler {
		final Connection physical;
		final Connection connection;
		boolean fatal;
		boolean held;
		private boolean closed;

		Lease(Connection physical) {
			this.physical = physical;
			this.connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, this);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
				case "close":
					if (!closed && !held) {
						closed = true;
						giveBack(this);
					}
					return null;
				case "isClosed":
					return closed || physical.isClosed();
				default:
					return call(physical, method, args);
			}
		}

		private Object call(Object target, Method method, Object[] args) throws Throwable {
			try {
				Object result = method.invoke(target, args);
				if (result instanceof Statement && method.getReturnType().isInterface()) {
					return Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {method.getReturnType()}, (statement, statementMethod, statementArgs) -> call(result, statementMethod, statementArgs));
				}
				return result;
			}
			catch(InvocationTargetException e) {
				if (e.getCause() instanceof SQLException && creator.isExceptionFatal((SQLException) e.getCause())) {
					fatal = true;
				}
				throw e.getCause();
			}
		}
	}
}
