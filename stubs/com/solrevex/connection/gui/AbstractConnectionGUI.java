// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The GUI that shows or edits a connection: it holds the connection's {@link ConnectionModel} and lays out one panel
 * per parameter group, each made by {@link #getComponentForGroup}.
 */
public abstract class AbstractConnectionGUI {

	/** the model of the connection shown */
	protected final ConnectionModel connectionModel;

	private final Window parent;
	private JComponent component;

	/**
	 * @param parent
	 *            the window that holds the GUI
	 * @param connection
	 *            the connection to show
	 * @param location
	 *            where the connection is stored, may be {@code null}; this stand-in does not use it
	 * @param editable
	 *            whether the user may change the connection
	 */
	public AbstractConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location,
			boolean editable) {
		this.parent = parent;
		this.connectionModel = new ConnectionModel(connection, editable);
	}

	/**
	 * Creates the component of one parameter group.
	 *
	 * @param groupModel
	 *            the group
	 * @param connectionModel
	 *            the connection the group belongs to
	 * @return the component
	 */
	public abstract JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel,
			ConnectionModel connectionModel);

	/**
	 * Returns the component of the whole connection: the one group's component, or a tab per group. It is made on
	 * the first call.
	 *
	 * @return the component
	 */
	public JComponent getComponent() {
		if (component == null) {
			List<ConnectionParameterGroupModel> groups = connectionModel.getParameterGroups();
			if (groups.size() == 1) {
				component = getComponentForGroup(groups.get(0), connectionModel);
			} else {
				JTabbedPane tabs = new JTabbedPane();
				for (ConnectionParameterGroupModel group : groups) {
					tabs.addTab(group.getName(), getComponentForGroup(group, connectionModel));
				}
				component = tabs;
			}
		}
		return component;
	}

	/**
	 * @return the model of the connection shown
	 */
	public ConnectionModel getConnectionModel() {
		return connectionModel;
	}

	/**
	 * Returns the parameters of a group whose values may be injected by a value provider: all of them, unless a
	 * subclass says otherwise.
	 *
	 * @param group
	 *            the group
	 * @return the injectable parameters
	 */
	public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
		return group.getParameters();
	}

	/**
	 * @return the window that holds the GUI
	 */
	public Window getParent() {
		return parent;
	}

	/**
	 * @return the dialog that holds the GUI, or {@code null} if it is not held by a dialog
	 */
	public JDialog getParentDialog() {
		if (parent instanceof JDialog) {
			return (JDialog) parent;
		}
		if (component != null && SwingUtilities.getWindowAncestor(component) instanceof JDialog) {
			return (JDialog) SwingUtilities.getWindowAncestor(component);
		}
		return null;
	}

	/**
	 * Shows the component only while the parameter is enabled, following later changes.
	 *
	 * @param component
	 *            the component
	 * @param parameter
	 *            the parameter
	 * @return the component
	 */
	public static JComponent visibilityWrapper(JComponent component, ConnectionParameterModel parameter) {
		component.setVisible(parameter.isEnabled());
		parameter.enabledProperty().addListener((observable, oldValue, newValue) -> {
			Runnable update = () -> {
				component.setVisible(newValue);
				component.revalidate();
				component.repaint();
			};
			if (SwingUtilities.isEventDispatchThread()) {
				update.run();
			} else {
				SwingUtilities.invokeLater(update);
			}
		});
		return component;
	}

	/**
	 * Puts the component into a new panel, with an information mark beside it if the parameter has a description.
	 * The description is shown as the mark's tool tip and in a message when the mark is clicked.
	 *
	 * @param component
	 *            the component
	 * @param type
	 *            the full connection type id
	 * @param parameter
	 *            the parameter the component belongs to
	 * @param owner
	 *            the owner of the description message
	 * @return the new panel
	 */
	public static JComponent addInformationIcon(JComponent component, String type, ConnectionParameterModel parameter,
			Window owner) {
		JPanel panel = new JPanel(new BorderLayout(5, 0));
		panel.setOpaque(false);
		panel.add(component, BorderLayout.CENTER);
		String description = getDescription(type, parameter.getName());
		if (description != null) {
			JLabel information = new JLabel("?");
			information.setToolTipText(description);
			information.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			information.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					JOptionPane.showMessageDialog(owner, description, parameter.getName(),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
			panel.add(information, BorderLayout.EAST);
		}
		return panel;
	}

	/**
	 * Reads the description of a parameter from the parameter types of the connection type's handler.
	 *
	 * @return the description, or {@code null} if there is none
	 */
	private static String getDescription(String type, String parameterName) {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(type);
		if (!(handler instanceof ConnectionAdapterHandler)) {
			return null;
		}
		try {
			for (ParameterType parameterType : ((ConnectionAdapterHandler<?>) handler).getParameterTypes(null)) {
				if (parameterName.equals(parameterType.getKey())) {
					return parameterType.getDescription();
				}
			}
		} catch (RuntimeException e) {
			LogService.getRoot().log(Level.FINE, "Cannot read the parameter types of " + type, e);
		}
		return null;
	}
}
