// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties.tablepanel.model;

import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellType;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * The model of a {@link com.solrevex.gui.properties.tablepanel.TablePanel}: a table model that also says how each
 * cell is shown and which values it may take.
 */
public interface TablePanelModel extends TableModel {

	/**
	 * Appends a new row.
	 */
	void appendRow();

	/**
	 * @param rowIndex
	 *            the row
	 */
	void removeRow(int rowIndex);

	/**
	 * @return the kind of component that shows the cell
	 */
	Class<? extends CellType> getColumnClass(int rowIndex, int columnIndex);

	/**
	 * @return the help text of the cell
	 */
	String getHelptextAt(int rowIndex, int columnIndex);

	/**
	 * @return a hint at the syntax of the cell's value, or {@code null}
	 */
	String getSyntaxHelpAt(int rowIndex, int columnIndex);

	/**
	 * @return the values the cell may take, or {@code null} if any value goes
	 */
	List<String> getPossibleValuesForCellOrNull(int rowIndex, int columnIndex);

	/**
	 * @return whether content assistance can be offered for the cell
	 */
	boolean isContentAssistPossibleForCell(int rowIndex, int columnIndex);

	/**
	 * @return whether the cell may hold several values
	 */
	boolean canCellHaveMultipleValues(int rowIndex, int columnIndex);

	/**
	 * @param encodedValue
	 *            a cell value holding several values
	 * @return the single values
	 */
	List<String> convertEncodedStringValueToList(String encodedValue);

	/**
	 * @param listOfStrings
	 *            single values
	 * @return the cell value holding them
	 */
	String encodeListOfStringsToValue(List<String> listOfStrings);

	/**
	 * @return the rows, each as its cell values
	 */
	List<String[]> getRowTupels();

	/**
	 * @param tupelList
	 *            the new rows, each as its cell values
	 */
	void setRowTupels(List<String[]> tupelList);
}
