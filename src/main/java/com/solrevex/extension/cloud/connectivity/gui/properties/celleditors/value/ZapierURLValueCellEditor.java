package com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value;

import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeZapierURL;
import com.solrevex.gui.properties.DefaultRMCellEditor;

import javax.swing.JTextField;

/**
 * Edits a Zapier webhook URL; the field's tooltip says what to paste.
 */
public class ZapierURLValueCellEditor extends DefaultRMCellEditor {

	private static final long serialVersionUID = 1L;

	public ZapierURLValueCellEditor(ParameterTypeZapierURL type) {
		super(new JTextField());
		((JTextField) getComponent()).setToolTipText(type.getDescription());
	}
}
