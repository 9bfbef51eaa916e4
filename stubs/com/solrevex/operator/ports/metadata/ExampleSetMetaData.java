// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.example.ExampleSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Meta data of an example set: its attributes.
 */
public class ExampleSetMetaData extends MetaData {

	private final List<AttributeMetaData> attributes = new ArrayList<>();

	public ExampleSetMetaData() {
		super(ExampleSet.class);
	}

	public void addAttribute(AttributeMetaData attribute) {
		attributes.add(attribute);
	}

	public List<AttributeMetaData> getAllAttributes() {
		return new ArrayList<>(attributes);
	}

	public ExampleSetMetaData copy() {
		ExampleSetMetaData copy = new ExampleSetMetaData();
		copy.attributes.addAll(attributes);
		copy.getAnnotations().putAll(getAnnotations());
		return copy;
	}
}
