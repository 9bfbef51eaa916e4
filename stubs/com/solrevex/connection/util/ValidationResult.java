// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.util;

/**
 * The result of validating a connection.
 */
public class ValidationResult {

	private final boolean success;
	private final String messageKey;

	private ValidationResult(boolean success, String messageKey) {
		this.success = success;
		this.messageKey = messageKey;
	}

	public static ValidationResult success(String messageKey) {
		return new ValidationResult(true, messageKey);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessageKey() {
		return messageKey;
	}
}
