// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.util;

import com.solrevex.tools.I18N;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of a connection test. Its message is the text of "test.&lt;key&gt;" in the error bundle
 * with the arguments filled in, or the key itself where the bundle has none.
 */
public class TestResult {

	/** Whether the test passed. */
	public enum ResultType {
		SUCCESS, FAILURE, NOT_SUPPORTED
	}

	private final ResultType type;
	private final String messageKey;
	private final Object[] arguments;

	public TestResult(ResultType type, String messageKey, Map<String, String> parameterErrors, Object... arguments) {
		this.type = type;
		this.messageKey = messageKey;
		this.arguments = arguments;
	}

	/**
	 * The result of testing nothing.
	 */
	public static TestResult nullable() {
		return new TestResult(ResultType.NOT_SUPPORTED, "connection.nothing_to_test", new HashMap<>());
	}

	public ResultType getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String getMessage() {
		String message = I18N.getErrorMessage("test." + messageKey, arguments);
		return message.equals("test." + messageKey) ? messageKey : message;
	}

	@Override
	public String toString() {
		return type + ": " + getMessage();
	}
}
