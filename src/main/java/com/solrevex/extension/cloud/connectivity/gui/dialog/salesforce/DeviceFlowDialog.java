/*
 * Runs a modal Swing dialog that walks the user through a device authorization login, keeping all
 * progress in a DeviceFlow model that it shares with whoever opened it. The init button stores the
 * endpoint and client id in the model and asks it for a verification link and code. The refresh
 * button asks the model to poll the status. Each button disables the controls, runs its network
 * call in a ProgressThread, and posts the result back through SwingUtilities.invokeLater, where
 * updateControls redraws fields and buttons from the model's step. When polling reaches COMPLETED
 * the dialog hides itself, which releases the caller's modal wait.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce;

import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.DeviceFlow;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Popup window to perform the OAuth 2.0 Device Flow to Salesforce.
 */
public class DeviceFlowDialog extends JDialog {

    /**
     * HTML lets the JLabel wrap the text. The init worker puts this hint back after every request
     * that throws no IOException, so a successful retry replaces an earlier error label.
     */
    private static final String DEFAULT_INIT_HINT = "<html>Enter the client id of the connected app to initiate the OAuth&nbsp;2.0 authentication flow.</html>";
    /**
     * The refresh worker restores this hint after a poll that throws no IOException.
     */
    private static final String DEFAULT_REFRESH_HINT = "<html>After entering the code, refresh this dialog to complete the authentication flow.</html>";
    /**
     * Shared with the opener, which reads its step, endpoint, client id and refresh token once the
     * modal dialog returns. It is transient, so it is skipped if the dialog is serialized.
     */
    private final transient DeviceFlow flow;

    /**
     * Prefilled from the model and read again on every init click, so the user may change the
     * endpoint before starting.
     */
    private final JTextField endpoint;
    private final JTextField clientIdInput;
    private final JButton initButton;
    private final JLabel initHint;
    private final JTextField verificationLink;
    private final JButton copyLinkButton;

    /**
     * Read-only; only updateControls fills it, from the model.
     */
    private final JTextField verificationCode;
    private final JButton copyCodeButton;

    private final JButton refreshButton;
    private final JLabel refreshHint;

