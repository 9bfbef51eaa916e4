// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties.tablepanel.cells.interfaces;

/**
 * A cell shown as a combo box of the cell's possible values; the user may type a value if the cell is editable.
 */
public interface CellTypeComboBox extends CellType {
}
