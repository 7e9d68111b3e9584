import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, once a JVM, and
 * presses the device's keys on the screen that it shows.
 */
final class Phone {

	/**
	 * Raw codes handed to keyPressed; the game's KeyMapper translates them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5,
			SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static Diamond game;

	interface Condition {
		boolean holds() throws Exception;
	}

	static Diamond start() {
		// One MIDlet per JVM: later calls return the same game, even after it has exited.
		if (game == null) {
			// The system class loader loads the MIDlet, so the cast to Diamond and the field reads
			// see the tests' own classes.
			Headless.main(new String[] { "--appclassloader", "system",
					"Diamond" });
			game = (Diamond) MIDletBridge.getCurrentMIDlet();
		}
		return game;
	}

	static Displayable current() {
		return game.display.getCurrent();
	}

	static void until(String what, Condition condition) throws Exception {
		// Polls every 2 ms for up to 15 s; the failure names the screen shown.
		for (long end = System.currentTimeMillis() + 15000; !condition.holds();) {
			assertTrue("timed out waiting for " + what + ", showing " + current(),
					System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	static <T> T await(final Class<T> screen) throws Exception {
		until(screen.getName() + " on the display",
				() -> screen.isInstance(current()));
		return screen.cast(current());
	}

	static void press(int... keys) throws Exception {
		// keyPressed is protected in Canvas; invoking it by reflection still runs the screen's
		// override, on the calling thread.
		Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed",
				int.class);
		keyPressed.setAccessible(true);
		for (int key : keys)
			keyPressed.invoke(current(), key);
	}

	/** The main menu, shown and painted, so that it can scroll. */
	static MainMenuCanvas menu() throws Exception {
		start().sunnetMenu();
		return shownMenu();
	}

	static MainMenuCanvas shownMenu() throws Exception {
		until("the menu shown and painted", () -> current() == get(game,
				"menuScreen") && get(current(), "currentItems") != null);
		return (MainMenuCanvas) current();
	}

	/** Moves down to the menu's item and selects it. */
	static void choose(int item) throws Exception {
		// Counts from the current selection, so item is an index only while the cursor is on the
		// first item.
		for (int i = 0; i < item; i++)
			press(DOWN);
		press(SELECT);
	}

	/** NEW GAME from the menu, up to its first idle state. */
	static GameScreen newGame() throws Exception {
		menu();
		choose(0);
		await(game.diamondcanvas);
		return inState(game.diamondcanvas, 1);
	}

	static void await(final Displayable screen) throws Exception {
		until(screen + " on the display", () -> current() == screen);
	}

	static GameScreen inState(final GameScreen screen, final int state)
			throws Exception {
		until("the game in state " + state, () -> screen.state == state);
		return screen;
	}

	/**
	 * A board with no match, where row 3 matches 0 0 0 at columns 3 to 5 once
	 * the gem at the cursor (3, 3) and its left neighbour swap, if match.
	 */
	static int[][] knownBoard(GameScreen screen, boolean match)
			throws Exception {
		// The live array: writes here change the game's board.
		int[][] gems = (int[][]) get(screen, "gemTypes");
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				gems[i][j] = (i + 2 * j) % 7;
		if (match)
			gems[3][2] = gems[3][4] = gems[3][5] = 0;
		return gems;
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		// Sees only fields declared on the owner's own class, not inherited ones; a renamed field
		// fails only at run time.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
