// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of key-value pairs. Its value is written "key:value;key:value".
 */
public class ParameterTypeList extends ParameterType {

	public ParameterTypeList(String key, String description, ParameterTypeStringCategory keyType,
							 ParameterTypeStringCategory valueType, boolean expert) {
		super(key, description);
		setExpert(expert);
	}

	public static List<String[]> transformString2List(String value) {
		List<String[]> result = new ArrayList<>();
		if (value == null || value.isEmpty()) {
			return result;
		}
		for (String entry : value.split(";")) {
			int colon = entry.indexOf(':');
			result.add(colon < 0 ? new String[]{entry, ""}
					: new String[]{entry.substring(0, colon), entry.substring(colon + 1)});
		}
		return result;
	}
}
