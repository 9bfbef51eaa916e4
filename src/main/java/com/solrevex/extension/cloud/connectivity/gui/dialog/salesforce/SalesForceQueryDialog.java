package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce;

import com.solrevex.extension.cloud.connectivity.gui.dialog.ComponentCard;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.event.SalesForceQueryEvent;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.event.SalesForceQueryEventListener;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.SalesForceQueryFilterTableModel;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.SalesForceQuerySortTableModel;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceTools;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.AtomicExpression;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.OrderBy;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.properties.tablepanel.TablePanel;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceActionAdapter;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.ButtonBarCardPanel;
import com.solrevex.gui.tools.components.CardSelectionEvent;
import com.solrevex.gui.tools.components.CardSelectionListener;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.TextType;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.LanguageAwareCompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Shows the simple and advanced GUI to edit a Salesforce SOQL query with the {@link
 * SalesForceAdvancedQueryModel} and {@link SalesForceSimpleQueryModel}.
 *
 * The dialog is modal and needs to be confirmed to apply the changes to the underlying models.
 */
public class SalesForceQueryDialog extends ButtonDialog {

	private static final long serialVersionUID = -4916352250838111629L;
	private static final String SIMPLE_PANEL = "SIMPLE";
	private static final String ERROR_PANEL = "ERROR";
	private static final ImageIcon WARNING_ICON = SwingTools
			.createIcon("24/" + I18N.getGUIMessage("gui.dialog.salesforce.query.warning.icon"));
	private static final ImageIcon INFO_ICON = SwingTools
			.createIcon("24/" + I18N.getGUIMessage("gui.dialog.salesforce.query.info.icon"));
	private static final ImageIcon ERROR_ICON = SwingTools
			.createIcon("24/" + I18N.getGUIMessage("gui.dialog.salesforce.query.error.icon"));
	private static final ImageIcon VALID_ICON = SwingTools
			.createIcon("24/" + I18N.getGUIMessage("gui.dialog.salesforce.query.valid.icon"));
	private static final Dimension DIMENSION_OBJECT = new Dimension(365, 30);
	private static final Dimension DIMENSION_FIELDS = new Dimension(355, 25);
	private static final Dimension DIMENSION_OPERATOR = new Dimension(80, 25);
	private static final Dimension DIMENSION_VALUE = new Dimension(250, 25);
	private static final Dimension DIMENSION_FIELD_LIST = new Dimension(363, 100);
	private static final Dimension DIMENSION_FIELD_BUTTON = new Dimension(80, 100);
	private static final Dimension DIMENSION_LIMIT = new Dimension(80, 30);

	private ButtonBarCardPanel buttonBarCardPanel;
	private SalesForceSimpleQueryModel simpleModel;
	private SalesForceAdvancedQueryModel advancedModel;
	private SalesforceQueryController controller;

	private CardLayout cardLayout;
	private JPanel simpleGUIPanel;
	/**
	 * Message on the ERROR card of the simple area. It is separate from errorSimpleLabel below the
	 * simple form and from parseResultLabel below the query editor.
	 */
	private JLabel errorLabel;
	private ItemListener objectItemListener;
	private CardSelectionListener tabSelectionListener;
	private DocumentListener updateListener;
	// advanced GUI
	private RSyntaxTextArea queryTextArea;
	// simple GUI
	private JComboBox<String> objectComboBox;
	private JList<String> listFieldsAvailable;
	private JList<String> listFieldsSelected;
	private JCheckBox limitCheckbox;
	private JTextField limitField;
	private JRadioButton radioButtonAND;
	private JRadioButton radioButtonOR;
	private SalesForceQueryFilterTableModel filterModel;
	private SalesForceQuerySortTableModel sortModel;
	private JLabel parseResultLabel;
	private JLabel errorSimpleLabel;
	private JScrollPane simpleScrollPane;


