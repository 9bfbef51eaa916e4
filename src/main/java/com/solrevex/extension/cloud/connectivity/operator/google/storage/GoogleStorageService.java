/*
 * Describes the Google Storage service for the connection framework: its access scope, the scope's
 * display name and internal code, and a factory for clients. createClient hands out a
 * GoogleStorageClient only when the requested type can accept one and the connection lists this
 * service among those it supports.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.operator.UserError;

/**
 * A {@link GoogleService} for Google Storage.
 */
public class GoogleStorageService implements GoogleService {

    /**
     * Shared instance; connections are checked for support by looking for this object in their
     * supported services.
     */
    public static final GoogleStorageService INSTANCE = new GoogleStorageService();

    /**
     * Internal code returned by getAccessScopeInternalRepresentation.
     */
    public static final String GOOGLE_STORAGE_READ_SCOPE = "S";

    @Override
    public String getAccessScope() {
        return "https://www.googleapis.com/auth/devstorage.read_write";
    }

    @Override
    public String getAccessScopeDisplayName() {
        return "Google Storage Read and Write";
    }

    @Override
    public String getAccessScopeInternalRepresentation() {
        return GOOGLE_STORAGE_READ_SCOPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GoogleServiceClient> T createClient(GoogleServiceConnection connection, Class<T> servicePart) throws UserError{
        // Accepts GoogleStorageClient or any of its supertypes; asking for an unrelated client
        // class fails with a service type error.
        if (servicePart.isAssignableFrom(GoogleStorageClient.class)){
            if (connection.getSupportedServices().contains(INSTANCE)){
                return (T) new GoogleStorageClient(connection);
            } else{
                // No operator is passed here, so the error names the service and the connection
                // but no operator.
                throw new UserError(null, "google.service_type_error", INSTANCE.getAccessScopeDisplayName(), connection.getName());
            }
        } else{
            throw new UserError(null,"google.service_type_error", GoogleStorageClient.class.getName(), servicePart.getName());
        }
    }
}
