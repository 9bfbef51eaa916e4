package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Collects the syntax errors of the SOQL lexer and parser instead of printing them. The first error is the one
 * reported, as the later ones mostly follow from it.
 */
public class CustomErrorListener extends BaseErrorListener {

	private InvalidSOQLQuery exception;

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		if (exception == null) {
			exception = new InvalidSOQLQuery("Line " + line + ", column " + (charPositionInLine + 1) + ": " + msg);
		}
	}

	/**
	 * @return {@code true} if a syntax error was reported
	 */
	public boolean containsError() {
		return exception != null;
	}

	/**
	 * @return the first syntax error as an exception, or {@code null} if there was none
	 */
	public InvalidSOQLQuery getException() {
		return exception;
	}
}
