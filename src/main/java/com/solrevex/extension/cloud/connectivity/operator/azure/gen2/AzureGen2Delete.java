package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.operator.base.CloudConnection;
import com.solrevex.extension.cloud.connectivity.utils.LazyLoadedBufferedFileObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.WrapperOperatorRuntimeException;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ConnectToQuickFix;
import com.solrevex.operator.ports.quickfix.DisconnectQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * Deletes Azure resource.
 *
 */
public class AzureGen2Delete extends Operator implements ConnectionSelectionProvider {


	public static final String PARAMETER_FILE = "file";
	public static final String PARAMETER_NO_FILE_ERROR = "fail_if_missing";
	public static final String PARAMETER_RECURSIVE = "recursive";

	private InputPort fileInputPort = getInputPorts().createPort("file");

	/** Through ports, whose data is passed on once the delete is done. */
	private final PortPairExtender dummyPorts;

	private Collection<ParameterType> connectionTypes;
	private ConnectionInformationSelector selector;

	/**
	 * Checks the file input port if it is connected, otherwise checks that the file parameter is set unless the
	 * connection port is connected.
	 *
	 */
	protected class FileInputAndConnectionPortSetupRule implements MDTransformationRule {

		@Override
		public void transformMD() {

			if (fileInputPort.isConnected()) {
				transformMDIfFilePortConnected();
			} else {
				if (getConnectionSelector() == null || getConnectionSelector().getInput() == null || !getConnectionSelector().getInput().isConnected()) {
					transformMDIfNoPortConnected();
				}
			}
		}


		/**
		 * If the port is connected, check if the input data contains the metadata indicating an Azure Data Lake Storage Gen2 file.
		 */
		private void transformMDIfFilePortConnected() {
			if(fileInputPort.getMetaData() == null || fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type") == null) {
				fileInputPort.addError(
						new SimpleMetaDataError(
								ProcessSetupError.Severity.ERROR,
								fileInputPort,
								Collections.singletonList(new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)), "azure.gen2.wrong_file_type"));
			} else {
				if(!"Azure Data Lake Storage Gen2".equals(fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type"))) {
					String actualProvider = fileInputPort.getMetaData() == null ? "Unknown cloud provider" : fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type");
					if(actualProvider == null) {
						actualProvider = "Unknown cloud provider";
					}
					fileInputPort.addError(
							new SimpleMetaDataError(
									ProcessSetupError.Severity.ERROR,
									fileInputPort,
									Collections.singletonList(new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)),
									"azure.gen2.wrong_cloud_provider", actualProvider));
				}
			}
		}


		private void transformMDIfNoPortConnected() {
			try {
				if (getParameter("file") == null || "".equals(getParameter("file"))) {
					throw new UndefinedParameterError("");
				}
			} catch (UndefinedParameterError e) {
				fileInputPort.addError(
						new SimpleMetaDataError(
								ProcessSetupError.Severity.ERROR,
								fileInputPort,
								getQuickFixes(), "input_missing", getName() + "." + fileInputPort.getName()));
			}
		}


