// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties.tablepanel;

import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellType;
import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellTypeComboBox;
import com.solrevex.gui.properties.tablepanel.cells.interfaces.CellTypeTextFieldDefault;
import com.solrevex.gui.properties.tablepanel.model.TablePanelModel;
import com.solrevex.gui.tools.ResourceAction;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;

/**
 * Shows a {@link TablePanelModel} as rows of components under a header of column names: a combo box, text field or
 * label per cell as the model's cell type says, and optionally a button per row that removes it. The components are
 * made anew when the table's structure changes and follow updates of single cells.
 */
public class TablePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Where the free horizontal space of a row goes.
	 */
	public enum FillerMode {
		/** after the last cell */
		END,
		/** between the cells */
		IN_BETWEEN
	}

	private final TablePanelModel model;
	private final boolean useRemoveRowButtons;
	private final List<List<JComponent>> cellComponents = new ArrayList<>();
	private Dimension[] dimensionConstraints = new Dimension[0];
	private FillerMode fillerMode = FillerMode.END;
	/** set while components are updated from the model, so that the update is not written back */
	private boolean updating;

	/**
	 * @param model
	 *            the model
	 * @param useContentAssistant
	 *            whether content assistance is offered for cells that allow it; this stand-in offers none
	 * @param useRemoveRowButtons
	 *            whether each row gets a button that removes it
	 */
	public TablePanel(TablePanelModel model, boolean useContentAssistant, boolean useRemoveRowButtons) {
		super(new GridBagLayout());
		this.model = model;
		this.useRemoveRowButtons = useRemoveRowButtons;
		model.addTableModelListener(this::tableChanged);
		rebuild();
	}

	/**
	 * @return the model
	 */
	public TablePanelModel getModel() {
		return model;
	}

	/**
	 * Sets the sizes of the cell components, one per column from the first.
	 *
	 * @param constraints
	 *            the sizes
	 */
	public void setDimensionConstraints(Dimension... constraints) {
		this.dimensionConstraints = constraints.clone();
		rebuild();
	}

	/**
	 * @param fillerMode
	 *            where the free horizontal space of a row goes
	 */
	public void setFillerMode(FillerMode fillerMode) {
		this.fillerMode = fillerMode;
		rebuild();
	}

	private void tableChanged(TableModelEvent e) {
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW || e.getType() != TableModelEvent.UPDATE
				|| model.getRowCount() != cellComponents.size()) {
			rebuild();
			return;
		}
		int lastRow = Math.min(e.getLastRow(), model.getRowCount() - 1);
		for (int row = e.getFirstRow(); row <= lastRow; row++) {
			for (int column = 0; column < model.getColumnCount(); column++) {
				if (e.getColumn() == TableModelEvent.ALL_COLUMNS || e.getColumn() == column) {
					updateCell(row, column);
				}
			}
		}
	}

	/**
	 * Makes all components anew from the model.
	 */
	private void rebuild() {
		removeAll();
		cellComponents.clear();
		int columns = model.getColumnCount();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		for (int column = 0; column < columns; column++) {
			JLabel header = new JLabel(model.getColumnName(column));
			constrain(header, column);
			addCell(header, column, columns, gbc);
		}
		for (int row = 0; row < model.getRowCount(); row++) {
			gbc.gridy = row + 1;
			List<JComponent> components = new ArrayList<>();
			for (int column = 0; column < columns; column++) {
				JComponent component = createCell(row, column);
				constrain(component, column);
				components.add(component);
				addCell(component, column, columns, gbc);
			}
			cellComponents.add(components);
			if (useRemoveRowButtons) {
				int removedRow = row;
				gbc.gridx = cellX(columns);
				gbc.weightx = 0;
				add(new JButton(new ResourceAction(true, "table_panel.remove_row") {

					private static final long serialVersionUID = 1L;

					@Override
					protected void loggedActionPerformed(ActionEvent e) {
						model.removeRow(removedRow);
					}
				}), gbc);
			}
		}
		for (int row = 0; row <= model.getRowCount(); row++) {
			gbc.gridy = row;
			gbc.weightx = 1;
			if (fillerMode == FillerMode.END) {
				gbc.gridx = cellX(columns) + 1;
				add(new JPanel(), gbc);
			}
		}
		GridBagConstraints bottom = new GridBagConstraints();
		bottom.gridy = model.getRowCount() + 1;
		bottom.weighty = 1;
		add(new JPanel(), bottom);
		revalidate();
		repaint();
	}

	/**
	 * Adds a cell component, and in {@link FillerMode#IN_BETWEEN} a filler after each cell but the last.
	 */
	private void addCell(JComponent component, int column, int columns, GridBagConstraints gbc) {
		gbc.gridx = cellX(column);
		gbc.weightx = 0;
		add(component, gbc);
		if (fillerMode == FillerMode.IN_BETWEEN && column < columns - 1) {
			gbc.gridx = cellX(column) + 1;
			gbc.weightx = 1;
			JPanel filler = new JPanel();
			filler.setPreferredSize(new Dimension(5, 0));
			add(filler, gbc);
		}
	}

	/**
	 * @return the grid column of a table column; in {@link FillerMode#IN_BETWEEN} every other grid column is a filler
	 */
	private int cellX(int column) {
		return fillerMode == FillerMode.IN_BETWEEN ? 2 * column : column;
	}

	private void constrain(JComponent component, int column) {
		if (column < dimensionConstraints.length && dimensionConstraints[column] != null) {
			component.setPreferredSize(dimensionConstraints[column]);
			component.setMinimumSize(dimensionConstraints[column]);
		}
	}

	private JComponent createCell(int row, int column) {
		Class<? extends CellType> cellType = model.getColumnClass(row, column);
		Object value = model.getValueAt(row, column);
		JComponent component;
		if (CellTypeComboBox.class.equals(cellType)) {
			JComboBox<String> comboBox = new JComboBox<>();
			List<String> values = model.getPossibleValuesForCellOrNull(row, column);
			if (values != null) {
				values.forEach(comboBox::addItem);
			}
			if (value != null && (values == null || !values.contains(value.toString()))) {
				comboBox.addItem(value.toString());
			}
			comboBox.setSelectedItem(value == null ? null : value.toString());
			comboBox.setEditable(model.isCellEditable(row, column));
			comboBox.addActionListener(e -> {
				Object selected = comboBox.getSelectedItem();
				if (!updating && selected != null && !Objects.equals(selected, model.getValueAt(row, column))) {
					model.setValueAt(selected.toString(), row, column);
				}
			});
			component = comboBox;
		} else if (CellTypeTextFieldDefault.class.equals(cellType)) {
			JTextField textField = new JTextField(value == null ? "" : value.toString());
			textField.setEditable(model.isCellEditable(row, column));
			textField.getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void insertUpdate(DocumentEvent e) {
					changed();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					changed();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					changed();
				}

				private void changed() {
					if (!updating) {
						model.setValueAt(textField.getText(), row, column);
					}
				}
			});
			component = textField;
		} else {
			component = new JLabel(value == null ? "" : value.toString());
		}
		component.setToolTipText(toolTip(row, column));
		return component;
	}

	/**
	 * Shows the model's current value and help of a cell in its component.
	 */
	private void updateCell(int row, int column) {
		JComponent component = cellComponents.get(row).get(column);
		Object value = model.getValueAt(row, column);
		String text = value == null ? "" : value.toString();
		updating = true;
		try {
			if (component instanceof JComboBox) {
				JComboBox<?> comboBox = (JComboBox<?>) component;
				if (!Objects.equals(comboBox.getSelectedItem(), value)) {
					comboBox.setSelectedItem(value);
				}
			} else if (component instanceof JTextField) {
				JTextField textField = (JTextField) component;
				if (!textField.getText().equals(text)) {
					textField.setText(text);
				}
			} else if (component instanceof JLabel) {
				((JLabel) component).setText(text);
			}
		} finally {
			updating = false;
		}
		component.setToolTipText(toolTip(row, column));
	}

	/**
	 * @return the help text of a cell, followed by its syntax hint if there is one
	 */
	private String toolTip(int row, int column) {
		String help = model.getHelptextAt(row, column);
		String syntax = model.getSyntaxHelpAt(row, column);
		if (syntax == null) {
			return help;
		}
		return help == null ? syntax : help + " (" + syntax + ")";
	}
}
