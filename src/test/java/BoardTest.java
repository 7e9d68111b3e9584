import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Swaps on a known board, the tokens that a match takes in, and the hint. */
public class BoardTest {

	@Test
	public void swapThatMatchesScoresAndRefills() throws Exception {
		GameScreen screen = Phone.newGame();
		int[][] gems = Phone.knownBoard(screen, true);
		// gems is the screen's own array and changes as the game plays, so the check compares
		// against a copy.
		int[][] before = copy(gems);
		assertEquals(10, firstGain(screen));
		Phone.inState(screen, 6); // the gems falling
		// the gems above each matched one fell a row, a new one on top
		for (int col = 3; col <= 5; col++)
			for (int row = 0; row < 3; row++)
				assertEquals(before[row][col], gems[row + 1][col]);
	}

	@Test
	public void swapThatMatchesNothingSwapsBack() throws Exception {
		GameScreen screen = Phone.newGame();
		int[][] gems = Phone.knownBoard(screen, false);
		int[][] before = copy(gems);
		Phone.press(Phone.SELECT, Phone.LEFT);
		Phone.inState(screen, 1);
		assertArrayEquals(before, gems);
		assertEquals(0, Phone.get(screen, "score"));
	}

	@Test
	public void tokensClearWhatTheMatchTakesIn() throws Exception {
		// a bomb token clears the 3x3 around it: 9 gems
		GameScreen screen = Phone.newGame();
		Phone.knownBoard(screen, true);
		((boolean[][]) Phone.get(screen, "blockFlags"))[3][4] = true;
		Phone.set(screen, "blockCount", 1);
		// Nine gems score 70, where three score 10.
		assertEquals(70, firstGain(screen));

		// a line token clears its row and its column: 15 gems
		screen = Phone.newGame();
		Phone.knownBoard(screen, true);
		((boolean[][]) Phone.get(screen, "setFlags"))[3][4] = true;
		Phone.set(screen, "clearTokens", 1);
		// Row and column of the 8x8 board: 8 + 8 - 1 = 15 gems.
		assertEquals(100, firstGain(screen));
	}

	@Test
	public void hintShowsAMoveOnceALevel() throws Exception {
		GameScreen screen = Phone.newGame();
		Phone.knownBoard(screen, true);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(9, screen.state);
		// One hint a level: this SOFT_RIGHT spends it, so the later one leaves the game in state
		// 1.
		assertEquals(0, Phone.get(screen, "hintsLeft"));
		// select and unselect the gem: idle again, and no hint left
		Phone.press(Phone.SELECT, Phone.SELECT);
		assertEquals(1, screen.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, screen.state);
	}

	// the score of the match that selecting the cursor's gem and swapping it
	// left makes, before any cascade adds to it
	private static int firstGain(final GameScreen screen) throws Exception {
		Phone.press(Phone.SELECT, Phone.LEFT);
		// The score changes on the game's thread, so this polls for its first non-zero value.
		Phone.until("a score", () -> (Integer) Phone.get(screen, "score") != 0);
		return (Integer) Phone.get(screen, "score");
	}

	private static int[][] copy(int[][] gems) {
		int[][] copy = new int[8][];
		for (int i = 0; i < 8; i++)
			copy[i] = gems[i].clone();
		return copy;
	}
}
