// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

import java.util.List;

/**
 * Suggests values for a parameter.
 */
public interface SuggestionProvider<T> {

	List<T> getSuggestions(Operator operator, ProgressListener progressListener);

	ResourceAction getAction();
}
