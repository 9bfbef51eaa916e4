// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lets the user choose the attributes of an example set an operator works on: all, or a subset
 * named in the parameter "attributes" (names separated by '|'), with or without the special ones.
 */
public class AttributeSubsetSelector {

	public static final String PARAMETER_FILTER_TYPE = "attribute_filter_type";
	public static final String PARAMETER_ATTRIBUTES = "attributes";
	public static final String PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES = "include_special_attributes";
	private static final String[] FILTER_TYPES = {"all", "subset"};

	private final Operator operator;

	public AttributeSubsetSelector(Operator operator, InputPort inputPort) {
		this.operator = operator;
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "Which attributes to use.", FILTER_TYPES, 0));
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTES, "The attributes to use, separated by '|'.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES,
				"Whether the special attributes (such as the id) are used too.", false));
		return types;
	}

	/**
	 * Returns a view of the example set with the chosen regular attributes (and its special ones if
	 * asked for, or chosen by the user); it shares the data of the given set.
	 */
	public ExampleSet getSubset(ExampleSet exampleSet, boolean keepSpecialAttributes) throws UndefinedParameterError {
		boolean subset = operator.getParameterAsInt(PARAMETER_FILTER_TYPE) == 1;
		String names = operator.getParameterAsString(PARAMETER_ATTRIBUTES);
		boolean special = keepSpecialAttributes || operator.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES);
		Set<String> chosen = new HashSet<>(Arrays.asList(names == null ? new String[0] : names.split("\\|")));
		Attributes attributes = new Attributes();
		Attributes source = exampleSet.getAttributes();
		Iterator<Attribute> it = source.allAttributes();
		while (it.hasNext()) {
			Attribute attribute = it.next();
			String role = source.getRole(attribute);
			if (role != null) {
				if (special) {
					attributes.setSpecialAttribute(attribute, role);
				}
			} else if (!subset || chosen.contains(attribute.getName())) {
				attributes.addRegular(attribute);
			}
		}
		return new ExampleSet(exampleSet.getExampleTable(), attributes);
	}
}
