// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * The language of a text parameter, named by its syntax highlighting style.
 */
public enum TextType {

	SQL("text/sql");

	private final String syntaxIdentifier;

	TextType(String syntaxIdentifier) {
		this.syntaxIdentifier = syntaxIdentifier;
	}

	public String getSyntaxIdentifier() {
		return syntaxIdentifier;
	}
}
