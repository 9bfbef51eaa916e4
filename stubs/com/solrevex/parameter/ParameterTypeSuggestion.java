// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A text parameter whose values a provider can suggest.
 */
public class ParameterTypeSuggestion extends ParameterTypeString {

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider) {
		super(key, description, true);
	}
}
