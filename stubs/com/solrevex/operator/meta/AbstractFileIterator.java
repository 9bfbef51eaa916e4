// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.meta;

import com.solrevex.MacroHandler;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.CollectingPortPairExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Loops over files: for each file that {@link #iterate} finds and that passes the filter, it sets the
 * file macros, hands the file to the subprocess through the inner source "file" and collects what the
 * subprocess returns at the "output" ports.
 */
public abstract class AbstractFileIterator extends OperatorChain {

	public static final String PARAMETER_FILTER = "filter";
	public static final String PARAMETER_RECURSIVE = "recursive";
	public static final String PARAMETER_ITERATE_OVER_FILES = "iterate_over_files";
	public static final String PARAMETER_ITERATE_OVER_SUBDIRS = "iterate_over_subdirs";
	public static final String PARAMETER_MACRO_FILE_NAME = "macro_for_file_name";
	public static final String PARAMETER_MACRO_FILE_PATH = "macro_for_file_path";
	public static final String PARAMETER_MACRO_PARENT_PATH = "macro_for_parent_path";

	private final OutputPort fileSource = getSubprocess(0).getInnerSources().createPort("file");
	private final CollectingPortPairExtender outputExtender = new CollectingPortPairExtender("output",
			getSubprocess(0).getInnerSinks(), getOutputPorts());
	private int iteration;

	public AbstractFileIterator(OperatorDescription description) {
		super(description, "Nested Process");
		outputExtender.start();
		getTransformer().addGenerationRule(fileSource, FileObject.class);
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		outputExtender.reset();
		iteration = 0;
		Pattern filter = null;
		String regex = getParameterAsString(PARAMETER_FILTER);
		if (regex != null && !regex.isEmpty()) {
			try {
				filter = Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				throw new UserError(this, e, "regular_expression", regex, e.getMessage());
			}
		}
		iterate(null, filter, getParameterAsBoolean(PARAMETER_ITERATE_OVER_SUBDIRS),
				getParameterAsBoolean(PARAMETER_ITERATE_OVER_FILES), getParameterAsBoolean(PARAMETER_RECURSIVE));
	}

	/**
	 * Finds the files below the given parent (the start folder where it is {@code null}) and calls
	 * {@link #doWorkForSingleIterationStep} for each.
	 */
	protected abstract void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs,
									boolean iterateFiles, boolean recursive) throws OperatorException;

	/**
	 * Whether the file name matches the filter (every file does where there is none).
	 */
	protected boolean matchesFilter(Pattern filter, String fileName, String fullPath, String parentPath) {
		return filter == null || filter.matcher(fileName).matches();
	}

	/**
	 * Runs the subprocess once for the given file.
	 */
	protected void doWorkForSingleIterationStep(String fileName, String fullPath, String parentPath,
												FileObject fileObject) throws OperatorException {
		checkForStop();
		MacroHandler macros = getProcess().getMacroHandler();
		setMacro(macros, PARAMETER_MACRO_FILE_NAME, fileName);
		setMacro(macros, PARAMETER_MACRO_FILE_PATH, fullPath);
		setMacro(macros, PARAMETER_MACRO_PARENT_PATH, parentPath);
		fileSource.deliver(fileObject);
		getSubprocess(0).execute();
		outputExtender.collect();
		getProgress().setCompleted(++iteration);
	}

	private void setMacro(MacroHandler macros, String parameter, String value) throws UndefinedParameterError {
		String name = getParameterAsString(parameter);
		if (name != null && !name.isEmpty()) {
			macros.addMacro(name, value);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_FILTER, "A regular expression the file names must match.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_RECURSIVE, "Also loop over the files of sub folders.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_ITERATE_OVER_FILES, "Loop over files.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_ITERATE_OVER_SUBDIRS, "Loop over folders.", false));
		types.add(new ParameterTypeString(PARAMETER_MACRO_FILE_NAME, "The macro holding the file name.", "file_name", true));
		types.add(new ParameterTypeString(PARAMETER_MACRO_FILE_PATH, "The macro holding the file path.", "file_path", true));
		types.add(new ParameterTypeString(PARAMETER_MACRO_PARENT_PATH, "The macro holding the parent folder's path.",
				"parent_path", true));
		return types;
	}
}
