// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties;

import com.solrevex.gui.properties.celleditors.value.OAuthValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.tools.LogService;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.swing.JPasswordField;

/**
 * The parameter panel's registry of value editors: which editor class edits which parameter type class.
 */
public final class PropertyPanel {

	private static final Map<Class<? extends ParameterType>, Class<? extends PropertyValueCellEditor>> EDITORS =
			new ConcurrentHashMap<>();

	static {
		registerPropertyValueCellEditor(ParameterTypeOAuth.class, OAuthValueCellEditor.class);
	}

	private PropertyPanel() {
	}

	/**
	 * Registers the editor class of a parameter type class, replacing an earlier one. The editor class needs a public
	 * constructor taking the parameter type.
	 *
	 * @param typeClass
	 *            the parameter type class
	 * @param editorClass
	 *            the editor class
	 */
	public static void registerPropertyValueCellEditor(Class<? extends ParameterType> typeClass,
			Class<? extends PropertyValueCellEditor> editorClass) {
		EDITORS.put(typeClass, editorClass);
	}

	/**
	 * @param typeClass
	 *            the parameter type class
	 * @return the editor class registered for the class or its nearest superclass, or {@code null} if there is none
	 */
	public static Class<? extends PropertyValueCellEditor> getPropertyValueCellEditorClass(
			Class<? extends ParameterType> typeClass) {
		for (Class<?> c = typeClass; c != null; c = c.getSuperclass()) {
			Class<? extends PropertyValueCellEditor> editorClass = EDITORS.get(c);
			if (editorClass != null) {
				return editorClass;
			}
		}
		return null;
	}

	/**
	 * Creates the editor for a parameter: the registered editor, made through its constructor taking the parameter
	 * type, or else a {@link DefaultRMCellEditor} (with a password field for a password parameter).
	 *
	 * @param type
	 *            the parameter type
	 * @param operator
	 *            the operator the parameter belongs to, or {@code null}; a registered editor is handed it
	 * @return the editor
	 */
	public static PropertyValueCellEditor instantiateValueCellEditor(ParameterType type, Operator operator) {
		Class<? extends PropertyValueCellEditor> editorClass = getPropertyValueCellEditorClass(type.getClass());
		if (editorClass != null) {
			for (Constructor<?> constructor : editorClass.getConstructors()) {
				if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(type)) {
					try {
						PropertyValueCellEditor editor = (PropertyValueCellEditor) constructor.newInstance(type);
						editor.setOperator(operator);
						return editor;
					} catch (ReflectiveOperationException e) {
						LogService.getRoot().log(Level.WARNING, "Cannot create the editor " + editorClass.getName(), e);
					}
				}
			}
			LogService.getRoot().warning(
					"The editor " + editorClass.getName() + " has no usable constructor for " + type.getClass().getName());
		}
		if (type instanceof ParameterTypePassword) {
			return new DefaultRMCellEditor(new JPasswordField());
		}
		return new DefaultRMCellEditor();
	}
}