		private List<QuickFix> getQuickFixes() {
			List<QuickFix> fixes = new LinkedList<>();
			if (fileInputPort.getPorts().getOwner() == null || fileInputPort.getPorts().getOwner().getConnectionContext() == null) {
				return fixes;
			}

			for (OutputPort outputPort : fileInputPort.getPorts().getOwner().getConnectionContext().getAllOutputPorts()) {
				try {
					if (!outputPort.isConnected() && outputPort.getMetaData(MetaData.class) != null
							&& "Azure Data Lake Storage Gen2".equals(outputPort.getMetaData(MetaData.class).getAnnotations().get("Cloud-Provider-Type"))) {
						fixes.add(new ConnectToQuickFix(fileInputPort, outputPort));
					}
				} catch (IncompatibleMDClassException e) {
					throw new WrapperOperatorRuntimeException(new OperatorException("Error while getting quickfixes.", e));
				}
			}
			return fixes;
		}

	}


	/**
	 * This setup rule handles the case that both the connection and the "delete" input port are connected.
	 */
	protected class BothFileInputAndConnectionportConnectedSetupRule implements MDTransformationRule {

		@Override
		public void transformMD() {
			// If both ports are connected
			if (fileInputPort.isConnected() && getConnectionSelector() != null && getConnectionSelector().getInput() != null && getConnectionSelector().getInput().isConnected()) {
				InputPort connectionInputPort = getConnectionSelector().getInput();

				getConnectionSelector().getInput().addError(
						new SimpleMetaDataError(
								ProcessSetupError.Severity.ERROR,
								connectionInputPort,
								getQuickFixes(), "delete.both_connected"));
			}

		}


		private List<QuickFix> getQuickFixes() {
			InputPort connectionInputPort = getConnectionSelector().getInput();
			return Arrays.asList(
					new DisconnectQuickFix(connectionInputPort.getOpposite(), connectionInputPort),
					new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)
			);
		}
	}

	/**
	 * Runs the wrapped connection rule only if the file input port is not connected.
	 */
	protected class ConnectionRuleWrapper implements MDTransformationRule {

		private MDTransformationRule rule;

		/**
		 * Wraps a rule from the connection adapter.
		 *
		 * @param rule connection rule
		 */
		public ConnectionRuleWrapper(MDTransformationRule rule) {
			super();
			this.rule = rule;
		}

		@Override
		public void transformMD() {
			// Only execute this rule if there is no connected input port.
			if (!fileInputPort.isConnected()) {
				rule.transformMD();
			}
		}
	}


	public AzureGen2Delete(OperatorDescription description) {
		super(description);

		dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
		dummyPorts.start();

		// Create list of rules to be set in the transformer

		// Pass the data of input to output
		List<MDTransformationRule> rules = new ArrayList<>();
		rules.add(dummyPorts.makePassThroughRule());

		// If file-input not connected, check connetion parmeters
		MDTransformationRule connectionRule = ConnectionAdapterHandler.createProcessSetupRule(this);
		rules.add(new ConnectionRuleWrapper(connectionRule));

		// Moreover: test if the file input port is connected, else connection parameters are mandatory
		rules.add(new FileInputAndConnectionPortSetupRule());

		// Adds an error if the port is connected but the connection port, too.
		rules.add(new BothFileInputAndConnectionportConnectedSetupRule());


		createConnectionParametersAndRules();

		// register rules
		getTransformer().getRules().forEach(rule -> {
			if (rule instanceof PassThroughRule) {
				rules.add(rule);
			} else {
				rules.add(new ConnectionRuleWrapper(rule));
			}
		});
		getTransformer().clearRules();
		rules.forEach(getTransformer()::addRule);

	}

	@Override
	public void doWork() throws OperatorException {
		String resourceId;
		CloudConnection connection;

		if (fileInputPort.isConnected()) {
			LazyLoadedBufferedFileObject file = fileInputPort.getDataOrNull(LazyLoadedBufferedFileObject.class);
			if(file == null) {
				throw new UserError(this, "azure.gen2.delete_failed", "unknown", "No appropriate data is delivered to the file port of delete operator.");
			}
			resourceId = file.getCloudResourceName();
			connection = file.getConnection();
		} else {
			resourceId = getParameterAsString(PARAMETER_FILE);
			connection = getConnection();
		}

		try {
			boolean success;
			if (getParameterAsBoolean(PARAMETER_RECURSIVE)) {
				success = connection.deleteResourceRecursive(resourceId);
			} else {
				success = connection.deleteResource(resourceId);
			}
			if (!success && getParameterAsBoolean(PARAMETER_NO_FILE_ERROR)) {
				throw new UserError(this, "azure.gen2.not_exists", resourceId);
			}
		} catch (IOException e) {
			throw new UserError(this, "azure.gen2.delete_failed", resourceId, e.getMessage());
		}
		dummyPorts.passDataThrough();

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		parameterTypes.addAll(connectionTypes);

		// parameter type for deleted file:
		// Read file parameter type
		ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The file in Azure Data Lake Storage. Note that you need Read and Execute permissions on the root directory to be able to list its content.", new AzureGen2FileSystemView(this));
		type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		type.setOptional(false);
		type.setExpert(false);
		// if the operator has the file port, the parameter will not be needed
		type.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, true, false));
		parameterTypes.add(type);

		ParameterType recursive = new ParameterTypeBoolean(PARAMETER_RECURSIVE,
				"If checked and a directory is chosen, the operator deletes all paths beneath the directory.", false, true);
		// Only relevant if parameter file is set.
		recursive.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, false, false));
		parameterTypes.add(recursive);
		parameterTypes.add(new ParameterTypeBoolean(PARAMETER_NO_FILE_ERROR,
				"Determines whether an exception should be generated if the file is not found.", false, false));
		return parameterTypes;

	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.selector = selector;
	}


	/**
	 * Returns the Azure Client
	 *
	 * @return The Azure Client
	 */
	private AzureGen2Connection getConnection() throws UserError {
		try {
			return (AzureGen2Connection) ConnectionAdapterHandler.getAdapter(this, "connection", "cloud-azure-gen2");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.gen2.configuration_read");
		}
	}



	private void createConnectionParametersAndRules() {
		// connection type into parameters
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection", "The Azure Data Lake Storage Gen2 connection.",
				"cloud-azure-gen2");
		connectionTypes = ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-gen2", configurable);

		// create dependent conditions (only important if created optional). Making them depend on unused input port
		for (ParameterType t : connectionTypes) {
			t.registerDependencyCondition(new ParameterCondition(this, true) {

				@Override
				public boolean isConditionFullfilled() {
					return fileInputPort.isConnected() == false;
				}

			});
		}
	}
}
