// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example.utils;

import com.solrevex.example.Attribute;

import java.util.List;

/**
 * Entry point for building example sets.
 */
public final class ExampleSets {

	private ExampleSets() {
	}

	public static ExampleSetBuilder from(List<Attribute> attributes) {
		return new ExampleSetBuilder(attributes);
	}
}
