// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection;

import com.solrevex.operator.OperatorVersion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The connection handlers known to the host, by type.
 */
public final class ConnectionHandlerRegistry {

	/** Operators set to a version before this one behave as before the connection management came. */
	public static final OperatorVersion BEFORE_NEW_CONNECTION_MANAGEMENT = new OperatorVersion(9, 3, 0);

	private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();

	private final Map<String, ConnectionHandler> handlers = new LinkedHashMap<>();

	private ConnectionHandlerRegistry() {
	}

	public static ConnectionHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized void registerHandler(ConnectionHandler handler) {
		if (!handler.isInitialized()) {
			handler.initialize();
		}
		handlers.put(handler.getType(), handler);
	}

	public synchronized boolean isTypeKnown(String type) {
		return handlers.containsKey(type);
	}

	public synchronized ConnectionHandler getHandler(String type) {
		return handlers.get(type);
	}

	public synchronized List<ConnectionHandler> getAllHandlers() {
		return new ArrayList<>(handlers.values());
	}
}
