// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * The plain parameter value editor: a text field whose editing stops on Enter and when it loses the focus.
 */
public class DefaultRMCellEditor extends DefaultCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Makes an editor with a plain text field.
	 */
	public DefaultRMCellEditor() {
		this(new JTextField());
	}

	/**
	 * Makes an editor with the given text field, such as a password field.
	 *
	 * @param textField
	 *            the text field
	 */
	public DefaultRMCellEditor(JTextField textField) {
		super(textField);
		setClickCountToStart(1);
		textField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				stopCellEditing();
			}
		});
	}
}
