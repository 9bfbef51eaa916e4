// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties.celleditors.value;

import com.solrevex.operator.Operator;

import javax.swing.table.TableCellEditor;

/**
 * An editor for the value of a parameter.
 */
public interface PropertyValueCellEditor extends TableCellEditor {

	/**
	 * Tells the editor the operator whose parameter it edits; editors that need no operator ignore it.
	 *
	 * @param operator
	 *            the operator, or {@code null}
	 */
	default void setOperator(Operator operator) {
	}
}
