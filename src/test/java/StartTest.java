/*
 * Runs one lifetime of the MIDlet as ordered steps that share its state; the letter prefixes with
 * NAME_ASCENDING make them run a to e. The turns left start at 5, drop by one with each new game
 * and are saved as the score store's last field, which the next startApp reads back. With no turns
 * left NEW GAME starts nothing, and item 11 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * One start of the MIDlet, in order: the splash, NEW GAME, the turns left read
 * back on the next start, and THOÁT.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	private final Diamond game = Phone.start();

	@Test
	public void a_startShowsSplashThenMenuWithFiveTurns() throws Exception {
		Phone.await(GameMidlet.class);
		Phone.await(MainMenuCanvas.class);
		assertEquals(5, game.TURNLEFT);
	}

	@Test
	public void b_newGameTakesATurnAndStoresIt() throws Exception {
		GameScreen screen = Phone.newGame();
		assertSame(game.diamondcanvas, screen);
		// One turn is taken by the new game and saved after the six '|' separators.
		assertEquals(4, game.TURNLEFT);
		assertTrue(game.scoreStore.load(), game.scoreStore.load().endsWith("||||||4"));
	}

	@Test
	public void c_nextStartReadsTurnsLeft() throws Exception {
		restart();
		assertEquals(4, game.TURNLEFT);
	}

	@Test
	public void d_noTurnsLeftStartsNoGameAndKeepsZero() throws Exception {
		GameScreen last = game.diamondcanvas;
		// Writes a record whose last field, the turns left, is 0.
		game.scoreStore.save("Player1|0||Player2|||0||||Player3|||||0||||||0");
		restart();
		assertEquals(0, game.TURNLEFT);
		Phone.menu();
		Phone.choose(0);
		assertEquals(0, game.TURNLEFT);
		Phone.choose(0);
		assertEquals(0, game.TURNLEFT);
		// Neither choice made a new game screen.
		assertSame(last, game.diamondcanvas);
		Phone.await(MainMenuCanvas.class);
	}

	@Test
	public void e_exitEndsMidlet() throws Exception {
		Phone.menu();
		Phone.choose(11);
		assertNull(game.diamondcanvas);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	// the host starts the MIDlet again, as on a resume or a new start
	private void restart() throws Exception {
		// Waiting for the splash and then the menu ensures startApp has run through before the
		// turns are read.
		MIDletBridge.getMIDletAccess().startApp();
		Phone.await(GameMidlet.class);
		Phone.await(MainMenuCanvas.class);
	}
}
