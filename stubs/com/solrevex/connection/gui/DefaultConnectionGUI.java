// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.repository.RepositoryLocation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The connection GUI that shows each parameter of a group as a row of label and input: a password field for an
 * encrypted parameter, a text field otherwise.
 */
public class DefaultConnectionGUI extends AbstractConnectionGUI {

	/**
	 * @param parent
	 *            the window that holds the GUI
	 * @param connection
	 *            the connection to show
	 * @param location
	 *            where the connection is stored, may be {@code null}
	 * @param editable
	 *            whether the user may change the connection
	 */
	public DefaultConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location,
			boolean editable) {
		super(parent, connection, location, editable);
	}

	/**
	 * Lays out a row per parameter of the group. A parameter without an input component is left out.
	 */
	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(15, 15, 15, 15));
		GridBagConstraints left = new GridBagConstraints();
		left.gridx = 0;
		left.anchor = GridBagConstraints.WEST;
		left.insets = new Insets(0, 0, 10, 15);
		GridBagConstraints right = new GridBagConstraints();
		right.gridx = 1;
		right.weightx = 1;
		right.fill = GridBagConstraints.HORIZONTAL;
		right.insets = new Insets(0, 0, 10, 0);
		String type = connectionModel.getType();
		int row = 0;
		for (ConnectionParameterModel parameter : groupModel.getParameters()) {
			JComponent input = getParameterInputComponent(type, parameter);
			if (input == null) {
				continue;
			}
			JComponent label = getParameterLabelComponent(type, parameter);
			left.gridy = row;
			right.gridy = row;
			panel.add(label, left);
			panel.add(wrapInformationIcon(connectionModel, parameter, input), right);
			row++;
		}
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridy = row;
		filler.weighty = 1;
		panel.add(new JPanel(), filler);
		return panel;
	}

	/**
	 * @param type
	 *            the full connection type id
	 * @param parameter
	 *            the parameter
	 * @return the label of the parameter
	 */
	protected JComponent getParameterLabelComponent(String type, ConnectionParameterModel parameter) {
		return new ConnectionParameterLabel(parameter);
	}

	/**
	 * @param type
	 *            the full connection type id
	 * @param parameter
	 *            the parameter
	 * @return the input of the parameter: a text field, hiding its text if the parameter is encrypted
	 */
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		return new ConnectionParameterTextField(parameter);
	}

	/**
	 * Puts the input component into its own panel, with the parameter's information mark.
	 *
	 * @param connectionModel
	 *            the connection
	 * @param parameter
	 *            the parameter
	 * @param component
	 *            the input component
	 * @return the panel
	 */
	protected JComponent wrapInformationIcon(ConnectionModel connectionModel, ConnectionParameterModel parameter,
			JComponent component) {
		return addInformationIcon(component, connectionModel.getType(), parameter, getParentDialog());
	}
}