    /**
     * Constructor.
     *
     * @param owner
     *            the parent's dialog
     * @param flow
     *            the model holding the device flow authentication status
     */
    public DeviceFlowDialog(final JDialog owner, final DeviceFlow flow) {
        // The true flag makes the dialog modal, so the opener's setVisible(true) blocks until the
        // dialog is hidden or closed.
        super(owner, "OAuth 2.0 Device Flow", true);
        this.flow = flow;

        endpoint = new JTextField(flow.getEndpoint());
        clientIdInput = new JTextField();
        initButton = createInitButton();
        initHint = new JLabel(DEFAULT_INIT_HINT);

        verificationLink = new JTextField();
        // Each copy button is bound to the text field whose current content it copies.
        copyLinkButton = createCopyButton("salesforce.copy_link", verificationLink);

        verificationCode = new JTextField();
        copyCodeButton = createCopyButton("salesforce.copy_code", verificationCode);

        refreshButton = createRefreshButton();
        refreshHint = new JLabel(DEFAULT_REFRESH_HINT);

        // Must run after every component field is assigned, because it places and configures them.
        setupLayout();

        // Sets a fixed preferred size of 500 by 350, which pack then applies.
        setPreferredSize(new Dimension(500, 350));
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Creates the init button.
     *
     * @return the button
     */
    private JButton createInitButton() {
        return new JButton(new ResourceAction(true, "salesforce.init_device_flow") {

            @Override
            public void actionPerformed(final ActionEvent event) {
                // Both values are read here on the event thread, so the worker never touches Swing
                // components itself.
                String url = endpoint.getText();
                String id = clientIdInput.getText();
                ProgressThread worker = new ProgressThread("salesforce.init_device_flow") {

                    @Override
                    public void run() {
                        // Starts from the default hint, so an error label from an earlier attempt
                        // is cleared on success.
                        String initHintLabel = DEFAULT_INIT_HINT;
                        try {
                            flow.setEndpoint(url);
                            flow.setClientId(id);
                            // After this, updateControls shows whatever link and code the model
                            // holds, chosen by its step.
                            flow.requestVerificationLink();
                        } catch (IOException e) {
                            LogService.getRoot().log(Level.WARNING, "Failed to initialize OAuth 2.0 flow", e);
                            initHintLabel = toLabel(e);
                        } finally {
                            // This effectively final copy is needed for the lambda, because
                            // initHintLabel may be reassigned in the catch.
                            String updatedHint = initHintLabel;
                            // Posting from finally restores the hint and buttons on success and on
                            // IOException alike; otherwise the buttons turned off before start
                            // would stay disabled.
                            SwingUtilities.invokeLater(() -> {
                                initHint.setText(updatedHint);
                                updateControls(false);
                            });
                        }
                    }
                };
                // Turns off every button before the worker starts, so a second click cannot launch
                // a parallel request on the same model.
                updateControls(true);
                worker.start();
            }
        });
    }

    /**
     * Creates the copy button.
     *
     * @param key
     *            the resource action key
     * @param source
     *            the source component
     * @return the copy button
     */
    private JButton createCopyButton(final String key, final JTextComponent source) {
        return new JButton(new ResourceAction(true, key) {

            @Override
            public void actionPerformed(final ActionEvent event) {
                // The text is taken at click time, so it copies whatever the field shows at that
                // moment.
                StringSelection stringSelection = new StringSelection(source.getText());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // A null owner means no callback when another application later replaces the
                // clipboard content.
                clipboard.setContents(stringSelection, null);
            }
        });
    }

    /**
     * Creates the refresh button.
     *
     * @return the button
     */
    private JButton createRefreshButton() {
        return new JButton(new ResourceAction(true, "salesforce.refresh_token") {

            @Override
            public void actionPerformed(final ActionEvent event) {
                ProgressThread worker = new ProgressThread("salesforce.refresh_device_flow") {

                    @Override
                    public void run() {
                        String refreshHintLabel = DEFAULT_REFRESH_HINT;
                        try {
                            flow.pollVerificationStatus();
                        } catch (IOException e) {
                            LogService.getRoot().log(Level.WARNING, "Failed fetch OAuth 2.0 refresh token.", e);
                            refreshHintLabel = toLabel(e);
                        } finally {
                            // The step decides what follows. UNINITIALIZED or INITIALIZED means
                            // the login is still pending, so the hint and controls are refreshed
                            // and the user may poll again. COMPLETED hides the dialog without
                            // re-enabling anything. Any other step leaves the buttons as disabled
                            // before the worker started.
                            switch (flow.getStep()) {
                                case UNINITIALIZED:
                                case INITIALIZED:
                                    String updatedRefreshHint = refreshHintLabel;
                                    SwingUtilities.invokeLater(() -> {
                                        refreshHint.setText(updatedRefreshHint);
                                        updateControls(false);
                                    });
                                    break;
                                case COMPLETED:
                                    // Hiding the dialog ends the opener's blocking
                                    // setVisible(true) call, which then sees COMPLETED and stores
                                    // the results.
                                    SwingUtilities.invokeLater(() -> setVisible(false));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                };
                updateControls(true);
                worker.start();
            }
        });
    }

    /**
     * Makes a label out of the exception's message.
     *
     * @param exception
     *            the exception
     * @return the label
     */
    private String toLabel(final IOException exception) {
        // Only ApiException messages are shown as they are. Any other IOException, such as a
        // failed connection, gets a generic text pointing to the log, where the caller already
        // wrote the full exception.
        String message = exception instanceof DeviceFlow.ApiException ? exception.getMessage() :
                "The connection to the Salesforce endpoint failed. See application logs for details.";
        // Wraps the message in HTML so the label wraps it and draws it in dark red.
        return "<html><font color=\"#8B0000\">" + message + "</font></html>";
    }

    /**
     * Builds all the GUI components.
     */
    private void setupLayout() {
        getContentPane().setLayout(new BorderLayout());

        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        GridBagLayout gblContentPanel = new GridBagLayout();
        // Uses three columns: labels, fields and buttons, where weight 1.0 gives column 1 all
        // extra width. The eight rows are client id, endpoint, init hint, link, code, verification
        // hint, refresh button and refresh hint.
        gblContentPanel.columnWidths = new int[]{0, 0, 0, 0};
        gblContentPanel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        gblContentPanel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        gblContentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        contentPanel.setLayout(gblContentPanel);

        JLabel clientIdLabel = new JLabel("Client ID");
        GridBagConstraints gbcClientIdLabel = new GridBagConstraints();
        gbcClientIdLabel.insets = new Insets(0, 0, 5, 5);
        gbcClientIdLabel.anchor = GridBagConstraints.EAST;
        gbcClientIdLabel.gridx = 0;
        gbcClientIdLabel.gridy = 0;
        contentPanel.add(clientIdLabel, gbcClientIdLabel);

        clientIdLabel.setLabelFor(clientIdInput);
        GridBagConstraints gbcClientIdInput = new GridBagConstraints();
        gbcClientIdInput.insets = new Insets(0, 0, 5, 5);
        gbcClientIdInput.fill = GridBagConstraints.BOTH;
        gbcClientIdInput.gridx = 1;
        gbcClientIdInput.gridy = 0;
        contentPanel.add(clientIdInput, gbcClientIdInput);
        clientIdInput.setColumns(10);

        // Puts the init button beside the client id field in column 2 of the first row.
        GridBagConstraints gbcInitButton = new GridBagConstraints();
        gbcInitButton.fill = GridBagConstraints.HORIZONTAL;
        gbcInitButton.insets = new Insets(0, 0, 5, 0);
        gbcInitButton.gridx = 2;
        gbcInitButton.gridy = 0;
        contentPanel.add(initButton, gbcInitButton);

        JLabel endpointLabel = new JLabel("Endpoint");
        GridBagConstraints gbcEndpointLabel = new GridBagConstraints();
        gbcEndpointLabel.anchor = GridBagConstraints.EAST;
        gbcEndpointLabel.insets = new Insets(0, 0, 5, 5);
        gbcEndpointLabel.gridx = 0;
        gbcEndpointLabel.gridy = 1;
        contentPanel.add(endpointLabel, gbcEndpointLabel);

        GridBagConstraints gbcEndpoint = new GridBagConstraints();
        // Spans columns 1 and 2 because no button sits beside the endpoint.
        gbcEndpoint.gridwidth = 2;
        gbcEndpoint.insets = new Insets(0, 0, 5, 0);
        gbcEndpoint.fill = GridBagConstraints.BOTH;
        gbcEndpoint.gridx = 1;
        gbcEndpoint.gridy = 1;
        // When the dialog is too narrow, GridBagLayout falls back to minimum sizes; this keeps the
        // field at least as large as the button's minimum instead of collapsing.
        endpoint.setMinimumSize(initButton.getMinimumSize());
        contentPanel.add(endpoint, gbcEndpoint);
        endpoint.setColumns(10);

        GridBagConstraints gbcInitHint = new GridBagConstraints();
        gbcInitHint.fill = GridBagConstraints.HORIZONTAL;
        // The 20 pixel bottom inset separates the init section from the verification section
        // below.
        gbcInitHint.insets = new Insets(0, 0, 20, 0);
        gbcInitHint.anchor = GridBagConstraints.WEST;
        gbcInitHint.gridwidth = 2;
        gbcInitHint.gridx = 1;
        gbcInitHint.gridy = 2;
        contentPanel.add(initHint, gbcInitHint);

        JLabel verificationLinkLabel = new JLabel("Verification link");
        GridBagConstraints gbcVerificationLinkLabel = new GridBagConstraints();
        gbcVerificationLinkLabel.anchor = GridBagConstraints.EAST;
        gbcVerificationLinkLabel.insets = new Insets(0, 0, 5, 5);
        gbcVerificationLinkLabel.gridx = 0;
        gbcVerificationLinkLabel.gridy = 3;
        contentPanel.add(verificationLinkLabel, gbcVerificationLinkLabel);

        // The field is disabled and read-only until updateControls enables it once the model holds
        // a link.
        verificationLink.setEnabled(false);
        verificationLink.setEditable(false);
        verificationLinkLabel.setLabelFor(verificationLink);
        GridBagConstraints gbcVerificationLink = new GridBagConstraints();
        gbcVerificationLink.insets = new Insets(0, 0, 5, 5);
        gbcVerificationLink.fill = GridBagConstraints.BOTH;
        gbcVerificationLink.gridx = 1;
        gbcVerificationLink.gridy = 3;
        contentPanel.add(verificationLink, gbcVerificationLink);
        verificationLink.setColumns(10);

        // Starts disabled because there is nothing to copy before init.
        copyLinkButton.setEnabled(false);
        GridBagConstraints gbcCopyLinkButton = new GridBagConstraints();
        gbcCopyLinkButton.insets = new Insets(0, 0, 5, 0);
        gbcCopyLinkButton.fill = GridBagConstraints.HORIZONTAL;
        gbcCopyLinkButton.gridx = 2;
        gbcCopyLinkButton.gridy = 3;
        contentPanel.add(copyLinkButton, gbcCopyLinkButton);

        JLabel verificationCodeLabel = new JLabel("Code");
        GridBagConstraints gbcVerificationCodeLabel = new GridBagConstraints();
        gbcVerificationCodeLabel.anchor = GridBagConstraints.EAST;
        gbcVerificationCodeLabel.insets = new Insets(0, 0, 5, 5);
        gbcVerificationCodeLabel.gridx = 0;
        gbcVerificationCodeLabel.gridy = 4;
        contentPanel.add(verificationCodeLabel, gbcVerificationCodeLabel);

        verificationCode.setEnabled(false);
        verificationCode.setEditable(false);
        verificationCodeLabel.setLabelFor(verificationCode);
        GridBagConstraints gbcVerificationCode = new GridBagConstraints();
        gbcVerificationCode.insets = new Insets(0, 0, 5, 5);
        gbcVerificationCode.fill = GridBagConstraints.BOTH;
        gbcVerificationCode.gridx = 1;
        gbcVerificationCode.gridy = 4;
        contentPanel.add(verificationCode, gbcVerificationCode);
        verificationCode.setColumns(10);

        copyCodeButton.setEnabled(false);
        GridBagConstraints gbcCopyCodeButton = new GridBagConstraints();
        gbcCopyCodeButton.insets = new Insets(0, 0, 5, 0);
        gbcCopyCodeButton.fill = GridBagConstraints.HORIZONTAL;
        gbcCopyCodeButton.gridx = 2;
        gbcCopyCodeButton.gridy = 4;
        contentPanel.add(copyCodeButton, gbcCopyCodeButton);

        JLabel verificationHint = new JLabel("<html>Open the verification link in your browser and enter the verification code to connect SolreVex to Salesforce.</html>");
        GridBagConstraints gbcVerificationHint = new GridBagConstraints();
        gbcVerificationHint.fill = GridBagConstraints.HORIZONTAL;
        gbcVerificationHint.gridwidth = 2;
        gbcVerificationHint.insets = new Insets(0, 0, 20, 0);
        gbcVerificationHint.gridx = 1;
        gbcVerificationHint.gridy = 5;
        contentPanel.add(verificationHint, gbcVerificationHint);

        // Refresh stays off until an init has moved the model out of UNINITIALIZED.
        refreshButton.setEnabled(false);
        GridBagConstraints gbcRefreshButton = new GridBagConstraints();
        gbcRefreshButton.insets = new Insets(0, 0, 5, 0);
        gbcRefreshButton.fill = GridBagConstraints.HORIZONTAL;
        gbcRefreshButton.gridwidth = 2;
        gbcRefreshButton.gridx = 1;
        gbcRefreshButton.gridy = 6;
        contentPanel.add(refreshButton, gbcRefreshButton);

        GridBagConstraints gbcRefreshHint = new GridBagConstraints();
        gbcRefreshHint.fill = GridBagConstraints.HORIZONTAL;
        gbcRefreshHint.gridwidth = 2;
        gbcRefreshHint.gridx = 1;
        gbcRefreshHint.gridy = 7;
        contentPanel.add(refreshHint, gbcRefreshHint);
    }

    /**
     * Updates the control contents and states.
     *
     * @param disableButtons
     *            whether buttons should be disabled regardless of the {@link DeviceFlow} state
     */
    private void updateControls(final boolean disableButtons) {
        // Init is enabled first in every case, so the user can restart the flow after a failure;
        // only the disableButtons block below turns it off.
        initButton.setEnabled(true);
        switch (flow.getStep()) {
            case UNINITIALIZED:
                // setText(null) empties the field, so a failed or reset flow shows no stale link
                // or code.
                verificationLink.setText(null);
                verificationCode.setText(null);

                verificationLink.setEnabled(false);
                verificationCode.setEnabled(false);

                copyLinkButton.setEnabled(false);
                copyCodeButton.setEnabled(false);

                refreshButton.setEnabled(false);
                break;
            case INITIALIZED:
            case COMPLETED:
                // COMPLETED shares this branch, so the link and code stay visible.
                verificationLink.setText(flow.getVerificationLink());
                verificationCode.setText(flow.getVerificationCode());

                verificationLink.setEnabled(true);
                verificationCode.setEnabled(true);

                copyLinkButton.setEnabled(true);
                copyCodeButton.setEnabled(true);

                refreshButton.setEnabled(true);
                break;
            // Any other step leaves field contents and enabled states unchanged.
            default:
                break;
        }

        // Overrides the step-based states while a worker runs; both actions call this with true
        // before starting. Example: INITIALIZED with true fills and enables both fields, yet all
        // four buttons end up disabled.
        if (disableButtons) {
            initButton.setEnabled(false);
            copyLinkButton.setEnabled(false);
            copyCodeButton.setEnabled(false);
            refreshButton.setEnabled(false);
        }
    }
}
