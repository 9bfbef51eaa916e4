/*
 * Provides a Card whose key is gui.card. plus the given name, with the title, tip and icon name
 * read as GUI messages under that key.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.Card;
import com.solrevex.tools.I18N;

import javax.swing.Icon;

/**
 * A Card whose title, tip and icon are read from the GUI resource bundle.
 */
public class ComponentCard implements Card {

	private String key;

	public ComponentCard(String key) {
		super();
		if (key == null){
			throw new IllegalArgumentException("key must not be null!");
		}
		this.key = "gui.card." + key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getTitle() {
		return I18N.getGUIMessage(key + ".title" );
	}

	@Override
	public String getTip() {
		return I18N.getGUIMessage(key + ".tip");
	}

	@Override
	public Icon getIcon() {
		// The icon message names a file taken from the 24 folder, so gui.card.x.icon naming a.png
		// yields 24/a.png.
		return SwingTools.createIcon("24/" + I18N.getGUIMessage(key + ".icon"));
	}

	@Override
	public String getFooter() {
		return null;
	}
}
