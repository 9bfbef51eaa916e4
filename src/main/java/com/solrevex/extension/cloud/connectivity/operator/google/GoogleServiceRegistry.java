package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The registered {@link GoogleService}s, and the translation between a connection's access scope letters and the
 * scope names shown to the user.
 */
public final class GoogleServiceRegistry {

	private static final Set<GoogleService> SERVICES = new LinkedHashSet<>();

	private GoogleServiceRegistry() {
	}

	/**
	 * Registers a service; registering it again changes nothing.
	 */
	public static synchronized void registerService(GoogleService service) {
		SERVICES.add(service);
	}

	/**
	 * @return the registered services, in the order of registration
	 */
	public static synchronized Collection<GoogleService> getServices() {
		return Collections.unmodifiableList(new ArrayList<>(SERVICES));
	}

	/**
	 * @return the access scopes of a token or connection made before access scopes could be chosen: Google Storage
	 */
	public static String defaultLegacyAccessScope() {
		return GoogleStorageService.GOOGLE_STORAGE_READ_SCOPE;
	}

	/**
	 * @return the registered services whose letters are in the given access scopes
	 */
	static List<GoogleService> servicesOf(String accessScopes) {
		return getServices().stream().filter(s -> accessScopes != null
				&& accessScopes.contains(s.getAccessScopeInternalRepresentation())).collect(Collectors.toList());
	}

	/**
	 * @param accessScopes
	 * 		access scope letters
	 * @return the display names of the access scopes
	 * @throws IllegalArgumentException
	 * 		if a letter stands for no registered service
	 */
	public static List<String> formatInternalRepresentation(String accessScopes) {
		List<String> names = new ArrayList<>();
		for (char letter : (accessScopes == null ? "" : accessScopes).toCharArray()) {
			names.add(getServices().stream().filter(s -> s.getAccessScopeInternalRepresentation().equals(String.valueOf(letter)))
					.findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown access scope: " + letter))
					.getAccessScopeDisplayName());
		}
		return names;
	}

	/**
	 * @return the display names of the access scopes of all registered services
	 */
	public static List<String> formatAvailableAccessScopes() {
		return getServices().stream().map(GoogleService::getAccessScopeDisplayName).collect(Collectors.toList());
	}

	/**
	 * @param displayNames
	 * 		display names of access scopes
	 * @return their letters, in the order of registration
	 * @throws IllegalArgumentException
	 * 		if a name is that of no registered service
	 */
	public static String internalRepresentationOfFormatted(String... displayNames) {
		List<String> names = new ArrayList<>(List.of(displayNames));
		StringBuilder letters = new StringBuilder();
		for (GoogleService service : getServices()) {
			if (names.remove(service.getAccessScopeDisplayName())) {
				letters.append(service.getAccessScopeInternalRepresentation());
			}
		}
		if (!names.isEmpty()) {
			throw new IllegalArgumentException("Unknown access scopes: " + names);
		}
		return letters.toString();
	}
}
