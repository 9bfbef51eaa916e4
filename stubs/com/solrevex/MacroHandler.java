// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the macros of a process and replaces %{name} in parameter values by their values.
 */
public class MacroHandler {

	private static final Pattern MACRO = Pattern.compile("%\\{([^}]+)}");

	private final Map<String, String> macros = new LinkedHashMap<>();

	public void addMacro(String name, String value) {
		macros.put(name, value);
	}

	public String getMacro(String name) {
		return macros.get(name);
	}

	public Map<String, String> getMacros() {
		return new LinkedHashMap<>(macros);
	}

	/**
	 * Replaces every defined macro in the value; undefined macros stay as they are.
	 */
	public String resolveMacros(String parameterKey, String value) throws UndefinedParameterError {
		return replace(value, macros);
	}

	/**
	 * Replaces the predefined macro %{n} (the operator's name).
	 */
	public String resolvePredefinedMacros(String value, Operator operator) throws UndefinedParameterError {
		Map<String, String> predefined = new LinkedHashMap<>();
		predefined.put("n", operator.getName());
		return replace(value, predefined);
	}

	private static String replace(String value, Map<String, String> values) {
		if (value == null) {
			return null;
		}
		Matcher matcher = MACRO.matcher(value);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String replacement = values.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
