/*
 * Adapts a mutable list of SOQL filter expressions to a Swing table, one AtomicExpression per row,
 * with a field column, an operator column and a value column. Cell reads and writes go straight to
 * the expression objects. getExpressions hands back a copy of the list, while setExpressions
 * adopts the caller's list itself. The controller's selected object supplies the field choices for
 * new rows and for the field combo box, and the operator choices come from every
 * ComparisonOperator. Changing an operator also refreshes that row's value cell, because the value
 * cell's syntax hint depends on whether the operator works on a set.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model;

import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesforceQueryController;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.AtomicExpression;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.ComparisonOperator;
import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellType;
import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellTypeComboBox;
import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellTypeLabel;
import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellTypeTextFieldDefault;
import com.solrevex.gui.properties.tablepanel.model.TablePanelModel;
import com.solrevex.tools.I18N;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The table model for filters table.
 *
 */
public class SalesForceQueryFilterTableModel extends AbstractTableModel implements TablePanelModel {

	private static final long serialVersionUID = 7368969332973192131L;

	/**
	 * Must agree with the length of COLUMN_NAMES and with the three index constants below, since
	 * getColumnName bounds-checks against it.
	 */
	private static final int COLUMN_COUNT = 3;

	private static final int COLUMN_FIELD_INDEX = 0;
	private static final int COLUMN_OPERATOR_INDEX = 1;
	private static final int COLUMN_VALUE_INDEX = 2;

	/**
	 * Looked up once, at class initialization, and indexed by the column constants.
	 */
	private static final String[] COLUMN_NAMES = new String[] {
			I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.filters.column_name_field.title"),
			I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.filters.column_name_operator.title"),
			I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.filters.column_name_value.title"),
	};

	/**
	 * Row store, where row i is expressions.get(i). setExpressions replaces it with the caller's
	 * list rather than a copy.
	 */
	private List<AtomicExpression> expressions;
	/**
	 * Supplies the selected object and its field names, both for new rows and for the field
	 * column's choices.
	 */
	private SalesforceQueryController controller;

	public SalesForceQueryFilterTableModel(final SalesforceQueryController controller) {
		super();
		this.controller = controller;
		this.expressions = new LinkedList<>();
	}

	@Override
	public int getRowCount() {
		return expressions.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		if (columnIndex >= 0 && columnIndex < getColumnCount()) {
			return COLUMN_NAMES[columnIndex];
		}
		throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		// Without a row index, the value column reports the label type (see the two-argument
		// overload).
		return getColumnClass(-1, columnIndex);
	}

