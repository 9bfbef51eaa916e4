// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.util;

/**
 * What a connection test runs on.
 */
public class TestExecutionContext<T> {

	private final T subject;

	public TestExecutionContext(T subject) {
		this.subject = subject;
	}

	public T getSubject() {
		return subject;
	}
}
