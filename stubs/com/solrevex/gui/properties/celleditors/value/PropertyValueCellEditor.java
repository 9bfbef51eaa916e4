// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties.celleditors.value;

import javax.swing.table.TableCellEditor;

/**
 * An editor for the value of a parameter.
 */
public interface PropertyValueCellEditor extends TableCellEditor {
}
