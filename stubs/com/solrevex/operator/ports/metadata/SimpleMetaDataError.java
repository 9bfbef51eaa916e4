// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.List;

/**
 * A meta data error at a port, with its message from the error bundle ("metadata.error.&lt;key&gt;").
 */
public class SimpleMetaDataError implements ProcessSetupError {

	private final Severity severity;
	private final Port port;
	private final List<QuickFix> fixes;
	private final String key;
	private final String message;

	public SimpleMetaDataError(Severity severity, Port port, List<? extends QuickFix> fixes, String key,
							   Object... args) {
		this.severity = severity;
		this.port = port;
		this.fixes = new ArrayList<>(fixes);
		this.key = key;
		this.message = I18N.getErrorMessage("metadata.error." + key, args);
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	public String getKey() {
		return key;
	}

	public Port getPort() {
		return port;
	}

	public List<QuickFix> getQuickFixes() {
		return fixes;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
