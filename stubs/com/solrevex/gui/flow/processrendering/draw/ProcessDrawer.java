// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.flow.processrendering.draw;

import java.awt.RenderingHints;
import java.util.Map;

/**
 * The drawing of processes; here only its rendering hints.
 */
public final class ProcessDrawer {

	/** rendering hints for smooth, high quality drawing */
	public static final RenderingHints HI_QUALITY_HINTS = new RenderingHints(Map.of(
			RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON,
			RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
			RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY,
			RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE));

	private ProcessDrawer() {
	}
}
