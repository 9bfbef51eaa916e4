// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

/**
 * Carries an {@link OperatorException} through code that cannot throw checked exceptions.
 */
public class WrapperOperatorRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WrapperOperatorRuntimeException(OperatorException cause) {
		super(cause);
	}
}
