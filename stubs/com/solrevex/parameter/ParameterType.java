// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The type of a parameter: its key, description, default and the conditions under which it applies.
 */
public abstract class ParameterType {

	private final String key;
	private final String description;
	private Object defaultValue;
	private boolean optional = true;
	private boolean expert;
	private boolean primary;
	private final List<ParameterCondition> conditions = new ArrayList<>();

	protected ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValueAsString() {
		return defaultValue == null ? null : String.valueOf(defaultValue);
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	/**
	 * A parameter is optional if it is declared so or one of its conditions is not fulfilled.
	 */
	public boolean isOptional() {
		return optional || isHidden();
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	public boolean isExpert() {
		return expert;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void registerDependencyCondition(ParameterCondition condition) {
		conditions.add(condition);
	}

	public Collection<ParameterCondition> getDependencyConditions() {
		return conditions;
	}

	/**
	 * Hidden where one of its conditions is not fulfilled.
	 */
	public boolean isHidden() {
		return conditions.stream().anyMatch(c -> !c.isConditionFullfilled());
	}

	@Override
	public String toString() {
		return key;
	}
}
