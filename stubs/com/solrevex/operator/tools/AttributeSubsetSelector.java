// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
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
 * named in the parameter "attributes" (names separated by '|').
 */
public class AttributeSubsetSelector {

	public static final String PARAMETER_FILTER_TYPE = "attribute_filter_type";
	public static final String PARAMETER_ATTRIBUTES = "attributes";
	private static final String[] FILTER_TYPES = {"all", "subset"};

	private final Operator operator;

	public AttributeSubsetSelector(Operator operator, InputPort inputPort) {
		this.operator = operator;
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "Which attributes to use.", FILTER_TYPES, 0));
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTES, "The attributes to use, separated by '|'.", true));
		return types;
	}

	/**
	 * Returns a view of the example set with the chosen regular attributes (and its special ones if
	 * asked for); it shares the data of the given set.
	 */
	public ExampleSet getSubset(ExampleSet exampleSet, boolean keepSpecialAttributes) throws UndefinedParameterError {
		boolean subset = operator.getParameterAsInt(PARAMETER_FILTER_TYPE) == 1;
		String names = operator.getParameterAsString(PARAMETER_ATTRIBUTES);
		Set<String> chosen = new HashSet<>(Arrays.asList(names == null ? new String[0] : names.split("\\|")));
		Attributes attributes = new Attributes();
		Attributes source = exampleSet.getAttributes();
		Iterator<Attribute> it = source.allAttributes();
		while (it.hasNext()) {
			Attribute attribute = it.next();
			String role = source.getRole(attribute);
			if (role != null) {
				if (keepSpecialAttributes) {
					attributes.setSpecialAttribute(attribute, role);
				}
			} else if (!subset || chosen.contains(attribute.getName())) {
				attributes.addRegular(attribute);
			}
		}
		return new ExampleSet(exampleSet.getExampleTable(), attributes);
	}
}
