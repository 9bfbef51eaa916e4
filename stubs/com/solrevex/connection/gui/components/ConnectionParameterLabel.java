// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;

import javax.swing.JLabel;

/**
 * The label of a connection parameter, with its name read through {@link ConnectionI18N}.
 */
public class ConnectionParameterLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param parameter
	 *            the parameter to label
	 */
	public ConnectionParameterLabel(ConnectionParameterModel parameter) {
		super(ConnectionI18N.getParameterName(parameter.getGroup().getParent().getType(),
				parameter.getGroup().getName(), parameter.getName(), parameter.getName()));
	}
}
