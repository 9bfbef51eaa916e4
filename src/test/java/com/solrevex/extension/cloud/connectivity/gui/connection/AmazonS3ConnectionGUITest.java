/*
 * Builds the S3 connection GUI from a new connection and checks, through its connection model, how
 * two boolean parameters switch dependent fields on and off. Turning on the custom endpoint swaps
 * region for endpoint_url. Turning on the default credential chain turns off both key fields. Each
 * change is made by setting a string value on the model, and the assertions that follow read the
 * result at once, with no waiting.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3ConnectionConfigurator;

import org.junit.jupiter.api.Test;

/**
 * The S3 connection GUI builds its panel and turns fields on and off with the two switches.
 */
class AmazonS3ConnectionGUITest {

	@Test
	void switchesFieldsWithCustomEndpointAndCredentialChain() {
		// The connection carries the configurator's defaults for a new s3 connection, and these
		// defaults decide the starting state asserted next.
		AmazonS3ConnectionGUI gui = new AmazonS3ConnectionGUI(null,
				new AmazonS3ConnectionConfigurator().createNewConnectionInformation("s3"), null, true);
		assertNotNull(gui.getComponent());
		ConnectionModel model = gui.getConnectionModel();

		assertTrue(model.getParameter("basic", "region").isEnabled());
		assertFalse(model.getParameter("basic", "endpoint_url").isEnabled());
		// Values are the strings "true" and "false", and the enabled state of the other parameters
		// must already follow on the next line.
		model.getParameter("basic", "use_custom_endpoint").setValue("true");
		assertFalse(model.getParameter("basic", "region").isEnabled());
		assertTrue(model.getParameter("basic", "endpoint_url").isEnabled());

		assertTrue(model.getParameter("basic", "access_key_id").isEnabled());
		// Turning on the chain disables the access key and the secret key, even though the custom
		// endpoint set above stays on.
		model.getParameter("basic", "default_provider_credential_chain").setValue("true");
		assertFalse(model.getParameter("basic", "access_key_id").isEnabled());
		assertFalse(model.getParameter("basic", "secret_key").isEnabled());
	}
}
