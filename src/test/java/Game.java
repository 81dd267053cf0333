import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMIDlet in MicroEmulator's headless host inside the test's JVM, and plays it through
 * the canvas as the emulator does: key presses and commands.
 */
final class Game {
	static Canvas canvas;

	static void boot() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "-d", "org/microemu/device/large/device.xml",
				"GameMIDlet", "--propertiesjad", "target/blockcity.jad" });
		canvas = waitFor("the canvas", () -> {
			Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			return current instanceof Canvas ? (Canvas) current : null;
		});
	}

	static <T> T waitFor(String what, Supplier<T> value) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses keys and lets a frame pass after each, and in the menu waits until it is taken. */
	static void keys(int... codes) {
		for (int code : codes) {
			canvas.keyPressed(code);
			sleep(120);
			waitFor("key " + code + " to be taken", () -> (int) field(Canvas.class, canvas, "keyCode") == 0);
		}
	}

	static void type(String text) {
		for (char c : text.toCharArray()) {
			keys(c);
		}
	}

	static Vector<?> commands() {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector<?>) m.invoke(canvas);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Fires the command with the label, as its soft key does. */
	static void command(String label) {
		Command command = waitFor("command " + label, () -> {
			for (Object c : commands()) {
				if (((Command) c).getLabel().equals(label)) {
					return (Command) c;
				}
			}
			return null;
		});
		canvas.commandAction(command, canvas);
		sleep(150);
	}

	static Object field(Class<?> type, String name) {
		return field(type, null, name);
	}

	/** Reads a private field of the object, or a static one when the object is null. */
	static Object field(Class<?> type, Object owner, String name) {
		try {
			return accessible(type, name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Class<?> type, Object owner, String name, Object value) {
		try {
			accessible(type, name).set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field accessible(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The open dialog's title, items or lines, and input field, as one text. */
	static String dialog() {
		StringBuilder s = new StringBuilder(String.valueOf(field(Dialog.class, "title")));
		Object[] rows = (Object[]) field(Dialog.class, "items");
		for (Object row : rows != null ? rows : Dialog.lines != null ? Dialog.lines : new Object[] { "[" + SaveStore.getInputText(0) + "]" }) {
			s.append('\n').append(row);
		}
		return s.toString().replaceAll(" +\n", "\n").trim();
	}

	static void waitForDialog(String text) {
		waitFor("a dialog with " + text, () -> dialog().contains(text));
	}

	/** Picks the item of the open list with the fire key. */
	static void choose(String item) {
		Object[] items = waitFor("an item " + item, () -> {
			Object[] list = (Object[]) field(Dialog.class, "items");
			return list != null && java.util.Arrays.asList(list).contains(item) ? list : null;
		});
		int index = java.util.Arrays.asList(items).indexOf(item);
		for (int i = 0; i < items.length && SaveStore.selectedIndex != index; i++) {
			keys(SaveStore.selectedIndex < index ? -2 : -1);
		}
		if (SaveStore.selectedIndex != index) {
			throw new AssertionError("cannot select " + item);
		}
		keys(-5);
	}

	/** Closes the open city dialogs with fire. */
	static void closeCityDialogs() {
		sleep(200);
		while (CityScreen.dialogOpen) {
			keys(-5);
			sleep(100);
		}
	}

	static int cityInt(String name) {
		return (int) field(CityScreen.class, name);
	}

	/**
	 * From the main menu or the city's slot menu: takes the selected slot's building and places it
	 * under the cursor, answering the dialogs on the way; returns the population.
	 */
	static int build() {
		if (canvasMode() != Canvas.CITY) {
			choose("Play");
		}
		boolean[] placed = { false };
		waitFor("a building", () -> {
			boolean shooting = (boolean) field(CityScreen.class, "shooting");
			placed[0] |= shooting;
			if (placed[0] && cityInt("phase") == 0 && cityInt("slideTimer") < 0 && !CityScreen.dialogOpen) {
				return true;
			}
			if (CityScreen.dialogOpen || (!placed[0] && cityInt("phase") == 0 && cityInt("buildTimer") < 0)
					|| (!placed[0] && cityInt("phase") == 1 && cityInt("lockTimer") < 0)) {
				keys(-5);
			}
			return false;
		});
		return CityScreen.getFunds();
	}

	static int canvasMode() {
		return (int) field(Canvas.class, "mode");
	}
}
