/*
 * Lets a property table edit a SalesForce query parameter through a button instead of a text
 * field. getTableCellEditorComponent stores the cell's value and returns the button. Pressing the
 * button runs editQuery, which opens the query dialog, writes a confirmed query to the operator's
 * parameter and ends the edit. The table then reads the result through getCellEditorValue.
 * setOperator has to be called before editing for the operator's parameter to be read and written.
 */
package com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value;

import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesForceQueryDialog;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;

/**
 * Edits a {@link ParameterTypeSalesForceQuery}: a button that opens the {@link SalesForceQueryDialog} with the
 * operator's query and, once the dialog is confirmed, writes the new query to the operator's parameter.
 */
public class SalesForceQueryValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final ParameterTypeSalesForceQuery type;
	private final JButton button;
	private Operator operator;
	/**
	 * Last query seen by this editor: set from the cell when editing starts and replaced by the
	 * confirmed query; getCellEditorValue returns it.
	 */
	private String query;

	public SalesForceQueryValueCellEditor(ParameterTypeSalesForceQuery type) {
		this.type = type;
		this.button = new JButton(new ResourceAction(true, "salesforce.edit_query") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				editQuery();
			}
		});
	}

	@Override
	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * Opens the query dialog on the current query and takes over the query the user confirms.
	 */
	private void editQuery() {
		// The starting query is chosen in this order: the operator's current parameter, else the
		// cell's value, else the type's default. An undefined parameter keeps the cell's value,
		// and a null from either source falls through to the default.
		String current = query;
		if (operator != null) {
			try {
				current = operator.getParameterAsString(type.getKey());
			} catch (UndefinedParameterError e) {
				// no query set yet, start with the default
			}
		}
		if (current == null) {
			current = type.getDefaultValueAsString();
		}
		// Both models start from the same text, but only the advanced model is read back, so the
		// confirmed query is whatever that model holds when the dialog closes.
		SalesForceAdvancedQueryModel advancedModel = new SalesForceAdvancedQueryModel(current);
		SalesForceQueryDialog dialog = new SalesForceQueryDialog(new SalesForceSimpleQueryModel(current),
				advancedModel, operator);
		dialog.setVisible(true);
		if (dialog.wasConfirmed()) {
			query = advancedModel.getQuery();
			if (operator != null) {
				operator.setParameter(type.getKey(), query);
			}
			// Stopping the edit makes the table fetch getCellEditorValue, which now returns the
			// confirmed query; cancelling leaves the table's value as it was.
			fireEditingStopped();
		} else {
			fireEditingCanceled();
		}
	}

	@Override
	public Object getCellEditorValue() {
		return query;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {
		// A null cell stays null rather than becoming the text "null", so editQuery can fall back
		// to the operator's parameter or the default.
		query = value == null ? null : String.valueOf(value);
		return button;
	}
}