	/**
	 * Create the Salesforce SOQL query dialog and initializes all GUI items.
	 * It then adapts and listens to the given models.
	 *
	 * @param simpleModel   the model for simple GUI
	 * @param advancedModel the model for advanced GUI
	 * @param operator      the operator to which the model belongs
	 */
	public SalesForceQueryDialog(SalesForceSimpleQueryModel simpleModel, SalesForceAdvancedQueryModel advancedModel,
								 Operator operator) {
		// Modal dialog; the models change only through the controller, and the OK action confirms.
		super("salesforce.query", true);
		this.simpleModel = simpleModel;
		this.advancedModel = advancedModel;
		// The controller must exist before setupGUI, because the filter and sort table models and
		// the tab listener use it.
		this.controller = new SalesforceQueryController(simpleModel, advancedModel, this, operator);

		setupGUI();
		// Runs after setupGUI, since it needs all widgets. The model listeners are registered
		// afterwards, so they only react to later changes.
		adaptGUIToQuery();
		this.simpleModel.registerEventListener(new SalesForceQueryEventListener() {
			@Override
			public void modelChanged(SalesForceQueryEvent e) {
				adaptGUIToQuery();
			}
		});
		this.advancedModel.registerEventListener(new SalesForceQueryEventListener() {
			@Override
			public void modelChanged(SalesForceQueryEvent e) {
				// Deferred to the event queue, unlike the simple model listener, so the text area
				// is rewritten only after the current event has finished. A Swing document refuses
				// changes while it is still notifying its listeners, and a direct setText would
				// run into that if the model change were fired from inside such a notification.
				SwingUtilities.invokeLater( new Runnable() {
					@Override
					public void run() {
						adaptAdvancedGUIToQuery();
					}
				});
			}
		});
	}

