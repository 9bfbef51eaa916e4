// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A setup error of an operator, with its message from the error bundle ("process.error.&lt;key&gt;").
 */
public class SimpleProcessSetupError implements ProcessSetupError {

	private final Severity severity;
	private final PortOwner owner;
	private final List<QuickFix> fixes;
	private final String message;

	public SimpleProcessSetupError(Severity severity, PortOwner owner, String errorKey, Object... args) {
		this(severity, owner, Collections.emptyList(), false, errorKey, args);
	}

	public SimpleProcessSetupError(Severity severity, PortOwner owner, List<? extends QuickFix> fixes, String errorKey,
								   Object... args) {
		this(severity, owner, fixes, false, errorKey, args);
	}

	/**
	 * @param absoluteKey
	 * 		if {@code true}, the key is used as the message itself
	 */
	public SimpleProcessSetupError(Severity severity, PortOwner owner, List<? extends QuickFix> fixes,
								   boolean absoluteKey, String errorKey, Object... args) {
		this.severity = severity;
		this.owner = owner;
		this.fixes = new ArrayList<>(fixes);
		this.message = absoluteKey ? errorKey : I18N.getErrorMessage("process.error." + errorKey, args);
		if (owner != null) {
			owner.getOperator().addError(this);
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	public List<QuickFix> getQuickFixes() {
		return fixes;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
