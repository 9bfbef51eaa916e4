// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools;

/**
 * An error reading XML.
 */
public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}
}
