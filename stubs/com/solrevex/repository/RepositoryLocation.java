// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.repository;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * An entry of the repository. The stand-in's repository is the file system: a connection entry is a
 * properties file with "type" (a full type or a registered adapter's type id), an optional "name",
 * and its parameters as "group.name=value" (a plain "name" lies in the group "basic").
 */
public class RepositoryLocation {

	private final String path;

	public RepositoryLocation(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public ConnectionInformation loadConnection() throws RepositoryException {
		Properties properties = new Properties();
		Path file = Paths.get(path);
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read the connection " + path + ": " + e.getMessage(), e);
		}
		String type = properties.getProperty("type");
		if (type == null) {
			throw new RepositoryException("The connection " + path + " names no type");
		}
		type = fullType(type);
		String name = properties.getProperty("name", file.getFileName().toString());
		Map<String, List<ConfigurationParameter>> groups = new LinkedHashMap<>();
		List<String> keys = new ArrayList<>(properties.stringPropertyNames());
		keys.removeAll(List.of("type", "name"));
		Collections.sort(keys);
		// the parameters of a new connection of its type come first, with the file's values where it has them
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(type);
		if (handler != null) {
			ConnectionConfiguration defaults = handler.createNewConnectionInformation(name).getConfiguration();
			for (String group : defaults.getGroupKeys()) {
				for (ConfigurationParameter parameter : defaults.getParameters(group)) {
					String key = group + "." + parameter.getName();
					key = !properties.containsKey(key) && "basic".equals(group) ? parameter.getName() : key;
					String value = properties.containsKey(key) ? properties.getProperty(key) : parameter.getValue();
					keys.remove(key);
					groups.computeIfAbsent(group, g -> new ArrayList<>()).add(new ConfigurationParameter(
							parameter.getName(), value, parameter.isEncrypted(), parameter.isEnabled()));
				}
			}
		}
		for (String key : keys) {
			int dot = key.indexOf('.');
			String group = dot < 0 ? "basic" : key.substring(0, dot);
			groups.computeIfAbsent(group, g -> new ArrayList<>()).add(new ConfigurationParameter(key.substring(dot + 1),
					properties.getProperty(key), false, true));
		}
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, type);
		groups.forEach(builder::withKeys);
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	private static String fullType(String type) {
		if (type.contains(":")) {
			return type;
		}
		for (ConnectionHandler handler : ConnectionHandlerRegistry.getInstance().getAllHandlers()) {
			if (handler.getType().endsWith(":" + type)) {
				return handler.getType();
			}
		}
		return type;
	}
}
