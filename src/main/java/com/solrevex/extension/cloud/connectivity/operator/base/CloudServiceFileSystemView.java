package com.solrevex.extension.cloud.connectivity.operator.base;

import com.solrevex.MacroHandler;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;

import java.lang.ref.WeakReference;

/**
 * A class to provide basic macro resolver and delegates to the operator
 */
public abstract class CloudServiceFileSystemView extends RemoteFileSystemView {

	/**
	 * The operator
	 */
	private WeakReference<Operator> op;

	/**
	 * Indicates an incorrect filename or the like. This checked type shadows
	 * java.lang.IllegalArgumentException in this class and its subclasses; unqualified uses here
	 * mean this type.
	 */
	public class IllegalArgumentException extends Exception {

		private static final long serialVersionUID = 8216291725738428068L;

		/**
	     * Creates a new {@code IllegalArgumentException} with the given
	     * {@code message}.
	     *
	     * @param message the message text
	     */
	    public IllegalArgumentException(final String message) {
	        super(message);
	    }

	    /**
	     * Creates a new {@code IllegalArgumentException} with the given
	     * {@code message} and {@code cause}.
	     *
	     * @param message the message text
	     * @param cause the cause of this exception
	     */
	    public IllegalArgumentException(final String message, final Throwable cause) {
	        super(message, cause);
	    }
	}


	/**
	 * Wrapper class to re-throw an {@link IllegalArgumentException} as runtime
	 * exception.
	 */
	public class WrappedIllegalArgumentException extends RuntimeException {

		private static final long serialVersionUID = -2866620322987708282L;

		/**
		 * Non-static inner class, so it can only be created from an instance of this view; keeps
		 * the message and the checked exception as cause.
		 */
		public WrappedIllegalArgumentException(final CloudServiceFileSystemView.IllegalArgumentException e) {
			super(e.getMessage(), e);
		}

	}

	/**
	 * Constructor
	 * @param op
	 * 		the operator
	 */
	public CloudServiceFileSystemView(Operator op) {
		// Held weakly so the view does not keep the operator alive; once it is collected,
		// getOperator throws.
		this.op = new WeakReference<>(op);
	}

	/**
	 * Gets the operator associated with the GUI object
	 *
	 * @return the operator
	 * @throws IllegalStateException
	 * 		if the operator could not be determined or is null
	 */
	protected Operator getOperator() {
		Operator res = this.op.get();
		// Null once the operator has been garbage collected.
		if (res == null) {
			throw new IllegalStateException(
					"No operator set for file system chooser object.");
		}
		return res;
	}

	/**
	 * Resolves macros, if present, in the given parameter value.
	 *
	 * @param parameterValue
	 * 		the parameter value
	 * @return an actual filename, where macros have been substituted
	 * @throws IllegalArgumentException
	 * 		if the macros could not be resolved
	 * @throws CloudServiceFileSystemView.WrappedIllegalArgumentException
	 * 		if the given parameter value is null
	 * @throws IllegalStateException
	 * 		if the operator could not be determined or its process is null or if the
	 * 		operator's process returns a null macro handler
	 */
	protected String resolveMacros(final String parameterValue) throws IllegalArgumentException {
		// Null is rejected with the unchecked wrapper, not with the declared checked exception.
		if (parameterValue == null) {
			throw new CloudServiceFileSystemView.WrappedIllegalArgumentException(
					new CloudServiceFileSystemView.IllegalArgumentException(
							"'null' value not allowed here for parameter."));
		}
		final Operator operator = getOperator();

		// Macros can only be resolved through the operator's process, so a missing process or
		// macro handler is an illegal state.
		if (operator.getProcess() == null) {
			throw new IllegalStateException(
					"Operator set for file chooser object has no associated process instance.");
		}
		if (operator.getProcess().getMacroHandler() == null) {
			throw new IllegalStateException(
					"Operator set for file chooser object has no macro handler.");
		}
		final MacroHandler mh = operator.getProcess().getMacroHandler();
		try {
			// Ordinary macros are resolved first, then predefined macros on that result.
			final String resolved = mh.resolveMacros("dummy", parameterValue);
			return mh.resolvePredefinedMacros(resolved, operator);
		} catch (UndefinedParameterError upe) {
			// The original value and the cause are kept in the message.
			throw new IllegalArgumentException(
					"Error while resolving macros for parameter value '" + parameterValue
							+ "': " + upe.getMessage(), upe);
		}
	}

	/**
	 * Resolves macros, if present, in the given parameter value. Unlike
	 * {@link #resolveMacros(String)}, an {@link CloudServiceFileSystemView.IllegalArgumentException} thrown by
	 * the other method will be re-thrown by this method as an instance of
	 * {@link CloudServiceFileSystemView.WrappedIllegalArgumentException}.
	 *
	 * @param parameterValue
	 * 		the parameter value
	 * @return an actual filename, where macros have been substituted
	 * @throws CloudServiceFileSystemView.WrappedIllegalArgumentException
	 * 		if the given parameter value is null or the macros could not be resolved
	 * @throws IllegalStateException
	 * 		if the operator could not be determined or its process is null or if the
	 * 		operator's process returns a null macro handler
	 */
	protected String resolveMacrosUnsafe(final String parameterValue) {
		try {
			// For callers that cannot declare the checked exception.
			return resolveMacros(parameterValue);
		} catch (CloudServiceFileSystemView.IllegalArgumentException e) {
			throw new CloudServiceFileSystemView.WrappedIllegalArgumentException(e);
		}
	}
}
