// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Holds the input component of a connection parameter. If the parameter's value is injected by a value provider, the
 * component is disabled and marked as injected.
 */
public class InjectableComponentWrapper extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param component
	 *            the input component
	 * @param parameter
	 *            the parameter it edits
	 */
	public InjectableComponentWrapper(JComponent component, ConnectionParameterModel parameter) {
		super(new BorderLayout(5, 0));
		setOpaque(false);
		add(component, BorderLayout.CENTER);
		if (parameter.isInjected()) {
			component.setEnabled(false);
			add(new JLabel("(injected)"), BorderLayout.EAST);
		}
	}

	/**
	 * Creates a combo box of fixed values bound both ways to a parameter, wrapped as an injectable component. If the
	 * parameter has no value yet, the default value is selected and set.
	 *
	 * @param parameter
	 *            the parameter to edit
	 * @param values
	 *            the values to choose from
	 * @param defaultValue
	 *            the value to select if the parameter has none, or {@code null} for no selection
	 * @return the wrapped combo box
	 */
	public static JComponent getInjectableCombobox(ConnectionParameterModel parameter, String[] values,
			String defaultValue) {
		JComboBox<String> comboBox = new JComboBox<>(values);
		String value = parameter.getValue();
		if (value == null || value.isEmpty()) {
			value = defaultValue;
			if (defaultValue != null) {
				parameter.setValue(defaultValue);
			}
		}
		if (value != null && !Arrays.asList(values).contains(value)) {
			comboBox.addItem(value);
		}
		comboBox.setSelectedItem(value);
		comboBox.setEnabled(parameter.isEditable());
		comboBox.addActionListener(e -> {
			Object selected = comboBox.getSelectedItem();
			if (selected != null && !selected.equals(parameter.getValue())) {
				parameter.setValue(selected.toString());
			}
		});
		parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
			Runnable update = () -> {
				if (!Objects.equals(comboBox.getSelectedItem(), newValue)) {
					comboBox.setSelectedItem(newValue);
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				update.run();
			} else {
				SwingUtilities.invokeLater(update);
			}
		});
		return new InjectableComponentWrapper(comboBox, parameter);
	}
}
