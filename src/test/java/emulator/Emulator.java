package emulator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts a MIDlet in MicroEmulator as its Headless launcher does, with the file record stores
 * under target/, so that a second start finds what the first one kept; presses keys through the
 * emulator's display and reads the state they leave.
 */
public class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final MIDlet midlet;
	public final Display display;
	public final DisplayAccess access;

	public Emulator(String midletClass, boolean keepRecords) {
		File home = new File("target/emulator-home").getAbsoluteFile();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home.getPath());
		if (!keepRecords) {
			delete(new File(home, ".microemulator"));
		}
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", midletClass });
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		waitFor("the MIDlet shows its canvas", () -> display.getCurrent() != null);
	}

	/** Presses and releases each key, then waits until the emulator has handed them all on. */
	public void press(int... keys) {
		for (int key : keys) {
			access.keyPressed(key);
			access.keyReleased(key);
		}
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(done::countDown);
		try {
			assertTrue(done.await(5, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	public Object current() {
		return display.getCurrent();
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Reads a field, private or inherited, of the given object. */
	public static Object get(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	public static int getInt(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	public static boolean getBoolean(Object owner, String name) {
		return (Boolean) get(owner, name);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
