/*
 * Describes the Azure Gen2 connection type: its type id, the class it configures and the
 * parameters it asks for. An authorization method choice decides which credential fields are
 * shown: the account key for Shared Key, or client id, client key and tenant id for a service
 * principal. AzureGen2Connection reads these same keys to build its client.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.LinkedList;
import java.util.List;

public class AzureGen2ConnectionConfigurator extends ConnectionAdapterHandler<AzureGen2Connection> {

    /**
     * getTypeId here and AzureGen2Connection.getTypeId both return this value.
     */
    public static final String TYPE_ID = "cloud-azure-gen2";

    /*
     * Parameter constants
     */
    public static final String PARAMETER_AUTHORIZATION_METHOD = "authorization_method";
    /**
     * These two strings are compared by AzureGen2Connection to choose the credential type, so
     * changing them changes which branch is taken.
     */
    public static final String AUTHORIZATION_METHOD_AD_SERVICE_PRINCIPAL = "Active Directory Service Principal";
    public static final String AUTHORIZATION_METHOD_SHARED_KEY = "Shared Key";
    /**
     * Order matters: index 0 is used both as DEFAULT_AUTHORIZATION_METHOD and as the category
     * default below.
     */
    public static final String[] AUTHORIZATION_METHODS = {AUTHORIZATION_METHOD_AD_SERVICE_PRINCIPAL, AUTHORIZATION_METHOD_SHARED_KEY};

    public static final String DEFAULT_AUTHORIZATION_METHOD = AUTHORIZATION_METHODS[0];

    public static final String PARAMETER_ACCOUNT_NAME = "account_name";
    public static final String PARAMETER_ACCOUNT_KEY = "account_key";
    public static final String PARAMETER_SERVICE_PRINCIPAL_CLIENT_ID = "client_id";
    public static final String PARAMETER_SERVICE_PRINCIPAL_CLIENT_KEY = "client_key";
    public static final String PARAMETER_SERVICE_PRINCIPAL_TENANT_ID = "tenant_id";

    public AzureGen2ConnectionConfigurator() {
        super("cloud_connectivity");
    }

    public Class<AzureGen2Connection> getConfigurableClass() {
        return AzureGen2Connection.class;
    }

    public List<ParameterType> getParameterTypes(ParameterHandler handler) {
        List<ParameterType> parameterTypes = new LinkedList<>();
        ParameterType type;

        // Default index 0 selects the service principal method.
        type = new ParameterTypeCategory(PARAMETER_AUTHORIZATION_METHOD, "Select the way you want to authorize your connection to Azure Data Lake Storage Gen2.", AUTHORIZATION_METHODS, 0);
        parameterTypes.add(type);

        // No dependency condition applies, because both methods need the account name; it also
        // becomes part of the endpoint address.
        type = new ParameterTypeString(PARAMETER_ACCOUNT_NAME, "The Azure Data Lake Storage Gen2 account name.", false, false);
        parameterTypes.add(type);

        // A password parameter that is shown only when Shared Key is selected.
        type = new ParameterTypePassword(PARAMETER_ACCOUNT_KEY, "The Azure Data Lake Storage Gen2 account key.");
        type.registerDependencyCondition(new EqualStringCondition(handler, PARAMETER_AUTHORIZATION_METHOD, true,
                AUTHORIZATION_METHOD_SHARED_KEY));
        parameterTypes.add(type);

        // The three service principal fields below all depend on the same condition and appear
        // together.
        type = new ParameterTypeString(PARAMETER_SERVICE_PRINCIPAL_CLIENT_ID, "The Azure Data Lake Storage Gen2 service principal client ID.", false, false);
        type.registerDependencyCondition(new EqualStringCondition(handler, PARAMETER_AUTHORIZATION_METHOD, true,
                AUTHORIZATION_METHOD_AD_SERVICE_PRINCIPAL));
        parameterTypes.add(type);

        type = new ParameterTypePassword(PARAMETER_SERVICE_PRINCIPAL_CLIENT_KEY, "The Azure Data Lake Storage Gen2 service principal client key.");
        type.registerDependencyCondition(new EqualStringCondition(handler, PARAMETER_AUTHORIZATION_METHOD, true,
                AUTHORIZATION_METHOD_AD_SERVICE_PRINCIPAL));
        parameterTypes.add(type);

        type = new ParameterTypeString(PARAMETER_SERVICE_PRINCIPAL_TENANT_ID, "The Azure Tenant ID for your organization..", false, false);
        type.registerDependencyCondition(new EqualStringCondition(handler, PARAMETER_AUTHORIZATION_METHOD, true,
                AUTHORIZATION_METHOD_AD_SERVICE_PRINCIPAL));
        parameterTypes.add(type);

        return parameterTypes;
    }

    public String getTypeId() {
        return TYPE_ID;
    }

    /**
     * Base key passed to I18N lookups for this connection type's labels.
     */
    public String getI18NBaseKey() {
        return "cloud.azure.gen2";
    }
}
