/*
 * Shared base for Google Drive operators. It builds the subclass ports, then a connection selector
 * limited to the Drive read and read-write services, and hands that selector to the framework. At
 * runtime, subclasses call doWork here first to reject a connection of the wrong service type.
 * They then obtain the connection through getConnection, which reads the same "connection"
 * parameter that getParameterTypes registers. It also holds the parameter keys shared by the read
 * and write operators and factories for the mime type and file ID macro parameters.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTypeInformationSelector;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadScope;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadWriteScope;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base {@linkplain Operator} implementation for Google Drive operators using a Google service connection.
 */
public abstract class GoogleDriveOperator extends Operator implements ConnectionSelectionProvider {

	/**
	 * Parameter keys are used both when declaring parameter types and when reading values with
	 * getParameterAsString, so each key must stay identical in both places.
	 */
	protected static final String PARAMETER_FILE = "file";
	protected static final String PARAMETER_DESC_FILE = "Google Drive file";

	protected static final String PARAMETER_FOLDER = "folder";
	protected static final String PARAMETER_DESC_FOLDER = "Google Drive folder";

	/**
	 * Its value selects the conversion mode; getParameterTypeMimeType makes the mime_type
	 * parameter depend on this key having the value "manual".
	 */
	protected static final String PARAMETER_MIMETYPE_CONVERSION = "mime_type_conversion";
	protected static final String PARAMETER_DESC_MIMETYPE_CONVERSION = "Set the file conversion type for Google Workspace files";

	protected static final String PARAMETER_MIMETYPE = "mime_type";
	protected static final String PARAMETER_DESC_MIMETYPE = "Override the the mime type conversion used when selecting manual conversion";

	protected static final String PARAMETER_FOLDER_NAME = "folder_name";
	protected static final String PARAMETER_DESC_FOLDER_NAME = "Folder name in Google Drive";

	protected static final String PARAMETER_FILE_ID_MACRO = "file_id_macro";
	protected static final String PARAMETER_DESC_FILE_ID_MACRO = "File ID of Google Drive file";

	/**
	 * Create all ports defined by the subclass.
	 */
	protected abstract void setupPortsBeforeConnectionPort();

	/**
	 * The accepted {@link GoogleService} instances which indicate the used {@link GoogleServiceConnection} type.
	 */
	protected static final Collection<GoogleService> ACCEPTED_SERVICES = Collections.unmodifiableCollection(Arrays.asList(
			GoogleDriveReadScope.INSTANCE,
			GoogleDriveReadWriteScope.INSTANCE));

	/**
	 * Created in the constructor after the subclass ports; setConnectionSelector refuses
	 * replacement, so it changes only if a subclass assigns this field directly.
	 */
	protected GoogleServiceConnectionTypeInformationSelector connectionInformationSelector;

	protected GoogleDriveOperator(OperatorDescription description) {
		super(description);
		// Runs the subclass override from this constructor, before subclass field initializers
		// run, so any field it assigns must have no initializer or Java would reset it afterwards.
		// Ports created here exist before the selector is built.
		setupPortsBeforeConnectionPort();
		connectionInformationSelector = new GoogleServiceConnectionTypeInformationSelector(this, ACCEPTED_SERVICES);
		connectionInformationSelector.makeDefaultPortTransformation();
		// process setup is handled by the ConnectionAdapterHandler rule added in the subclasses
	}

	@Override
	public void doWork() throws OperatorException {
		// Returns null when the selected connection's type fits ACCEPTED_SERVICES; a non-null
		// error becomes a UserError carrying its message, which stops the subclass doWork that
		// called this first.
		ProcessSetupError error = connectionInformationSelector.checkConnectionTypeMatch(this);
		if (error != null) {
			throw new UserError(this, "google.selector.service_type_error", error.getMessage());
		}
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionInformationSelector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
		// Always throws, because the selector is bound to this operator and to ACCEPTED_SERVICES
		// in the constructor.
		throw new UnsupportedOperationException("Setting new selector for operator of type '" +
				this.getClass().getCanonicalName() + "' is not supported.");
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// add connection selection
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection",
				"The Google Drive connection.",
				"google-cloud-storage");
		// The parameter name "connection" and the type id "google-cloud-storage" must match those
		// used in getConnection, or the chosen connection could not be read back.
		types.addAll(connectionInformationSelector.getConnectionParameterTypes(this,
				"google-cloud-storage", configurable));
		return types;
	}

	/**
	 * Returns the Google service connection selected by the connection parameter.
	 */
	protected GoogleServiceConnection getConnection() throws UserError {
		try {
			return ConnectionAdapterHandler.getAdapter(this,
					"connection",
					"google-cloud-storage");
		} catch (ConfigurationException e) {
			// A configuration that cannot be read is reported as a UserError that keeps the
			// original exception as its cause.
			throw new UserError(this, e, "google_drive.configuration_read");
		}
	}


	/**
	 * Creates Parameter type to select the Mime Type
	 *
	 * @return the {@link ParameterTypeStringCategory} to select mime type
	 */
	protected ParameterTypeStringCategory getParameterTypeMimeType() {
		ParameterTypeStringCategory type = new ParameterTypeStringCategory(PARAMETER_MIMETYPE,
				PARAMETER_DESC_MIMETYPE,
				GoogleDriveMimeTypes.exportOptions());
		// Shows this parameter only when mime_type_conversion is "manual"; its choices come from
		// the export options, which the read operator uses, while the write operator builds its
		// own list.
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_MIMETYPE_CONVERSION, true, "manual"));
		return type;
	}

	/**
	 * Creates the {@link ParameterType} for the macro holding the Google Drive File ID
	 *
	 * @param defaultValue
	 * 		the default value
	 */
	protected ParameterTypeString getParameterTypeFileIdMacro(String defaultValue) {
		ParameterTypeString type = new ParameterTypeString(PARAMETER_FILE_ID_MACRO,
				PARAMETER_DESC_FILE_ID_MACRO, true, true);
		// The caller supplies the default macro name, e.g. "new_file_id" from the write operator.
		type.setDefaultValue(defaultValue);
		return type;
	}
}
