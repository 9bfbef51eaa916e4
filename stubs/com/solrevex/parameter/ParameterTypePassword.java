// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A secret text parameter.
 */
public class ParameterTypePassword extends ParameterTypeString {

	public ParameterTypePassword(String key, String description) {
		super(key, description, true);
	}
}
