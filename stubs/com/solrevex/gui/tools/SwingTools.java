// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Helpers for the Swing GUI: icons, file choosing and error messages.
 */
public final class SwingTools {

	/** the host program's orange */
	public static final Color SOLREVEX_X_ORANGE = new Color(242, 146, 0);

	/** where icons are looked for on the class path, in order: the host's, then the extensions' */
	private static final String[] ICON_PATHS = { "com/solrevex/resources/icons/",
			"com/solrevex/extension/resources/icons/" };

	private SwingTools() {
	}

	/**
	 * Loads an icon from the class path.
	 *
	 * @param name
	 *            the icon's path below the icon folders, such as "16/loading.gif"
	 * @return the icon, or {@code null} if there is no such icon
	 */
	public static ImageIcon createIcon(String name) {
		for (String path : ICON_PATHS) {
			URL url = SwingTools.class.getClassLoader().getResource(path + name);
			if (url != null) {
				return new ImageIcon(url);
			}
		}
		return null;
	}

	/**
	 * Runs a task later on the event dispatch thread.
	 *
	 * @param task
	 *            the task
	 */
	public static void invokeLater(Runnable task) {
		SwingUtilities.invokeLater(task);
	}

	/**
	 * Lets the user choose a file.
	 *
	 * @param parent
	 *            the owner of the chooser
	 * @param key
	 *            the chooser's key; its title is "gui.dialog.&lt;key&gt;.title" if the GUI bundle has it
	 * @param initialFile
	 *            the file selected first, or {@code null}
	 * @param open
	 *            whether a file is opened (otherwise saved)
	 * @param onlyDirectories
	 *            whether only folders may be chosen
	 * @param extension
	 *            the file name extension to show, or {@code null} for all files
	 * @param extensionDescription
	 *            the description of the extension
	 * @param acceptAllFiles
	 *            whether the user may switch to showing all files
	 * @return the chosen file, or {@code null} if the user cancelled
	 */
	public static File chooseFile(Window parent, String key, File initialFile, boolean open, boolean onlyDirectories,
			String extension, String extensionDescription, boolean acceptAllFiles) {
		JFileChooser chooser = new JFileChooser();
		String titleKey = "gui.dialog." + key + ".title";
		String title = I18N.getGUIMessage(titleKey);
		if (!titleKey.equals(title)) {
			chooser.setDialogTitle(title);
		}
		if (initialFile != null) {
			chooser.setSelectedFile(initialFile);
		}
		chooser.setFileSelectionMode(onlyDirectories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		if (extension != null) {
			FileNameExtensionFilter filter = new FileNameExtensionFilter(extensionDescription, extension);
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
		}
		chooser.setAcceptAllFileFilterUsed(acceptAllFiles);
		int result = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * Logs an error and shows it in a message.
	 *
	 * @param key
	 *            the error's key; its text is "gui.dialog.error.&lt;key&gt;.message"
	 * @param e
	 *            the cause
	 */
	public static void showSimpleErrorMessage(String key, Throwable e) {
		showSimpleErrorMessage(null, key, e);
	}

	/**
	 * Logs an error and, unless the program runs without a screen, shows it in a message with the cause's text. The
	 * message is shown on the event dispatch thread.
	 *
	 * @param owner
	 *            the owner of the message, or {@code null}
	 * @param key
	 *            the error's key; its text is "gui.dialog.error.&lt;key&gt;.message" with the arguments filled in, and
	 *            its title "gui.dialog.error.&lt;key&gt;.title"
	 * @param e
	 *            the cause
	 * @param args
	 *            the arguments of the text
	 */
	public static void showSimpleErrorMessage(Window owner, String key, Throwable e, Object... args) {
		String messageKey = "gui.dialog.error." + key + ".message";
		String text = I18N.getGUIMessage(messageKey, args);
		if (messageKey.equals(text)) {
			text = key;
		}
		String titleKey = "gui.dialog.error." + key + ".title";
		String title = I18N.getGUIMessage(titleKey);
		if (titleKey.equals(title)) {
			title = "Error";
		}
		LogService.getRoot().log(Level.WARNING, text, e);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		String message = e != null && e.getMessage() != null ? text + "\n" + e.getMessage() : text;
		String dialogTitle = title;
		Runnable show = () -> JOptionPane.showMessageDialog(owner, message, dialogTitle, JOptionPane.ERROR_MESSAGE);
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}
}
