// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

import java.util.HashMap;

/**
 * Key-value annotations of meta data.
 */
public class Annotations extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public String get(String key) {
		return super.get(key);
	}
}
