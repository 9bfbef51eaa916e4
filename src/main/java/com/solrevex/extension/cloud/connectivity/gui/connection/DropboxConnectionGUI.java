/*
 * Replaces the standard input of every editable parameter in the Dropbox dialog with an OAuth cell
 * editor driven by DropboxOAuth. The editor is embedded outside a table and wrapped for injection,
 * and read-only parameters keep the default input.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.extension.cloud.connectivity.operator.dropbox.DropboxOAuth;
import com.solrevex.gui.properties.celleditors.value.OAuthValueCellEditor;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

import javax.swing.JComponent;

/**
 * Connection dialog UI for Dropbox.
 *
 */
public class DropboxConnectionGUI extends DefaultConnectionGUI {

	public DropboxConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location, final boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	protected JComponent getParameterInputComponent(final String type, final ConnectionParameterModel parameter) {
		if (!parameter.isEditable()) {
			return super.getParameterInputComponent(type, parameter);
		}
		// The editor is built over a ParameterTypeOAuth with an empty key and description. Its
		// fireEditingStopped override is the only place here where the editor's value is written
		// back into the parameter model, and it does so after the superclass has fired.
		OAuthValueCellEditor oAuthEditor = new OAuthValueCellEditor(new ParameterTypeOAuth("", "", new DropboxOAuth())) {
			@Override
			protected void fireEditingStopped() {
				super.fireEditingStopped();
				parameter.setValue((String) getCellEditorValue());
			}
		};
		// The editor component is obtained without a table, at row 0 and column 0 and not
		// selected, and is seeded with the parameter's current value.
		return new InjectableComponentWrapper((JComponent) oAuthEditor.getTableCellEditorComponent(null, parameter.getValue(), false, 0, 0), parameter);
	}
}
