package com.solrevex.extension.cloud.connectivity.parameter;

import com.solrevex.parameter.ParameterTypeString;

/**
 * The URL of a Zapier webhook. Its own type lets the GUI give it its own editor.
 */
public class ParameterTypeZapierURL extends ParameterTypeString {

	public ParameterTypeZapierURL(String key, String description) {
		super(key, description, false);
	}
}
