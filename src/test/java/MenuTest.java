/*
 * Drives the shared MIDlet's main menu and checks the number and text that each paid item passes
 * to the messaging Connection, whose send fails unless paid is set. Turns are added only when the
 * send succeeds, and the new count is then written as the store's last field. The content menu,
 * the purchase alert, the language and sound switches, and the help and high score screens are
 * each checked.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The main menu's items, and what the premium SMS stand-in was given. */
public class MenuTest {

	private final Diamond game = Phone.start();

	@After
	public void unpaid() {
		// Reset after each test, so sends in later tests fail again.
		Connection.paid = false;
	}

	@Test
	public void addTurnsOnlyOncePaid() throws Exception {
		int turns = game.TURNLEFT;
		Phone.menu();
		Phone.choose(2);
		awaitSms("6711", "QQBB KIMCUONG");
		// Gives a failed send time to change the turns, so the equality shows that it did not.
		Thread.sleep(300);
		assertEquals(turns, game.TURNLEFT);

		Connection.paid = true;
		// This second SELECT has to send the order again, now answered paid, for the turns to rise
		// by 100.
		Phone.press(Phone.SELECT);
		Phone.until("100 more turns stored", () -> String.valueOf(
				game.scoreStore.load()).endsWith("||||||" + (turns + 100)));
		assertEquals(turns + 100, game.TURNLEFT);
	}

	@Test
	public void contentMenuOrdersScrollsAndGoesBack() throws Exception {
		MainMenuCanvas menu = Phone.menu();
		Phone.choose(3);
		Phone.await(SubMenuCanvas.class);
		Phone.press(Phone.SELECT);
		awaitSms("6711", "JABB Audition");
		// up from the first item wraps to the last
		Phone.press(Phone.UP, Phone.SELECT);
		awaitSms("6711", "JABB Pacman");
		Phone.press(Phone.SOFT_LEFT);
		Phone.await(menu);
	}

	@Test
	public void buyItemWaitsUntilBack() throws Exception {
		Phone.menu();
		game.buyItem(1);
		awaitSms("8733", "MM KIMCUONG2");
		Alert alert = Phone.await(Alert.class);
		// The alert left by the unpaid purchase stays until its back command returns to the menu.
		game.commandAction((Command) Phone.get(game, "backCommand"), alert);
		Phone.shownMenu();
	}

	@Test
	public void languageAndSoundSwitch() throws Exception {
		MainMenuCanvas menu = Phone.menu();
		Phone.choose(7);
		assertEquals(0, menu.language);
		assertEquals("NEW GAME", ((String[]) Phone.get(menu, "currentItems"))[0]);
		Phone.press(Phone.SELECT);
		assertEquals(1, menu.language);

		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(0, game.itemSound);
		Phone.press(Phone.SELECT);
		assertEquals(1, game.itemSound);
	}

	@Test
	public void helpAndHighScoreGoBackToMenu() throws Exception {
		Phone.menu();
		Phone.choose(9);
		Phone.await(HelpCanvas.class);
		Phone.press(Phone.SOFT_LEFT);
		Phone.shownMenu();

		Phone.choose(10);
		Phone.await(HighScoreCanvas.class);
		Phone.press(Phone.SOFT_LEFT);
		Phone.shownMenu();
	}

	private static void awaitSms(String number, String text) throws Exception {
		Phone.until("\"" + text + "\" for " + number,
				() -> text.equals(Connection.lastText));
		assertEquals(number, Connection.lastNumber);
		// Clearing the last text means the next wait only passes on a new send, even one with the
		// same text.
		Connection.lastText = null;
	}
}