	/**
	 * Compiles all GUI items of the simple and advanced GUI into the panel and then sets it to the
	 * main dialog.
	 */
	private void setupGUI() {
		simpleGUIPanel = setupSimpleGUI();
		//makes it scaleable
		simpleScrollPane = new ExtendedJScrollPane(simpleGUIPanel);
		//removes border of the scroll pane
		simpleScrollPane.setBorder(null);
		JPanel simplePanel = new JPanel(new BorderLayout());
		simplePanel.add(simpleScrollPane, BorderLayout.CENTER);
		errorSimpleLabel = new JLabel();
		//give it the height of an button at least
		errorSimpleLabel.setMinimumSize(new Dimension(50, 30));
		errorSimpleLabel.setPreferredSize(new Dimension(50, 30));

		JPanel errorMesagePanel = new JPanel();
		errorMesagePanel.setLayout(new GridBagLayout());
		GridBagConstraints ebc = new GridBagConstraints();

		JPanel innerErrorPanel = new JPanel();
		innerErrorPanel.setLayout(new GridBagLayout());
		GridBagConstraints ibc = new GridBagConstraints();
		ibc.weightx = 1;
		ibc.fill = GridBagConstraints.HORIZONTAL;
		ibc.insets = new Insets(0, 0, 0, 0);
		innerErrorPanel.add(errorSimpleLabel, ibc);
		innerErrorPanel.setOpaque(true);
		innerErrorPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));

		ebc.gridx = 0;
		ebc.weightx = 1;
		ebc.fill = GridBagConstraints.HORIZONTAL;
		//most of the sides are controlled by the innerErrorPanel
		ebc.insets = new Insets(2, 5, 2, 5);
		errorMesagePanel.add(innerErrorPanel, ebc);
		simplePanel.add(errorMesagePanel, BorderLayout.SOUTH);

		JPanel advancedGUIPanel = setupAdvancedGUI();

		buttonBarCardPanel = new ButtonBarCardPanel();
		buttonBarCardPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		buttonBarCardPanel.addCard(new ComponentCard("simple_salesforce_editor"), simplePanel);
		buttonBarCardPanel.addCard(new ComponentCard("advanced_salesforce_editor"), advancedGUIPanel);
		// Index 1 is the advanced card, the second one added. The selection listener is not
		// attached yet, so this does not reach toggleGUIMode. switchToInitialGUI below decides the
		// card that is actually shown first.
		buttonBarCardPanel.setSelectedCard(1);
		tabSelectionListener = new CardSelectionListener() {
			@Override
			public void cardSelected(CardSelectionEvent e) {
				// Every tab change from the user goes through the controller. Card changes made by
				// the controller itself detach this listener first, see switchToSimpleGUI and
				// switchToAdvancedGUI.
				controller.toggleGUIMode();
			}
		};
		buttonBarCardPanel.addCardSelectionListener(tabSelectionListener);
		layoutDefault(buttonBarCardPanel, new AbstractButton[]{makeOkButton("ok"), makeCancelButton()});
		setDefaultSize(11);
		setLocationRelativeTo(ApplicationFrame.getApplicationFrame());
		controller.switchToInitialGUI();
	}

	/**
	 * Defines the layout of the simple GUI panel and the placing of the elements
	 *
	 * @return the self contained JPanel containing the simple GUI
	 */
	private JPanel setupSimpleGUI() {
		// upper part of simple dialog
		JPanel panel = new JPanel();
		cardLayout = new CardLayout();
		// CardLayout initially shows the first card added, so the ERROR card is visible until a
		// show() call selects another.
		panel.setLayout(cardLayout);

		// add card for error messages
		JPanel errorPanel = new JPanel();
		errorPanel.setLayout(new BorderLayout());
		errorLabel = new JLabel();
		errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorPanel.add(errorLabel, BorderLayout.CENTER);
		panel.add(errorPanel, ERROR_PANEL);

		// add card for simple panel
		JPanel simplePanel = new JPanel();
		simplePanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(simplePanel, SIMPLE_PANEL);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 10, 0, 10);
		simplePanel.add(new JLabel(I18N.getGUIMessage("gui.dialog.salesforce.simple.object.label")), gbc);

		objectComboBox = new JComboBox<>();
		// Adds type-ahead to the combo box, so objects can be picked by typing their name.
		AutoCompleteDecorator.decorate(objectComboBox);
		objectItemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Each selection change also fires a DESELECTED event for the old item; only the
				// new selection resets the field lists.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// reset fields if object is selected
					updateAvailableFieldsList(true);
				}
			}
		};
		objectComboBox.addItemListener(objectItemListener);
		objectComboBox.setMinimumSize(DIMENSION_OBJECT);
		objectComboBox.setMaximumSize(DIMENSION_OBJECT);
		objectComboBox.setPreferredSize(DIMENSION_OBJECT);
		gbc.gridy++;
		simplePanel.add(objectComboBox, gbc);


		// fields table
		JPanel outerFieldPanel = new JPanel();
		setupFieldsGUI(outerFieldPanel);
		// filter table
		JPanel outerFilterPanel = new JPanel();
		setupFilterGUI(outerFilterPanel);
		// sort table
		JPanel outerSortPanel = new JPanel();
		setupSortingGUI(outerSortPanel);

		//panel stacking the field, filter and sort panels
		JPanel innerGridPanel = new JPanel();
		innerGridPanel.setLayout(new GridBagLayout());
		GridBagConstraints igc = new GridBagConstraints();
		igc.gridx = 0;
		igc.gridy = 0;
		igc.weightx = 1.0;
		igc.weighty = 1.0;
		igc.fill = GridBagConstraints.BOTH;
		igc.anchor = GridBagConstraints.WEST;
		igc.insets = new Insets(0, 5, 0, 0);
		innerGridPanel.add(outerFieldPanel, igc);

		igc.gridy++;
		igc.anchor = GridBagConstraints.CENTER;
		igc.insets = new Insets(0, 0, 0, 0);
		innerGridPanel.add(outerFilterPanel, igc);

		igc.gridy++;
		innerGridPanel.add(outerSortPanel, igc);


		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 3;
		gbc.insets = new Insets(5, 5, 5, 5);
		simplePanel.add(innerGridPanel, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		limitCheckbox = new JCheckBox(I18N.getGUIMessage("gui.dialog.salesforce.simple.limit.label"));

		limitCheckbox.setMinimumSize(DIMENSION_FIELDS);
		limitCheckbox.setMaximumSize(DIMENSION_FIELDS);
		limitCheckbox.setPreferredSize(DIMENSION_FIELDS);
		limitCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The limit text is only editable while the checkbox is ticked.
				limitField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
			}
		});

		simplePanel.add(limitCheckbox, gbc);

		limitField = new JTextField();
		limitField.setText("1000");
		limitField.setEnabled(false);
		limitField.setPreferredSize(DIMENSION_LIMIT);
		limitField.setMinimumSize(DIMENSION_LIMIT);
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 15, 0, 0);
		simplePanel.add(limitField, gbc);

		// add a bottom filler to move the complete panel to top
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);
		simplePanel.add(new JLabel(), gbc);

		return panel;
	}

	/**
	 * Defines the layout of the simple field panel
	 *
	 * @param fieldOuterPanel the panel to layout
	 */
	private void setupFieldsGUI(JPanel fieldOuterPanel) {
		fieldOuterPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 0, 5, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;

		fieldOuterPanel.add(new JLabel(I18N.getGUIMessage("gui.dialog.salesforce.simple.fields_available.label")), gbc);
		gbc.gridx = 2;
		fieldOuterPanel.add(new JLabel(I18N.getGUIMessage("gui.dialog.salesforce.simple.fields_selected.label")), gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.WEST;
		listFieldsAvailable = new JList<>();
		listFieldsAvailable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2) {
					int index = listFieldsAvailable.locationToIndex(e.getPoint());
					// An index of -1 means the list is empty.
					if (index < 0) {
						return;
					}
					// locationToIndex returns the nearest cell even for clicks in the empty area
					// below the last entry. The bounds check makes a double-click there do
					// nothing.
					if (!listFieldsAvailable.getCellBounds(index, index).contains(e.getX(), e.getY())) {
						return;
					}
					String field = listFieldsAvailable.getModel().getElementAt(index);
					((DefaultListModel<String>) listFieldsSelected.getModel()).addElement(field);
					updateAvailableFieldsList(false);
				}
			}
		});
		JScrollPane scrollPaneAvailable = new ExtendedJScrollPane(listFieldsAvailable);
		scrollPaneAvailable.setMinimumSize(DIMENSION_FIELD_LIST);
		scrollPaneAvailable.setMaximumSize(DIMENSION_FIELD_LIST);
		scrollPaneAvailable.setPreferredSize(DIMENSION_FIELD_LIST);
		fieldOuterPanel.add(scrollPaneAvailable, gbc);

		// create add and remove buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstraints bpc = new GridBagConstraints();
		ResourceAction addAction = new ResourceAction(true, "salesforce.fields.add") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// Only entries from the available list can be added, and that list excludes
				// selected fields, so each field appears at most once.
				for (String selected : listFieldsAvailable.getSelectedValuesList()) {
					((DefaultListModel<String>) listFieldsSelected.getModel()).addElement(selected);
				}
				updateAvailableFieldsList(false);
			}
		};
		ResourceAction removeAction = new ResourceAction(true, "salesforce.fields.remove") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				for (String selected : listFieldsSelected.getSelectedValuesList()) {
					((DefaultListModel<String>) listFieldsSelected.getModel()).removeElement(selected);
				}
				updateAvailableFieldsList(false);
			}
		};
		JButton addButton = new JButton(addAction);
		bpc.gridx = 0;
		bpc.gridy = 0;
		bpc.anchor = GridBagConstraints.SOUTH;
		buttonPanel.add(addButton, bpc);
		JButton removeButton = new JButton(removeAction);
		bpc.gridy++;
		bpc.anchor = GridBagConstraints.NORTH;
		buttonPanel.add(removeButton, bpc);
		gbc.gridx = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5, 10, 5, 10);
		//fix size so that the layouting respect size of button
		buttonPanel.setMinimumSize(DIMENSION_FIELD_BUTTON);
		buttonPanel.setMaximumSize(DIMENSION_FIELD_BUTTON);
		buttonPanel.setPreferredSize(DIMENSION_FIELD_BUTTON);
		fieldOuterPanel.add(buttonPanel, gbc);

		// create field panel for selected fields
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 5, 5);
		listFieldsSelected = new JList<>();
		listFieldsSelected.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2) {
					int index = listFieldsSelected.locationToIndex(e.getPoint());
					if (index < 0) {
						return;
					}
					if (!listFieldsSelected.getCellBounds(index, index).contains(e.getX(), e.getY())) {
						return;
					}
					String field = listFieldsSelected.getModel().getElementAt(index);
					((DefaultListModel<String>) listFieldsSelected.getModel()).removeElement(field);
					updateAvailableFieldsList(false);
				}
			}
		});
		JScrollPane scrollPaneSelected = new ExtendedJScrollPane(listFieldsSelected);
		scrollPaneSelected.setMinimumSize(DIMENSION_FIELD_LIST);
		scrollPaneSelected.setMaximumSize(DIMENSION_FIELD_LIST);
		scrollPaneSelected.setPreferredSize(DIMENSION_FIELD_LIST);
		fieldOuterPanel.add(scrollPaneSelected, gbc);
	}

	/**
	 * Defines the layout of the simple filter table and button and the placings of the element.
	 * Sets the outerFilterPanel to that layout.
	 *
	 * @param outerFilterPanel all GUI elements for filter are added here
	 */
	private void setupFilterGUI(JPanel outerFilterPanel) {
		filterModel = new SalesForceQueryFilterTableModel(controller);
		filterModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// table structure changed
				if (e.getFirstRow() == -1) {
					// update table and painting
					SalesForceQueryDialog.this.revalidate();
					SalesForceQueryDialog.this.repaint();
				}
			}
		});
		TablePanel innerFilterPanel = new TablePanel(filterModel, false, true);
		innerFilterPanel.setFillerMode(TablePanel.FillerMode.IN_BETWEEN);
		innerFilterPanel.setDimensionConstraints(DIMENSION_FIELDS, DIMENSION_OPERATOR, DIMENSION_VALUE);
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new BorderLayout());

		JButton addFilterRowButton = new JButton(new ResourceAction("salesforce.query.add_filter") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				innerFilterPanel.getModel().appendRow();
			}
		});

		JPanel filterButtonPanel = new JPanel();
		filterButtonPanel.setLayout(new GridBagLayout());
		ButtonGroup logicRadioButtonGroup = new ButtonGroup();
		// The action does nothing on purpose: the AND/OR state is read on demand through
		// isWhereLogicSetToAnd.
		radioButtonAND = new JRadioButton(new ResourceActionAdapter(true, "salesforce.query.radio_and") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		radioButtonAND.setSelected(true);
		radioButtonOR = new JRadioButton(new ResourceActionAdapter(true, "salesforce.query.radio_or") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		logicRadioButtonGroup.add(radioButtonAND);
		logicRadioButtonGroup.add(radioButtonOR);

		GridBagConstraints fbc = new GridBagConstraints();
		JLabel labelLogic = new JLabel(
				I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.filters.logic.title"));
		labelLogic.setToolTipText(
				I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.filters.logic.tip"));
		fbc.gridx = 0;
		fbc.weightx = 0;
		fbc.fill = GridBagConstraints.HORIZONTAL;
		fbc.insets = new Insets(5, 5, 5, 5);
		filterButtonPanel.add(labelLogic, fbc);
		fbc.gridx++;
		filterButtonPanel.add(radioButtonAND, fbc);
		fbc.gridx++;
		filterButtonPanel.add(radioButtonOR, fbc);
		fbc.weightx = 1;
		fbc.gridx++;
		filterButtonPanel.add(Box.createHorizontalBox(), fbc);
		fbc.weightx = 0;
		fbc.gridx++;
		filterButtonPanel.add(addFilterRowButton, fbc);


		filterPanel.add(innerFilterPanel, BorderLayout.CENTER);
		outerFilterPanel.setLayout(new BorderLayout());
		outerFilterPanel.add(filterPanel, BorderLayout.CENTER);
		outerFilterPanel.add(filterButtonPanel, BorderLayout.SOUTH);
		outerFilterPanel.setBorder(
				BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
						I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.filters.title")));
	}

	/**
	 * Defines the layout of the simple sort table and button and the placings of the element.
	 * Sets the outerSortPanel to that layout.
	 *
	 * @param outerSortPanel all GUI elements for sorting are added here
	 */
	private void setupSortingGUI(JPanel outerSortPanel) {
		sortModel = new SalesForceQuerySortTableModel(controller);
		TablePanel innerSortPanel = new TablePanel(sortModel, false, true);
		innerSortPanel.setFillerMode(TablePanel.FillerMode.IN_BETWEEN);
		innerSortPanel.setDimensionConstraints(DIMENSION_FIELDS, DIMENSION_OPERATOR);
		sortModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Same rule as the filter table: only structure changes, with first row -1, cause
				// a relayout.
				if (e.getFirstRow() == -1) {
					SalesForceQueryDialog.this.revalidate();
					SalesForceQueryDialog.this.repaint();
				}
			}
		});
		JPanel sortPanel = new JPanel();
		sortPanel.setLayout(new BorderLayout());

		JButton addSortRowButton = new JButton(new ResourceAction("salesforce.query.add_sort") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				innerSortPanel.getModel().appendRow();
			}
		});

		JPanel sortButtonPanel = new JPanel();
		sortButtonPanel.setLayout(new GridBagLayout());
		GridBagConstraints fbc = new GridBagConstraints();
		fbc.gridx = 0;
		fbc.weightx = 1;
		fbc.fill = GridBagConstraints.HORIZONTAL;
		fbc.insets = new Insets(5, 5, 5, 5);
		sortButtonPanel.add(Box.createHorizontalBox(), fbc);
		fbc.gridx++;
		fbc.weightx = 0;
		sortButtonPanel.add(addSortRowButton, fbc);

		sortPanel.add(innerSortPanel, BorderLayout.CENTER);
		outerSortPanel.setLayout(new BorderLayout());
		outerSortPanel.add(sortPanel, BorderLayout.CENTER);
		outerSortPanel.add(sortButtonPanel, BorderLayout.SOUTH);
		outerSortPanel.setBorder(
				BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
						I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.salesforce.simple.order.title")));
	}

	/**
	 * Defines the layout of the advanced query panel and the placings of the GUI elements
	 *
	 * @return the self contained Panel for the advanced GUI
	 */
	private JPanel setupAdvancedGUI() {
		JPanel advancedPanel = new JPanel();
		parseResultLabel = new JLabel();

		queryTextArea = new RSyntaxTextArea(new RSyntaxDocument(TextType.SQL.getSyntaxIdentifier()));
		// The initial text is set before the document listener is attached at the end of this
		// setup, so loading the model's query does not schedule a syntax check.
		queryTextArea.setText(advancedModel.getQuery());
		queryTextArea.setWrapStyleWord(true);
		queryTextArea.setLineWrap(true);

		CompletionProvider provider = new LanguageAwareCompletionProvider(
				new DefaultCompletionProvider(SalesforceTools.getBasicSOQLDialect()));
		AutoCompletion ac = new AutoCompletion(provider);
		ac.install(queryTextArea);

		// right after changing the text shows the new validity
		ResourceAction updateAction = new ResourceAction(true, "salesforce.query.update") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				checkAdvancedQuerySyntax();
			}
		};
		// small delay to limit update on every new character typed
		updateListener = new DocumentListener() {

			private Timer updateTimer = new Timer(500, updateAction);

			// ensure just one trigger
			{
				updateTimer.setRepeats(false);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				// Restart rather than start: every edit pushes the check back. A burst of typing
				// therefore produces one check, 500 ms after the last change. The Swing timer
				// fires on the event thread, so the check may touch the label directly.
				updateTimer.restart();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateTimer.restart();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateTimer.restart();
			}
		};
		queryTextArea.getDocument().addDocumentListener(updateListener);
		advancedPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 5, 0);
		gbc.gridwidth = 2;
		advancedPanel.add(new ExtendedJScrollPane(queryTextArea), gbc);

		gbc.gridy++;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 0, 5, 5);
		advancedPanel.add(parseResultLabel, gbc);
		return advancedPanel;
	}

	/**
	 * Checks connection before showing the simple panel
	 */
	private void checkSimplePanel() {
		// A query that the simple form cannot express takes precedence over any connection state.
		if (!simpleModel.isSimpleQuery()) {
			showErrorPanel(I18N.getGUIMessage("gui.dialog.salesforce.query.no_simple_query.label"));
			return;
		}
		// Checked before availability, so that a connection still being set up shows an info
		// message rather than the no-connection error.
		if (controller.isConnecting()) {
			showInfoPanel(I18N.getGUIMessage("gui.dialog.salesforce.query.connecting.label"));
		} else if (!controller.isConnectionAvailable()) {
			showErrorPanel(I18N.getGUIMessage("gui.dialog.salesforce.query.no_connection.label"));
		} else {
			showSimplePanel();
		}
	}

	/**
	 * Shows panel with appropriate info message
	 */
	private void showInfoPanel(String infoMessage) {
		errorLabel.setText(infoMessage);
		errorLabel.setIcon(INFO_ICON);
		cardLayout.show(simpleGUIPanel, ERROR_PANEL);
	}

	/**
	 * Shows panel with appropriate error message
	 *
	 * @param errorMessage the error message to present
	 */
	private void showErrorPanel(String errorMessage) {
		errorLabel.setText(errorMessage);
		errorLabel.setIcon(WARNING_ICON);
		cardLayout.show(simpleGUIPanel, ERROR_PANEL);
	}

	/**
	 * Simply shows the simple panel
	 */
	private void showSimplePanel() {
		cardLayout.show(simpleGUIPanel, SIMPLE_PANEL);
	}

	/**
	 * Updates the simple GUI to the simple model and shows the matching simple panel card.
	 */
	private void adaptGUIToQuery() {
		// update simple panel
		if (simpleModel.isSimpleQuery() && controller.isConnectionAvailable()) {
			adaptSimpleGUIToQuery();
		}
		checkSimplePanel();
	}

	/**
	 * Sets all simple GUI items to the simple model
	 */
	private void adaptSimpleGUIToQuery() {
		String object = simpleModel.getObject();
		objectComboBox.setSelectedItem(object);

		List<String> fields = simpleModel.getFields();
		DefaultListModel<String> listModel = new DefaultListModel<>();
		for (String field : fields) {
			listModel.addElement(field);
		}
		listFieldsSelected.setModel(listModel);
		updateAvailableFieldsList(false);

		List<AtomicExpression> filters = simpleModel.getFilters();
		filterModel.setExpressions(filters);
		// Inside the ButtonGroup, setSelected(false) never clears a selection. Only the call
		// passing true takes effect, and if the model reports false for both, the previous choice
		// stays.
		radioButtonAND.setSelected(simpleModel.isAndCondition());
		radioButtonOR.setSelected(simpleModel.isOrCondition());

		List<OrderBy> sorting = simpleModel.getSorting();
		sortModel.setSorting(sorting);

		// -1 is the model's marker for no limit.
		boolean limited = simpleModel.getLimit() != -1;
		limitField.setEnabled(limited);
		limitCheckbox.setSelected(limited);
		// Without a limit the field keeps its previous text, the initial "1000", so ticking the
		// checkbox again shows that value.
		if (limited) {
			limitField.setText(String.valueOf(simpleModel.getLimit()));
		}
	}

	/**
	 * Updates the list of available fields to match the current object
	 *
	 * @param resetSelected
	 * 		Resets the list of selected fields
	 */
	private void updateAvailableFieldsList(boolean resetSelected) {
		// With nothing selected, String.valueOf yields the text "null", and that text is what gets
		// looked up.
		String object = String.valueOf(objectComboBox.getSelectedItem());
		List<String> fields = controller.getMappingObjectToFields(object);
		List<String> selectedFields = new LinkedList<>();
		for (int i = 0; i < listFieldsSelected.getModel().getSize(); i++) {
			selectedFields.add(listFieldsSelected.getModel().getElementAt(i));
		}

		DefaultListModel<String> listModel = new DefaultListModel<>();
		if (fields != null) {
			// Sorts the list returned by the controller in place, so that list must be modifiable.
			Collections.sort(fields);
			for (String field : fields) {
				// When keeping the selection, fields already in the selected list are left out, so
				// adding them again cannot create duplicates. On reset every field is listed and
				// the selected list is emptied below.
				if (!resetSelected) {
					// skip already selected fields
					if (!selectedFields.contains(field)) {
						listModel.addElement(field);
					}
				} else {
					listModel.addElement(field);
				}
			}
		}
		listFieldsAvailable.setModel(listModel);
		if (resetSelected) {
			listFieldsSelected.setModel(new DefaultListModel<String>());
		}
	}

	/**
	 * Sets all advanced GUI elements based on the current advanced model.
	 */
	private void adaptAdvancedGUIToQuery() {
		//disable listener, since it will correct the query once again
		queryTextArea.getDocument().removeDocumentListener(updateListener);

		queryTextArea.setText(advancedModel.getQuery());

		//reattach listener
		queryTextArea.getDocument().addDocumentListener(updateListener);
		// Cleared rather than rechecked. With the listener detached, loading this text scheduled
		// no syntax check, so a result left over from the previous text would no longer apply.
		parseResultLabel.setText("");
		parseResultLabel.setIcon(null);

	}

	/**
	 * Checks the Salesforce SOQL syntax of the query from the advanced panel.
	 * Is used for the advanced query panel to have an instant feedback on the correctness of the
	 * query. Sets the appropriate text in the parseResultLabel.
	 */
	private void checkAdvancedQuerySyntax() {
		try {
			// Validity is reported through InvalidSOQLQuery, whose message goes into the label.
			SOQLQuery.isValidQuery(queryTextArea.getText(), true);
			parseResultLabel.setText(
					I18N.getGUIMessage("gui.dialog.salesforce.query.valid.label"));
			parseResultLabel.setIcon(VALID_ICON);
		} catch (InvalidSOQLQuery e1) {
			parseResultLabel.setText(I18N.getGUIMessage("gui.dialog.salesforce.query.invalid.label", e1.getMessage()));
			parseResultLabel.setIcon(WARNING_ICON);
		}
	}

	/**
	 * Called by the controller to switch to simple panel
	 */
	protected void switchToSimpleGUI() {
		// check if simple query is possible even with advanced query
		checkSimplePanel();

		// update GUI without feedback about it to prevent loop
		buttonBarCardPanel.removeCardSelectionListener(tabSelectionListener);
		// Index 0 is the simple card, matching the order of addCard in setupGUI.
		buttonBarCardPanel.setSelectedCard(0);
		buttonBarCardPanel.addCardSelectionListener(tabSelectionListener);
	}

	/**
	 * Called by the controller to switch to advanced panel
	 */
	protected void switchToAdvancedGUI() {
		// update GUI without feedback about it to prevent loop
		buttonBarCardPanel.removeCardSelectionListener(tabSelectionListener);
		buttonBarCardPanel.setSelectedCard(1);
		buttonBarCardPanel.addCardSelectionListener(tabSelectionListener);
	}

	/**
	 * Get the int from the limit field or null if not an integer
	 *
	 * @return the int value of limit, -1 if no limit is set, or null if not an integer
	 */
	protected Integer getLimitOrNull() {
		if (!limitCheckbox.isSelected()) {
			return -1;
		}
		try {
			return Integer.parseInt(limitField.getText());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Checks if the AND radio button is selected
	 *
	 * @return true if AND is set, else OR is set
	 */
	protected boolean isWhereLogicSetToAnd() {
		return radioButtonAND.isSelected();
	}

	/**
	 * Get the selected fields from the simple GUI field list
	 *
	 * @return the list of fields which were chosen
	 */
	protected List<String> getSelectedFields() {
		List<String> fields = new LinkedList<>();
		for (int i = 0; i < listFieldsSelected.getModel().getSize(); i++) {
			fields.add(listFieldsSelected.getModel().getElementAt(i));
		}
		return fields;
	}

	/**
	 * Get the selected object from the simple GUI combo box
	 *
	 * @return the selected object
	 */
	protected String getSelectedObject() {
		// Like updateAvailableFieldsList, this returns the text "null" when nothing is selected.
		return String.valueOf(objectComboBox.getSelectedItem());
	}

	/**
	 * Used by the controller to update the simple model filters
	 *
	 * @return list of filters of the simple panel table
	 */
	protected List<AtomicExpression> getFilters() {
		return filterModel.getExpressions();
	}

	/**
	 * Used by the controller to update the simple model sorting
	 *
	 * @return the list of sorting of the sorting table
	 */
	protected List<OrderBy> getSorting() {
		return sortModel.getSorting();
	}

	/**
	 * Used by the controller to update the advanced model
	 *
	 * @return the text of the advanced GUI
	 */
	protected String getAdvancedQuery() {
		return queryTextArea.getText();
	}

	/**
	 * Creates the ok button which checks the current query, updates the advanced query and
	 * confirms the dialog if no error occurred. Otherwise the error is shown under the simple GUI.
	 *
	 * @param i18nKey the i18n key of the button action
	 * @return the button with the added action
	 */
	@Override
	protected JButton makeOkButton(String i18nKey) {
		Action okAction = new ResourceAction(i18nKey) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// With a connection the controller validates first, and the advanced query is
				// rebuilt only if there is no error. Without a connection, the advanced mode
				// accepts the typed text without validation, while the simple mode refuses.
				String errorMessage;
				if (controller.isConnectionAvailable()) {
					errorMessage = controller.getErrorMessageOrNull();
					if (errorMessage == null) {
						controller.updateAdvancedQuery();
					}
				} else if (controller.isSimpleGUIMode()) {
					//in simple GUI we cannot assume connection was active before
					errorMessage = I18N
							.getErrorMessage("error.salesforce.simple_dialog.ok_no_connection.label");
				} else {
					// no connection in advanced GUI, take advanced query
					controller.updateAdvancedQuery();
					errorMessage = null;
				}
				// Called on success too, so that a stale error under the simple form is replaced
				// by the valid message.
				showSimpleError(errorMessage);
				if (errorMessage != null) {
					return;
				}
				// update confirmation, as everything was successful
				wasConfirmed = true;
				ok();
			}
		};
		JButton button = new JButton(okAction);
		button.setMnemonic(I18N.getMessage(I18N.getGUIBundle(), "gui.action.simple_salesforce_ok.mne").charAt(0));
		return button;
	}

	/**
	 * Presents the error message under the simple GUI table.
	 *
	 * @param errorMessage the error to show
	 */
	protected void showSimpleError(String errorMessage) {
		// null means no error and shows the valid message; any other text is shown with the error
		// icon and also as a tooltip, so long messages stay readable.
		if (errorMessage == null) {
			errorSimpleLabel.setIcon(VALID_ICON);
			errorSimpleLabel.setText(I18N.getMessage(I18N.getGUIBundle(),
					"gui.dialog.salesforce.simple.query_valid.label"));
			errorSimpleLabel.setToolTipText(null);
		} else {
			errorSimpleLabel.setIcon(ERROR_ICON);
			errorSimpleLabel.setText(errorMessage);
			errorSimpleLabel.setToolTipText(errorMessage);
		}
	}


	/**
	 * Presents the error message under the advanced GUI.
	 *
	 * @param errorMessage the error to show
	 */
	protected void showAdvancedError(String errorMessage) {
		parseResultLabel.setText(errorMessage);
		parseResultLabel.setIcon(ERROR_ICON);
	}

	/**
	 * Gets the list of available objects and sets it for the simple combobox.
	 * In simple GUI mode the simple GUI is adapted to the simple model as well.
	 *
	 * @param objects the available objects
	 */
	protected void setGlobalObjects(List<String> objects) {
		// The list is copied into a Vector, so objects must not be null.
		objectComboBox.setModel(new DefaultComboBoxModel<>(new Vector<>(objects)));
		if (controller.isSimpleGUIMode()) {
			String object = simpleModel.getObject();
			// delete old listener to prevent it updating available fields
			// use valid combination of object and fields provided by query
			objectComboBox.removeItemListener(objectItemListener);
			objectComboBox.setSelectedItem(object);
			objectComboBox.addItemListener(objectItemListener);
			// The object is already selected here, so the setSelectedItem inside
			// adaptSimpleGUIToQuery changes nothing and fires no SELECTED event. The fields from
			// the model are therefore kept rather than reset.
			adaptSimpleGUIToQuery();
		}
	}
}
