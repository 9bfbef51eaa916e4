// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

import com.solrevex.MacroHandler;

/**
 * The process an operator runs in; it holds the macros.
 */
public class HostProcess {

	private final MacroHandler macroHandler = new MacroHandler();

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}
}
