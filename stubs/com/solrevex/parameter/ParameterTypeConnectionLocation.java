// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * The location of a connection in the repository; the connection must be of one of the given types.
 */
public class ParameterTypeConnectionLocation extends ParameterTypeString {

	public ParameterTypeConnectionLocation(String key, String description, String... connectionTypes) {
		super(key, description, true);
	}
}
