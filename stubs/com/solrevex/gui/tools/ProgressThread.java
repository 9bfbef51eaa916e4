// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools;

import com.solrevex.tools.LogService;

import java.util.logging.Level;

/**
 * A task that runs in the background. {@link #start()} runs {@link #run()} on a new thread; a failure is logged. The
 * stand-in has no progress display, so the progress is only logged.
 */
public abstract class ProgressThread implements Runnable {

	private final String key;
	private boolean indeterminate;

	/**
	 * @param key
	 *            the key of the task, naming it
	 */
	public ProgressThread(String key) {
		this.key = key;
	}

	/**
	 * The work of the task, run on the background thread.
	 */
	@Override
	public abstract void run();

	/**
	 * @param indeterminate
	 *            whether the task cannot tell how far it is
	 */
	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	/**
	 * Runs the task on a new background thread.
	 */
	public void start() {
		Thread thread = new Thread(() -> {
			LogService.getRoot().fine(() -> "Progress '" + key + "' started" + (indeterminate ? " (indeterminate)" : ""));
			try {
				run();
			} catch (RuntimeException e) {
				LogService.getRoot().log(Level.WARNING, "Progress '" + key + "' failed", e);
			} finally {
				LogService.getRoot().fine(() -> "Progress '" + key + "' finished");
			}
		}, "ProgressThread-" + key);
		thread.setDaemon(true);
		thread.start();
	}
}
