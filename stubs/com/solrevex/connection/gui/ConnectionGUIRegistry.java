// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the GUI provider of each connection type.
 */
public class ConnectionGUIRegistry {

	/** the registry */
	public static final ConnectionGUIRegistry INSTANCE = new ConnectionGUIRegistry();

	private final Map<String, ConnectionGUIProvider> providers = new ConcurrentHashMap<>();

	private ConnectionGUIRegistry() {
	}

	/**
	 * Registers the GUI provider of a connection type, replacing an earlier one.
	 *
	 * @param provider
	 *            the provider
	 * @param type
	 *            the full connection type id
	 */
	public void registerGUIProvider(ConnectionGUIProvider provider, String type) {
		providers.put(type, provider);
	}

	/**
	 * @param type
	 *            the full connection type id
	 * @return the provider registered for the type, or a {@link DefaultConnectionGUIProvider} if there is none
	 */
	public ConnectionGUIProvider getGUIProvider(String type) {
		ConnectionGUIProvider provider = providers.get(type);
		return provider != null ? provider : new DefaultConnectionGUIProvider();
	}
}
