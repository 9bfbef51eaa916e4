// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * A Swing action described by the GUI bundle: its name, tool tip, mnemonic and icon come from the keys
 * "gui.action.&lt;key&gt;.label", ".tip", ".mne" and ".icon". Without a label the name is made from the key's last
 * part. Performing it logs the action and calls {@link #loggedActionPerformed(ActionEvent)}.
 */
public class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final String key;

	/**
	 * @param key
	 *            the action's key
	 */
	public ResourceAction(String key) {
		this(false, key);
	}

	/**
	 * @param smallIcon
	 *            whether the action's icon is taken in the small (16) size instead of the large (24) one
	 * @param key
	 *            the action's key
	 */
	public ResourceAction(boolean smallIcon, String key) {
		this.key = key;
		String part = key.substring(key.lastIndexOf('.') + 1).replace('_', ' ');
		String defaultName = part.isEmpty() ? key : Character.toUpperCase(part.charAt(0)) + part.substring(1);
		putValue(NAME, text("label", defaultName));
		String tip = text("tip", null);
		if (tip != null) {
			putValue(SHORT_DESCRIPTION, tip);
		}
		String mnemonic = text("mne", null);
		if (mnemonic != null && !mnemonic.isEmpty()) {
			putValue(MNEMONIC_KEY, (int) Character.toUpperCase(mnemonic.charAt(0)));
		}
		String iconName = text("icon", null);
		if (iconName != null) {
			ImageIcon icon = SwingTools.createIcon((smallIcon ? "16/" : "24/") + iconName);
			if (icon != null) {
				putValue(SMALL_ICON, icon);
			}
		}
	}

	/**
	 * @return the text of "gui.action.&lt;key&gt;.&lt;suffix&gt;", or the default if the bundle has none
	 */
	private String text(String suffix, String defaultValue) {
		String fullKey = "gui.action." + key + "." + suffix;
		String text = I18N.getGUIMessage(fullKey);
		return fullKey.equals(text) ? defaultValue : text;
	}

	/**
	 * Logs the action and performs it through {@link #loggedActionPerformed(ActionEvent)}.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		LogService.getRoot().fine(() -> "Action '" + key + "' performed");
		loggedActionPerformed(e);
	}

	/**
	 * Does the action's work; this one does nothing.
	 *
	 * @param e
	 *            the event
	 */
	protected void loggedActionPerformed(ActionEvent e) {
		// nothing to do
	}
}
