// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the nominal values of an attribute to numbers and back.
 */
public class NominalMapping {

	private final List<String> values = new ArrayList<>();

	/**
	 * Returns the number of the value, adding the value if it is new.
	 */
	public int mapString(String value) {
		int index = values.indexOf(value);
		if (index < 0) {
			values.add(value);
			index = values.size() - 1;
		}
		return index;
	}

	public String mapIndex(int index) {
		return values.get(index);
	}
}
