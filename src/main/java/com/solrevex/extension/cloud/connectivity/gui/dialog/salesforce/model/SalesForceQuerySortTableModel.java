/*
 * Adapts a list of SOQL ORDER BY entries to a Swing table, one OrderBy per row, with a field
 * column and a sort direction column. Cell reads and writes go straight to the OrderBy objects.
 * getSorting returns a copy of the list, while setSorting adopts the caller's list. New rows and
 * the field combo box draw on the field names the controller reports for its selected object, and
 * the direction choices come from every SortingOrder value.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model;

import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesforceQueryController;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.OrderBy;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SortingOrder;
import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellType;
import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellTypeComboBox;
import com.solrevex.gui.properties.tablepanel.model.TablePanelModel;
import com.solrevex.tools.I18N;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The table model for sort by table.
 *
 */
public class SalesForceQuerySortTableModel extends AbstractTableModel implements TablePanelModel {

	private static final long serialVersionUID = 8630413819489612028L;

	/**
	 * Must agree with the length of COLUMN_NAMES and with the two index constants.
	 */
	private static final int COLUMN_COUNT = 2;

	private static final int COLUMN_FIELD_INDEX = 0;
	private static final int COLUMN_ORDER_INDEX = 1;

	private static final String[] COLUMN_NAMES = new String[] {
			I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.order.column_name_field.title"),
			I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.order.column_name_order.title")
	};

	/**
	 * Row i is sortList.get(i). setSorting replaces this list rather than copying into it.
	 */
	private List<OrderBy> sortList;
	private SalesforceQueryController controller;

	public SalesForceQuerySortTableModel(final SalesforceQueryController controller) {
		super();
		this.controller = controller;
		this.sortList = new LinkedList<>();
	}

	@Override
	public int getRowCount() {
		return sortList.size();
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
		return getColumnClass(-1, columnIndex);
	}

	/**
	 * Both columns are combo boxes for any row, so rowIndex is ignored; any other column throws
	 * IllegalArgumentException.
	 */
	public Class<? extends CellType> getColumnClass(final int rowIndex, final int columnIndex) {
		switch (columnIndex) {
			case COLUMN_FIELD_INDEX:
				return CellTypeComboBox.class;
			case COLUMN_ORDER_INDEX:
				return CellTypeComboBox.class;
		}
		throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		// Only the field column reports as editable.
		if (columnIndex == COLUMN_FIELD_INDEX) {
			return true;
		}
		return false;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			OrderBy order = sortList.get(rowIndex);
			switch (columnIndex) {
				case COLUMN_FIELD_INDEX:
					return order.getField();
				case COLUMN_ORDER_INDEX:
					// The direction is shown as its string value, which setValueAt parses back
					// with SortingOrder.fromString.
					return order.getOrder().getValue();
			}
			throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
		}
		throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		// Both columns accept only a String. null or any other type throws
		// IllegalArgumentException and leaves the entry as it was.
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			OrderBy order = sortList.get(rowIndex);
			switch (columnIndex) {
				case COLUMN_FIELD_INDEX:
					if (!(aValue instanceof String)) {
						throw new IllegalArgumentException("aValue must be of class String!");
					}
					order.setField(String.valueOf(aValue));
					break;
				case COLUMN_ORDER_INDEX:
					if (!(aValue instanceof String)) {
						throw new IllegalArgumentException("aValue must be of class String!");
					}
					order.setOrder(SortingOrder.fromString(String.valueOf(aValue)));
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
		// Requires at least one field for the selected object. The names are sorted and the first
		// becomes the default, with ascending order. For example, [Name, CreatedDate] gives
		// CreatedDate ASCENDING. With no fields, get(0) throws IndexOutOfBoundsException.
		List<String> fields = controller.getMappingObjectToFields(controller.getSelectedObject());
		Collections.sort(fields);
		OrderBy order = new OrderBy(fields.get(0), SortingOrder.ASCENDING);
		sortList.add(order);
		// A full structure change makes views refresh every row, not just the appended one.
		fireTableStructureChanged();
	}

	/**
	 * Any index outside 0..size-1 throws IllegalArgumentException, including every index on an
	 * empty table. After a removal, the later rows shift up by one.
	 */
	public void removeRow(int rowIndex) {
		int rowsCount = getRowCount();
		if (rowIndex < 0 || rowIndex >= rowsCount) {
			throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
		}
		if (rowsCount <= 0) {
			return;
		}
		sortList.remove(rowIndex);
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
							"gui.dialog.salesforce.simple.order.column_name_field.tip");
				case COLUMN_ORDER_INDEX:
					return I18N.getMessage(I18N.getGUIBundle(),
							"gui.dialog.salesforce.simple.order.column_name_order.tip");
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
				case COLUMN_ORDER_INDEX:
					// The direction column shows a localized hint, while the field column has no
					// syntax hint.
					return I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.order.default.label");
			}
			throw new IllegalArgumentException("Invalid columnIndex: " + columnIndex);
		}
		throw new IllegalArgumentException("Invalid rowIndex: " + rowIndex);
	}

	/**
	 * Field choices come from the controller for the selected object. Direction choices are each
	 * SortingOrder's string value in enum order.
	 */
	public List<String> getPossibleValuesForCellOrNull(final int rowIndex, final int columnIndex)
			throws IllegalArgumentException {
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			if (columnIndex >= 0 && columnIndex < getColumnCount()) {
				List<String> possibleValues = null;
				if (columnIndex == COLUMN_FIELD_INDEX) {
					possibleValues = controller.getMappingObjectToFields(controller.getSelectedObject());
				}
				if (columnIndex == COLUMN_ORDER_INDEX) {
					possibleValues = new LinkedList<>();
					for (SortingOrder order : SortingOrder.values()) {
						possibleValues.add(order.getValue());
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
	 * Splits on commas and trims each part, so "Name , Id" gives [Name, Id]. String.split drops
	 * trailing empty parts, and the returned list is fixed-size.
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
	 * Returns a copy of the row list, but the OrderBy objects inside are the same instances the
	 * table edits.
	 */
	public List<OrderBy> getSorting() {
		return new LinkedList<>(sortList);
	}

	/**
	 * Keeps the given list itself, so appendRow and removeRow change the caller's list.
	 */
	public void setSorting(List<OrderBy> sortList) {
		this.sortList = sortList;
		fireTableStructureChanged();
	}
}