	/**
	 * A rowIndex of -1 means no particular row, and the value column is then a label. For a real
	 * row the value column is a default text field, and the field and operator columns are always
	 * combo boxes. Any other column throws IllegalArgumentException.
	 */
	public Class<? extends CellType> getColumnClass(final int rowIndex, final int columnIndex) {
		switch (columnIndex) {
			case COLUMN_FIELD_INDEX:
				return CellTypeComboBox.class;
			case COLUMN_OPERATOR_INDEX:
				return CellTypeComboBox.class;
			case COLUMN_VALUE_INDEX:
				if (rowIndex == -1) {
					return CellTypeLabel.class;
				} else {
					return CellTypeTextFieldDefault.class;
				}
		}
		throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		// Only the field and value columns report as editable; the operator column returns false
		// here.
		if (columnIndex == COLUMN_FIELD_INDEX) {
			return true;
		} else if (columnIndex == COLUMN_VALUE_INDEX) {
			return true;
		}
		return false;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			AtomicExpression expr = expressions.get(rowIndex);
			switch (columnIndex) {
				case COLUMN_FIELD_INDEX:
					return expr.getName();
				case COLUMN_OPERATOR_INDEX:
					// The operator is returned as its string value, the same form that setValueAt
					// and getSyntaxHelpAt parse back with ComparisonOperator.fromString.
					return expr.getOperator().getValue();
				case COLUMN_VALUE_INDEX:
					return expr.getValue();
			}
			throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
		}
		throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		// Each column accepts only a String. Anything else, including null, throws
		// IllegalArgumentException before the expression is touched.
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			AtomicExpression expr = expressions.get(rowIndex);
			switch (columnIndex) {
				case COLUMN_FIELD_INDEX:
					if (!(aValue instanceof String)) {
						throw new IllegalArgumentException("aValue must be of class String!");
					}
					expr.setName(String.valueOf(aValue));
					break;
				case COLUMN_OPERATOR_INDEX:
					if (!(aValue instanceof String)) {
						throw new IllegalArgumentException("aValue must be of class String!");
					}
					// The operator string is parsed with ComparisonOperator.fromString. The event
					// fired next targets only this row's value cell, because getSyntaxHelpAt for
					// that cell switches between a single-value hint and a comma-list hint
					// depending on isSetOperator.
					expr.setOperator(ComparisonOperator.fromString(String.valueOf(aValue)));
					//SHOW ALWAYS VALUE, if comparing operator has changed!
					fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, COLUMN_VALUE_INDEX,
							TableModelEvent.UPDATE));
					break;
				case COLUMN_VALUE_INDEX:
					if (!(aValue instanceof String)) {
						throw new IllegalArgumentException("aValue must be of class String!");
					}
					expr.setValue(String.valueOf(aValue));
					break;
				default:
					throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
			}
		} else {
			throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
		}
	}

	@Override
	public void appendRow() {
		// Needs the selected object to have at least one field. The names are sorted and the first
		// one becomes the default. For example, fields [Name, Id, Email] give a new row of Email,
		// EQUAL and an empty value. An empty field list makes get(0) throw
		// IndexOutOfBoundsException.
		List<String> fields = controller.getMappingObjectToFields(controller.getSelectedObject());
		Collections.sort(fields);
		AtomicExpression atomicExpression =
				new AtomicExpression(fields.get(0), ComparisonOperator.EQUAL, "");
		expressions.add(atomicExpression);
		// Fires a full structure change rather than a row insert, so views refresh every row and
		// column.
		fireTableStructureChanged();
	}

	/**
	 * Any index outside 0..size-1 throws IllegalArgumentException, including every index on an
	 * empty table. Otherwise the row's expression is dropped and the later rows move up by one.
	 */
	public void removeRow(int rowIndex) {
		int rowsCount = getRowCount();
		if (rowIndex < 0 || rowIndex >= rowsCount) {
			throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
		}
		if (rowsCount <= 0) {
			return;
		}
		expressions.remove(rowIndex);
		fireTableStructureChanged();
	}

	/**
	 * Tooltips depend only on the column; the row index is only range-checked.
	 */
	public String getHelptextAt(final int rowIndex, final int columnIndex) {
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			switch (columnIndex) {
				case COLUMN_FIELD_INDEX:
					return I18N.getMessage(I18N.getGUIBundle(),
							"gui.dialog.salesforce.simple.filters.column_name_field.tip");
				case COLUMN_OPERATOR_INDEX:
					return I18N.getMessage(I18N.getGUIBundle(),
							"gui.dialog.salesforce.simple.filters.column_name_operator.tip");
				case COLUMN_VALUE_INDEX:
					return I18N.getMessage(I18N.getGUIBundle(),
							"gui.dialog.salesforce.simple.filters.column_name_value.tip");
			}
			throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
		}
		throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
	}

	public String getSyntaxHelpAt(final int rowIndex, final int columnIndex) {
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			switch (columnIndex) {
				case COLUMN_FIELD_INDEX:
					return null;
				case COLUMN_OPERATOR_INDEX:
					return null;
				case COLUMN_VALUE_INDEX:
					// Reads the operator back through getValueAt and parses its string. An
					// operator whose isSetOperator is true gets the comma-separated hint, and
					// every other operator gets the single-value hint.
					ComparisonOperator o = ComparisonOperator.fromString(String.valueOf(getValueAt(rowIndex, COLUMN_OPERATOR_INDEX)));
					if (o.isSetOperator()) {
						return "value1, value2, value3";
					}
					return "value";
			}
			throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
		}
		throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
	}

	/**
	 * Field choices come from the controller for the selected object. Operator choices are each
	 * ComparisonOperator's string value in enum order. The value column gets null.
	 */
	public List<String> getPossibleValuesForCellOrNull(final int rowIndex, final int columnIndex)
			throws IllegalArgumentException {
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			if (columnIndex >= 0 && columnIndex < getColumnCount()) {
				List<String> possibleValues = null;
				if (columnIndex == COLUMN_FIELD_INDEX) {
					possibleValues = controller.getMappingObjectToFields(controller.getSelectedObject());
				}
				if (columnIndex == COLUMN_OPERATOR_INDEX) {
					possibleValues = new LinkedList<>();
					for (ComparisonOperator op : ComparisonOperator.values()) {
						possibleValues.add(op.getValue());
					}
				}
				return possibleValues;
			}
			throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
		}
		throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
	}

	public boolean isContentAssistPossibleForCell(int rowIndex, int columnIndex) {
		return false;

	}

	public boolean canCellHaveMultipleValues(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * Splits on commas and trims each part, so " a , b,c" gives [a, b, c]. String.split drops
	 * trailing empty parts, so "a,b," gives [a, b]. The result is a fixed-size list backed by the
	 * array.
	 */
	public List<String> convertEncodedStringValueToList(String encodedValue) {
		String[] split = encodedValue.split(",");
		for (int i = 0; i < split.length; i++) {
			split[i] = split[i].trim();
		}
		return Arrays.asList(split);
	}

	public String encodeListOfStringsToValue(List<String> listOfStrings) {
		return null;
	}

	public List<String[]> getRowTupels() {
		return null;
	}

	public void setRowTupels(List<String[]> tupelList) {

	}

	/**
	 * The copy stops callers from adding or removing rows through the returned list, but the
	 * expression objects inside are the same instances the table edits.
	 */
	public List<AtomicExpression> getExpressions() {
		return new LinkedList<>(expressions);
	}

	/**
	 * Keeps the given list itself, so later appendRow and removeRow calls change the caller's list
	 * too.
	 */
	public void setExpressions(List<AtomicExpression> expressions) {
		this.expressions = expressions;
		fireTableStructureChanged();
	}
}
