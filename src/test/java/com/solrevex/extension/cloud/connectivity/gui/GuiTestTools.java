package com.solrevex.extension.cloud.connectivity.gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Finds components of windows and waits for them, for tests that need a display (Xvfb in CI).
 */
public final class GuiTestTools {

	private GuiTestTools() {
	}

	/** Runs the task on the event dispatch thread and returns its result. */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	/** Waits up to 20 seconds until the task, run on the event dispatch thread, gives neither null nor false. */
	public static <T> T waitFor(String what, Callable<T> task) throws Exception {
		for (int i = 0; i < 400; i++) {
			T value = onEdt(task);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		return fail("Timed out waiting for " + what);
	}

	/** @return the shown window of this class, or null */
	public static <T extends Window> T shownWindow(Class<T> type) {
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) {
				return type.cast(window);
			}
		}
		return null;
	}

	/** @return the components of this class inside the container, in the order they were added */
	public static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	/** @return the button with this text inside the container */
	public static AbstractButton button(Container container, String text) {
		return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("No button " + text));
	}
}
