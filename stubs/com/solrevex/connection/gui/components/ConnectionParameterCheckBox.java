// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

/**
 * A check box, labelled with the parameter's name, bound both ways to a connection parameter holding
 * {@code "true"} or {@code "false"}.
 */
public class ConnectionParameterCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	/**
	 * @param parameter
	 *            the parameter to edit
	 */
	public ConnectionParameterCheckBox(ConnectionParameterModel parameter) {
		super(ConnectionI18N.getParameterName(parameter.getGroup().getParent().getType(),
				parameter.getGroup().getName(), parameter.getName(), parameter.getName()),
				Boolean.parseBoolean(parameter.getValue()));
		setEnabled(parameter.isEditable());
		addItemListener(e -> {
			String value = Boolean.toString(isSelected());
			if (!value.equals(parameter.getValue())) {
				parameter.setValue(value);
			}
		});
		parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
			Runnable update = () -> {
				boolean selected = Boolean.parseBoolean(newValue);
				if (selected != isSelected()) {
					setSelected(selected);
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				update.run();
			} else {
				SwingUtilities.invokeLater(update);
			}
		});
	}
}
