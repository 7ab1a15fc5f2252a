import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet M from target/classes in MicroEmulator's headless emulator, with the device in
 * device/device.xml. Each start gets a fresh MIDlet class loader (so fresh static fields) and,
 * unless restarted, an empty in-memory record store.
 */
public final class Phone {
	/**
	 * Device key codes as declared in device/device.xml; button() looks each one up there. STAR
	 * and POUND are character codes.
	 */
	public static final int LSK = -21, RSK = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			STAR = '*', POUND = '#';
	/**
	 * Each half of press lasts 2 * FRAME = 132 ms.
	 */
	public static final long FRAME = 66;

	static {
		// a game thread caught in flushGraphics when destroyApp closes the display waits this long
		// (5 s by default) before MicroEmulator interrupts it
		MIDletThread.graceTerminationPeriod = 500;
	}

	/**
	 * Threads alive before this Phone, so stop joins only the MIDlet threads it started.
	 */
	private final Set<Thread> before = Thread.getAllStackTraces().keySet();
	private final MIDlet midlet;
	private final RecordStoreManager store;

	/** Starts M with an empty record store; returns once its canvas is current. */
	public static Phone start() {
		return new Phone(null);
	}

	/** Stops this MIDlet and starts M again on the same record store. */
	public Phone restart() {
		stop();
		return new Phone(store);
	}

	private Phone(RecordStoreManager keep) {
		// the same emulator and arguments as Headless.main, plus the repo's device and target/classes
		Common emu = (Common) value(field(Headless.class, "emulator"), new Headless());
		// The working directory as a URI, so device/device.xml and target/classes resolve from the
		// repo root.
		String repo = new File("").getAbsoluteFile().toURI().toString();
		emu.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
				"--classpath", repo, "--device", "device/device.xml", "--appclasspath", "target/classes", "M")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		button(LSK); // fails unless device/device.xml was loaded
		// Must be set before initMIDlet, so the restarted MIDlet reads the kept record store.
		if (keep != null) emu.setRecordStoreManager(keep);
		store = emu.getRecordStoreManager();
		// Kept so that a MIDlet left from an earlier start is not taken for this one.
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		emu.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || midlet == old || !midlet.getClass().getName().equals("M")) throw new AssertionError("M did not start");
		waitFor("the canvas to be current", 5000, () -> {
			DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			return d != null && d.getCurrent() instanceof Canvas;
		});
	}

	/** Loads a class of the game through the MIDlet's own class loader. */
	public Class<?> cls(String name) {
		try {
			// The MIDlet's own loader, so statics are this start's copies and not another Phone's.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a static field: "gameState" (of GameView) or "Class.field". */
	public Object get(String field) {
		return value(staticField(field), null);
	}

	/** Writes a static field named as for get. */
	public void set(String field, Object value) {
		try {
			staticField(field).set(null, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private Field staticField(String name) {
		int dot = name.indexOf('.');
		// Without a dot indexOf gives -1 and substring(0) keeps the whole name on GameView;
		// "M.screen" is field screen of M.
		return field(cls(dot < 0 ? "GameView" : name.substring(0, dot)), name.substring(dot + 1));
	}

	public int state() {
		return ((Number) get("gameState")).intValue();
	}

	/** Sends a key press by device key code, as the emulator does for a pressed phone key. */
	public void keyDown(int keyCode) {
		input().buttonPressed(button(keyCode), '\0');
	}

	public void keyUp(int keyCode) {
		input().buttonReleased(button(keyCode), '\0');
	}

	/** Presses a key for two frames, releases it and lets two more frames pass. */
	public void press(int keyCode) {
		keyDown(keyCode);
		sleep(2 * FRAME);
		keyUp(keyCode);
		sleep(2 * FRAME);
	}

	public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(10);
		}
	}

	/**
	 * Destroys the MIDlet as the emulator does, then ends the game loop (GameView.running), which
	 * M.destroyApp leaves running where a phone would end the VM, and waits for its threads.
	 */
	public void stop() {
		MIDletContext c = MIDletBridge.getMIDletContext(midlet); // null once the MIDlet has exited
		if (c != null) {
			try {
				c.getMIDletAccess().destroyApp(true);
			} catch (MIDletStateChangeException e) {
				throw new AssertionError(e);
			}
		}
		set("running", false);
		// Dispose the input and cancel its key-release timer so neither outlives the test.
		input().dispose();
		((Timer) value(field(J2SEInputMethod.class, "keyReleasedDelayTimer"), input())).cancel();
		// One 3 s deadline shared by all threads; max(1, ...) because join(0) would wait forever.
		long end = System.currentTimeMillis() + 3000;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("MIDletThread-") && !before.contains(t)) {
				try {
					t.join(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				// A thread that still runs is reported, not failed.
				if (t.isAlive()) System.err.println("Phone.stop: " + t.getName() + " still runs");
			}
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(int keyCode) {
		for (Object b : DeviceFactory.getDevice().getButtons())
			if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
		throw new IllegalArgumentException("the device has no key " + keyCode);
	}

	private static Field field(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	private static Object value(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
