/*
 * Callback through which a query model reports each change event.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.event;

import java.util.EventListener;

public interface SalesForceQueryEventListener extends EventListener {

	public void modelChanged(SalesForceQueryEvent e);
	
}
