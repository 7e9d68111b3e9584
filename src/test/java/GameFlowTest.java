/*
 * Plays whole games on the shared MIDlet: a game over with and without a high score, a cleared
 * level with its bonus round, and leaving a game for the menu and resuming it. Each test sets
 * fields of the game screen directly and then waits for the state numbers the game passes through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** How a game ends, clears a level, and leaves for the menu and comes back. */
public class GameFlowTest {

	/**
	 * Phone.start returns the one MIDlet started in this JVM, so the menu, the store and the
	 * scores carry over from other tests.
	 */
	private final Diamond game = Phone.start();

	@Test
	public void gameOverAsksANameForAHighScoreOnly() throws Exception {
		GameScreen screen = Phone.newGame();
		Phone.set(screen, "score", 500);
		drain(screen);
		Form form = Phone.await(Form.class);
		Command submit = (Command) Phone.get(game, "submitCommand");
		// While the name field is still empty, submitting keeps the form on the display.
		game.commandAction(submit, form);
		assertSame(form, Phone.current());

		((TextField) Phone.get(game, "nameField")).setString("Lan");
		game.commandAction(submit, form);
		HighScoreCanvas table = Phone.await(HighScoreCanvas.class);
		assertEquals("Lan", Phone.get(table, "name1"));
		assertEquals(500, Phone.get(table, "score1"));
		// The stored record starts with the first name and its score, separated by '|'.
		assertTrue(game.scoreStore.load(), game.scoreStore.load().startsWith("Lan|500||"));

		// 0 is not above the third best
		drain(Phone.newGame());
		Phone.shownMenu();
	}

	@Test
	public void levelClearPlaysTheBonusRoundThenLevelTwo() throws Exception {
		GameScreen screen = Phone.newGame();
		Phone.knownBoard(screen, true);
		Phone.set(screen, "levelProgress", Phone.get(screen, "levelGoal"));
		Phone.press(Phone.SELECT, Phone.LEFT);
		// Reaching the goal leads to state 8 and then to state 11, the bonus round.
		Phone.inState(screen, 8);
		Phone.inState(screen, 11);
		// each select in the bonus round spends one of its five moves
		Phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT,
				Phone.SELECT);
		Phone.inState(screen, 1);
		assertEquals(2, Phone.get(screen, "level"));
	}

	@Test
	public void menuDuringTheGameThenContinue() throws Exception {
		GameScreen screen = Phone.newGame();
		Phone.press(Phone.SOFT_LEFT);
		Phone.shownMenu();
		// Showing the menu marks the game finished, and choosing item 1 resumes the same screen
		// with its game thread running.
		assertTrue(screen.finished);
		Phone.choose(1);
		Phone.await(screen);
		assertFalse(screen.finished);
		assertTrue(((Thread) Phone.get(screen, "gameThread")).isAlive());
	}

	// the level's progress drains below its start: game over
	private static void drain(GameScreen screen) throws Exception {
		// Setting the progress back to its start value ends the game in state 7.
		Phone.set(screen, "levelProgress", Phone.get(screen, "levelStart"));
		Phone.inState(screen, 7);
	}
}
