// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes of an example set: regular ones and special ones with a role such as the id.
 */
public class Attributes {

	public static final String ID_NAME = "id";

	private final List<Attribute> regular = new ArrayList<>();
	private final Map<String, Attribute> special = new LinkedHashMap<>();

	public void addRegular(Attribute attribute) {
		regular.add(attribute);
	}

	public void setSpecialAttribute(Attribute attribute, String role) {
		regular.remove(attribute);
		special.values().remove(attribute);
		special.put(role, attribute);
	}

	/**
	 * The role of a special attribute, or {@code null} for a regular one.
	 */
	public String getRole(Attribute attribute) {
		return special.entrySet().stream().filter(e -> e.getValue() == attribute).map(Map.Entry::getKey)
				.findFirst().orElse(null);
	}

	/**
	 * All attributes: the regular ones, then the special ones.
	 */
	public Iterator<Attribute> allAttributes() {
		List<Attribute> all = new ArrayList<>(regular);
		all.addAll(special.values());
		return all.iterator();
	}

	public Attribute get(String name) {
		Iterator<Attribute> it = allAttributes();
		while (it.hasNext()) {
			Attribute attribute = it.next();
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public Attribute getId() {
		return special.get(ID_NAME);
	}
}
