// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools;

/**
 * Listens to the progress of long work.
 */
public interface ProgressListener {

	void setCompleted(int completed);
}
