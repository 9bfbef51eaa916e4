// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.io.process;

import com.solrevex.tools.XMLException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for XML elements.
 */
public final class XMLTools {

	private XMLTools() {
	}

	public static Element addTag(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	public static void addTag(Element parent, String name, String text) {
		addTag(parent, name).setTextContent(text);
	}

	/**
	 * The first child element of that name.
	 *
	 * @throws XMLException
	 * 		if there is none but one is mandatory
	 */
	public static Element getChildElement(Element element, String name, boolean mandatory) throws XMLException {
		List<Element> children = getChildElements(element, name);
		if (children.isEmpty()) {
			if (mandatory) {
				throw new XMLException("Missing element <" + name + "> in <" + element.getTagName() + ">");
			}
			return null;
		}
		return children.get(0);
	}

	public static String[] getChildTagsContentAsStringArray(Element element, String name) {
		return getChildElements(element, name).stream().map(Element::getTextContent).toArray(String[]::new);
	}

	private static List<Element> getChildElements(Element element, String name) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
