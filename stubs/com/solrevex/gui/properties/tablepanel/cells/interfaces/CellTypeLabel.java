// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties.tablepanel.cells.interfaces;

/**
 * A cell shown as a label.
 */
public interface CellTypeLabel extends CellType {
}
