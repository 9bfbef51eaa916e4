// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties.tablepanel.cells.interfaces;

/**
 * Marks the kind of component that shows a cell of a {@link com.solrevex.gui.properties.tablepanel.TablePanel}.
 */
public interface CellType {
}
