// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

import java.lang.reflect.InvocationTargetException;

/**
 * Describes an operator: its key and class. The host creates operators from it.
 */
public class OperatorDescription {

	private final String key;
	private final Class<? extends Operator> operatorClass;

	public OperatorDescription(String key, Class<? extends Operator> operatorClass) {
		this.key = key;
		this.operatorClass = operatorClass;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Creates a new operator through its public (OperatorDescription) constructor.
	 */
	public Operator createOperatorInstance() throws OperatorException {
		try {
			return operatorClass.getConstructor(OperatorDescription.class).newInstance(this);
		} catch (InvocationTargetException e) {
			throw new OperatorException("Cannot create operator " + key + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new OperatorException("Cannot create operator " + key + ": " + e, e);
		}
	}
}
