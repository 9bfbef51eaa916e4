package com.solrevex.extension.cloud.connectivity.operator.base;

import com.solrevex.extension.cloud.connectivity.utils.LazyLoadedBufferedFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for rules for file connector operators.
 */
@SuppressWarnings("squid:HiddenFieldCheck")

public final class FileOutputRuleFactory {

	/**
	 * Private constructor due to the fact that we want this class to be a utility class with static methods refusing
	 * instantiation.
	 */
	private FileOutputRuleFactory() {
		// Do nothing
	}

	/**
	 * Creates a new rule that generates filetype meta data with the specific annotations.
	 *
	 * @param port
	 * 		the port for which the meta data is created
	 * @param cloudProviderTypeAnnotationString
	 * 		the cloud provider type
	 * @return the created rule
	 */
	public static MDTransformationRule create(final OutputPort port, String cloudProviderTypeAnnotationString) {
		// Each run of the rule delivers a fresh MetaData for LazyLoadedBufferedFileObject,
		// annotated under "Cloud-Provider-Type".
		return () -> {
			MetaData md = new MetaData(LazyLoadedBufferedFileObject.class);
			md.getAnnotations().put("Cloud-Provider-Type", cloudProviderTypeAnnotationString);
			md.addToHistory(port);
			port.deliverMD(md);
		};
	}

	/**
	 * Helper method that replaces all generate new rules for the specified port with an new rule generating the
	 * specified meta data.
	 *
	 * @param mdTransformer
	 * 		the transformer whose rules should be corrected
	 * @param port
	 * 		the port for which the rules must be corrected
	 * @param cloudProviderTypeAnnotationString
	 * 		the cloud provider type
	 */
	public static void replaceGenerateNewMDRule(MDTransformer mdTransformer, OutputPort port, String cloudProviderTypeAnnotationString) {
		// store the old rules
		List<MDTransformationRule> parentRules = new ArrayList<>(mdTransformer.getRules());
		// Rules are copied before clearing so the new rule runs first; only GenerateNewMDRule
		// instances for this port are dropped, and all other rules keep their order.
		mdTransformer.clearRules();

		// add our rule
		mdTransformer.addRule(create(port, cloudProviderTypeAnnotationString));

		// add parent rules unless they are generate new rules for the given port
		parentRules.stream()
				.filter(r -> !(r instanceof GenerateNewMDRule)
						|| !((GenerateNewMDRule) r).getOutputPort().equals(port))
				.forEachOrdered(mdTransformer::addRule);
	}
}
