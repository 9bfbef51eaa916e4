// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

/**
 * Progress of a running operator.
 */
public class OperatorProgress {

	private int total;
	private int completed;

	public void setTotal(int total) {
		this.total = total;
	}

	public void setCompleted(int completed) {
		this.completed = completed;
	}

	public void complete() {
		completed = total;
	}

}
