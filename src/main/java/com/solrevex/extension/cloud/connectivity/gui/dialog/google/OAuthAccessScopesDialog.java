/*
 * Shows a modal dialog listing access scope names as checkboxes, so the user can pick a subset or,
 * in show-only mode, only view it. The constructor seeds the selected set, then initGUI builds the
 * checkbox panel, a red status line and the buttons, and runs the change handler once. Each
 * checkbox change updates that shared set and rechecks that at least one box is ticked. Callers
 * read isOk and getSelectedItems after the dialog closes.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.google;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.flow.processrendering.draw.ProcessDrawer;
import com.solrevex.gui.look.borders.RoundTitledBorder;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.FontTools;
import com.solrevex.tools.I18N;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

public class OAuthAccessScopesDialog extends ButtonDialog {
	private List<String> items;
	/**
	 * Holds the scope names currently ticked, kept in step with the boxes by checkBoxStateChanged
	 * and handed to the caller.
	 */
	private Set<String> selectedItems;
	private List<JCheckBox> boxes = new ArrayList<>();
	/**
	 * Stays null in show-only mode, since only the edit branch of createButtons creates it.
	 */
	private JButton confirmButton = null;
	private JButton cancelOrCloseButton;
	private static final String STATUS_LABEL_ERROR =
			"<html>Select at least one Access Scope, you want to use in the future.</html>";
	private JLabel statusLabel;

	/**
	 * Displays dialog, to show and select all items from the owner. Modal dialogs will be blocking the UI,
	 * so that items may be returned instantly.
	 *  @param owner         the owner window
	 * @param allItems          all items to be shown
	 * @param selectedItems     the items that are selected initially
	 */
	public OAuthAccessScopesDialog(Window owner, List<String> allItems, List<String> selectedItems) {
		this(owner, allItems, selectedItems, false, "edit");
	}

	/**
	 * Displays dialog, to show and select certain items from the owner. Modal dialogs will be blocking the UI,
	 * so that items may be returned instantly.
	 *  @param owner         the owner window
	 * @param availableItems the items that can be selected
	 * @param preselectedItems the items that are selected initially
	 * @param showOnly if the checkboxes cannot be changed
	 * @param editmode the i18n key suffix of the dialog
	 */
	public OAuthAccessScopesDialog(Window owner, List<String> availableItems, List<String> preselectedItems, boolean showOnly,
								   String editmode) {
		super(owner, "oauth_dialog." + editmode, Dialog.ModalityType.MODELESS);
		this.items = availableItems;
		this.selectedItems = new HashSet<>();
		// Preselected names outside availableItems are kept only when showOnly is true; for
		// example, available [a, b] with preselected [b, c] gives {b} when editing and {b, c} when
		// only showing.
		preselectedItems.stream().filter(item -> showOnly || availableItems.contains(item)).forEach(this.selectedItems::add);
		initGUI(showOnly, editmode, preselectedItems);
	}

	/**
	 * Initializes GUI and layouts the components.
	 */
	private void initGUI(boolean showOnly, String editmode, List<String> preselectedItems) {
		JPanel outerPanel = new JPanel();
		JPanel checkBoxPanel = createStep0Panel(showOnly, editmode, preselectedItems);
		// Each checkbox gets 25 pixels plus 80 for the titled border, so three boxes give 400 by
		// 155.
		checkBoxPanel.setPreferredSize(
				new Dimension(400, (25 * (checkBoxPanel.getComponentCount())) + 80));
		outerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0D;
		gbc.fill = GridBagConstraints.BOTH;
		outerPanel.add(checkBoxPanel, gbc);
		statusLabel = new JLabel();
		statusLabel.setForeground(Color.RED);
		statusLabel.setMinimumSize(new Dimension(400, 25));
		statusLabel.setPreferredSize(new Dimension(400, 25));
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		gbc.gridy += 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		outerPanel.add(statusLabel, gbc);
		gbc.gridy += 1;
		Component btPanel = createButtons(showOnly);
		outerPanel.add(btPanel, gbc);
		add(outerPanel);
		layoutDefault(outerPanel, confirmButton, cancelOrCloseButton);
		// The height is the panel height plus 180, but at least 430; 155 + 180 = 335 rises to 430,
		// while twelve boxes give 380 + 180 = 560.
		setPreferredSize(new Dimension(375, Math.max(checkBoxPanel.getPreferredSize().height + 180, 270 + 160)));
		setResizable(false);
		// The dialog is built modeless and made modal here, so showing it blocks until it closes
		// and its results can be read straight after.
		setModal(true);
		pack();
		setLocationRelativeTo(ApplicationFrame.getApplicationFrame());
		// A null event skips the set update and only sets the initial status text and OK button
		// state.
		checkBoxStateChanged(null);
	}

	/**
	 * Checkbox change listener for status check.
	 *
	 */
	private void checkBoxStateChanged(ChangeEvent e) {
		// Boxes are keyed by their text; because the set ignores repeated adds and removes, the
		// extra change events from hovering or pressing leave it correct.
		if (e != null && e.getSource() != null) {
			JCheckBox source = (JCheckBox) e.getSource();
			if (source.isSelected()) {
				selectedItems.add(source.getText());
			} else {
				selectedItems.remove(source.getText());
			}
		}
		// Validity comes from the boxes rather than the set, so at least one ticked box is needed,
		// whether or not it is editable.
		boolean isValid = boxes.stream().anyMatch(
				AbstractButton::isSelected);
		if (isValid) {
			statusLabel.setText("");
		} else {
			statusLabel.setText(STATUS_LABEL_ERROR);
		}
		// This check is needed because show-only dialogs have no OK button.
		if (confirmButton != null) {
			confirmButton.setEnabled(isValid);
		}
	}

	/**
	 * Creates the panel with one checkbox per access scope.
	 *
	 */
	private JPanel createStep0Panel(boolean showOnly, String editmode, List<String> preselectedItems) {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0D;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 51, 0, 0);

		// Available scopes come first, followed by preselected names missing from that list, so
		// [a, b] with [b, c] yields boxes a, b, c.
		Stream.concat(items.stream(), preselectedItems.stream().filter(i -> !items.contains(i)))
				.forEach(item -> {
					JCheckBox box = new JCheckBox();
					box.setText(item);
					// Extra preselected names are ticked only in show-only mode, which matches how
					// the constructor filtered the set.
					box.setSelected(preselectedItems.contains(item) && (showOnly
							|| items.contains(item)));
					// Only available scopes are editable, and none are when showOnly is true.
					box.setEnabled(!showOnly && items.contains(item));
					box.addChangeListener(this::checkBoxStateChanged);
					boxes.add(box);
					panel.add(box, gbc);
					gbc.gridy += 1;
				});

		panel.setBorder(new RoundTitledBorder(0, I18N.getMessage(I18N.getGUIBundle(),
				"gui.dialog.oauth_dialog.step0." + editmode + ".message"), false) {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				// Paints the normal titled border, then an orange circle with a white 0, using a
				// copied graphics context so these settings stay local.
				super.paintBorder(c, g, x, y, width, height);
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHints(ProcessDrawer.HI_QUALITY_HINTS);
				g2d.setStroke(new BasicStroke(2));
				g2d.setPaint(SwingTools.SOLREVEX_X_ORANGE);
				g2d.setFont(FontTools.getFont(Font.DIALOG, Font.BOLD, 21));
				Shape circle = new Ellipse2D.Float(20, 20, 34, 34);
				g2d.fill(circle);
				g2d.setPaint(Color.WHITE);
				g2d.drawString("0", 29, 44);
			}
		});
		return panel;
	}

	/**
	 * Creates the dialog buttons.
	 *
	 */
	private Component createButtons(boolean showOnly) {
		LinkedList<AbstractButton> buttons = new LinkedList<>();
		if (!showOnly) {
			confirmButton = makeOkButton("ok");
			buttons.add(confirmButton);
			// Bound only to the Escape key below, this action simply disposes of the dialog.
			ResourceAction cancelAction = new ResourceAction(false, "oauth_dialog.cancel") {

				private static final long serialVersionUID = 1L;

				@Override
				public void loggedActionPerformed(ActionEvent e) {
					dispose();
				}

			};
			cancelOrCloseButton = makeCancelButton();
			buttons.add(this.cancelOrCloseButton);
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "CANCEL");
			getRootPane().getActionMap().put("CANCEL", cancelAction);
		} else {
			cancelOrCloseButton = makeCloseButton();
			buttons.add(this.cancelOrCloseButton);
		}

		return makeButtonPanel(buttons);
	}

	public boolean isOk() {
		return wasConfirmed();
	}

	public Set<String> getSelectedItems() {
		// Returns the field itself rather than a copy, so it reflects the boxes as they last
		// changed.
		return selectedItems;
	}
}
