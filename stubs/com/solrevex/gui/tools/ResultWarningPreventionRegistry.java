// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools;

import com.solrevex.operator.Operator;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operators whose results are not worth a warning when a process ends with them, such as writers.
 */
public final class ResultWarningPreventionRegistry {

	private static final Set<Class<?>> OPERATOR_CLASSES = ConcurrentHashMap.newKeySet();

	private ResultWarningPreventionRegistry() {
	}

	/**
	 * @param operatorClass
	 *            an operator class whose results need no warning
	 */
	public static void addOperatorClass(Class<? extends Operator> operatorClass) {
		OPERATOR_CLASSES.add(operatorClass);
	}

	/**
	 * @param operatorClass
	 *            an operator class
	 * @return whether it was registered
	 */
	public static boolean isPrevented(Class<?> operatorClass) {
		return OPERATOR_CLASSES.contains(operatorClass);
	}
}
