// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

import com.solrevex.tools.I18N;

/**
 * An error the user can mend. It carries its key and arguments; its message is the text of
 * "error.&lt;key&gt;.message" in the error bundle with the arguments filled in.
 */
public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	private final transient Operator operator;

	public UserError(Operator operator, String errorKey, Object... arguments) {
		this(operator, null, errorKey, arguments);
	}

	public UserError(Operator operator, Throwable cause, String errorKey, Object... arguments) {
		super(I18N.getErrorMessage("error." + errorKey + ".message", arguments), cause);
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}
}
