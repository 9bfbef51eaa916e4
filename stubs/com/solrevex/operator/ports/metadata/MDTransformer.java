// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that turn an operator's input meta data into its output meta data, run in order.
 */
public class MDTransformer {

	private final List<MDTransformationRule> rules = new ArrayList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	public void addPassThroughRule(InputPort input, OutputPort output) {
		addRule(new PassThroughRule(input, output, false));
	}

	public void addGenerationRule(OutputPort output, Class<?> dataClass) {
		addRule(new GenerateNewMDRule(output, dataClass));
	}

	public List<MDTransformationRule> getRules() {
		return rules;
	}

	public void clearRules() {
		rules.clear();
	}

	public void transformMetaData() {
		for (MDTransformationRule rule : new ArrayList<>(rules)) {
			rule.transformMD();
		}
	}
}
