/*
 * Sends one HTTP POST to a Zapier webhook each time the operator runs, then hands its inputs on to
 * its outputs unchanged. The extra ports are created as a field before the constructor runs; the
 * constructor starts them and registers a pass-through rule for the metadata. doWork reads the URL
 * and sends the request, turning any status outside 200 to 299, and any I/O or URL failure, into a
 * UserError. Data is passed through only after the hook has answered with success.
 */
package com.solrevex.extension.cloud.connectivity.operator.zapier;

import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeZapierURL;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Triggers a Zapier webhook: an HTTP POST to the hook URL. Whatever comes in passes through.
 */
public class TriggerZapier extends Operator {

	public static final String PARAMETER_URL = "webhook_url";

	static {
		// This runs once, when the class is loaded, before any instance is built.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Field initializers run before the constructor body, so the extender already exists when it
	 * is started.
	 */
	private final PortPairExtender dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

	public TriggerZapier(OperatorDescription description) {
		super(description);
		dummyPorts.start();
		// Without this rule, metadata would not reach the outputs before the operator runs.
		getTransformer().addRule(dummyPorts.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		String url = getParameterAsString(PARAMETER_URL);
		// The POST has no body. Resources in the try are closed in reverse order: the response
		// first, then the client.
		try (CloseableHttpClient client = HttpClients.createDefault();
			 CloseableHttpResponse response = client.execute(new HttpPost(url))) {
			int status = response.getStatusLine().getStatusCode();
			// A status of 204 passes, while a 302 or 404 arriving here fails.
			if (status < 200 || status >= 300) {
				throw new UserError(this, "zapier.trigger_failed", url, response.getStatusLine().toString());
			}
		} catch (IOException | IllegalArgumentException e) {
			// A malformed URL makes the HttpPost constructor throw IllegalArgumentException. When
			// the exception has no message of its own, its cause's message is shown instead.
			throw new UserError(this, e, "zapier.trigger_failed", url,
					e.getMessage() == null && e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		dummyPorts.passDataThrough();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeZapierURL(PARAMETER_URL, "The URL of the Zapier webhook to trigger.");
		type.setPrimary(true);
		types.add(type);
		return types;
	}
}
