// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A text parameter whose values a provider can suggest.
 */
public class ParameterTypeSuggestion extends ParameterTypeString {

	private final SuggestionProvider<?> provider;

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider) {
		super(key, description, true);
		this.provider = provider;
	}

	/**
	 * @return the provider that the parameter's editor asks for suggestions
	 */
	public SuggestionProvider<?> getSuggestionProvider() {
		return provider;
	}
}
