// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools;

/**
 * A {@link ResourceAction} that does nothing until a subclass says what to do.
 */
public class ResourceActionAdapter extends ResourceAction {

	private static final long serialVersionUID = 1L;

	/**
	 * @param smallIcon
	 *            whether the action's icon is taken in the small size
	 * @param key
	 *            the action's key
	 */
	public ResourceActionAdapter(boolean smallIcon, String key) {
		super(smallIcon, key);
	}
}
