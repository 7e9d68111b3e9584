/*
 * Runs the main menu: it draws a background image, the remaining turn count and a five-row window
 * over a twelve-item list, and turns KeyMapper actions into navigation or into the selected
 * command. A MenuTickTask on a 100 ms timer repaints while the canvas is shown; starting play,
 * help, high score, exit and a refused new game cancel that timer. Turn count, score and settings
 * live on GameMidlet.game, and language and sound are copied there before play starts. The
 * extra-turns item sends a message through SmsSender2, which calls addTurns after a successful
 * send.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MainMenuCanvas extends Canvas {

	private Timer timer;

	private TimerTask refreshTask;

	/**
	 * Set true in the constructor; when false, paint shows a placeholder string instead of the
	 * list and activateSelected does nothing.
	 */
	private boolean menuVisible;

	/**
	 * Index of the highlighted entry in the twelve-item list, from 0 to 11.
	 */
	private int selectedIndex;

	/**
	 * A value of 0 picks menuItemsEn and any other value picks menuItemsVi; it is copied to
	 * game.langID before play, help, high score or exit.
	 */
	public int language;

	public int soundOn;

	/**
	 * Index of the first of the five visible rows; navigation keeps it between 0 and 7, so the
	 * five rows that drawMenuItems reads always exist.
	 */
	private int scrollOffset;

	int bannerFrame;

	int iconFrame;

	/**
	 * Assigned in drawMenuItems on every paint and by the language toggle; the up and down keys
	 * read its length.
	 */
	private String[] currentItems;

	private String[] menuItemsVi;

	private String[] menuItemsEn;

	private Font menuFont;

	private Font leftFont;

	private String[] gameNamesVi;

	/**
	 * Each code matches the entry in gameNamesVi at the same index, and the two arrays go to
	 * SubMenuCanvas together, as do the theme, ringtone and hot girl pairs.
	 */
	private String[] gameCodes;

	private String[] themeNamesVi;

	private String[] themeCodes;

	private String[] ringtoneNamesVi;

	private String[] ringtoneCodes;

	private String[] hotGirlNamesVi;

	private String[] hotGirlCodes;

	private boolean helpShown;

	public Diamond game;

	/**
	 * Row style passed to RenderedText.draw: 2 for the selected row and 1 for the others.
	 */
	private int itemState;

	private byte[] bytesMsg;

	private Image img = null;

	public MainMenuCanvas() {
		this.menuVisible = true;
		this.selectedIndex = 0;
		this.language = 1;
		this.soundOn = 1;
		this.scrollOffset = 0;
		this.bannerFrame = 0;
		this.iconFrame = 0;
		this.menuItemsVi = new String[] { "V\u00c1N M\u1edaI", "TI\u1ebeP T\u1ee4C",
				"TH\u00caM L\u01af\u1ee2T CH\u01a0I", "T\u1ea2I GAME KH\u00c1C",
				"T\u1ea2I THEME", "NH\u1ea0C CHU\u00d4NG", "HOT GIRL",
				"ENGLISH", "\u00c2M THANH", "H\u01af\u1edaNG D\u1eaaN",
				"\u0110I\u1ec2M CAO", "THO\u00c1T" };
		this.menuItemsEn = new String[] { "NEW GAME", "CONTINUE",
				"ADD TURN LEFT", "OTHER GAME", "DOWNLOAD THEME", "RINGTONE",
				"HOT GIRL", "TI\u1EBENG VI\u1EC6T", "SOUND ON/OFF", "HELP",
				"HIGH SCORE", "EXIT" };
		this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.leftFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.gameNamesVi = new String[] { "1. Audition", "2. Pikachu",
				"3. Kim C\u01b0\u01a1ng", "4. Contra", "5. Fifa", "6. Mario",
				"7. Pacman", "8. D\u00f2 m\u00ecn", "9. C\u1edd vua",
				"10. C\u1edd t\u01b0\u1edbng", "12. Harry", "13. X\u1ebfp h\u00ecnh",
				"14. X\u1ebfp b\u00e0i", "15. Sudoku", "16. \u0110\u00e0o v\u00e0ng",
				"17. Line 98", "18. Kh\u00f4ng chi\u1ebfn",
				"19. G\u1ea5u tr\u00fac", "20. N\u00f4ng tr\u1ea1i",
				"21. Tr\u1ed3ng hoa", "22. Nu\u00f4i th\u00fa", "23. Gi\u1ea3i c\u1ee9u",
				"24. Ninja", "25. T\u1ea9u tho\u00e1t", "26. Doremon",
				"27. Gunbound", "28. Hugo", "29. Boom", "30. RobinHood",
				"31. Khi con", "32. Alibaba", "33. C\u01b0\u1edbp bi\u1ec3n",
				"34. X\u00e2y th\u00e0nh", "35. Tank", "36. B\u1eafn tr\u00e1i c\u00e2y",
				"37. Titanic", "38. C\u1edd v\u00e2y", "39. C\u00e1 ng\u1ef1a",
				"40. Ph\u00f2ng th\u1ee7", "41. C\u01b0a bom",
				"42. X\u1ebfp thu\u1ed1c", "43. Boxing", "44. Bi s\u1eaft",
				"45. UFO", "46. H\u1ee9ng tr\u1ee9ng", "47. Seven Seas",
				"48. Tom And Jerry", "49. S\u1eafc m\u00e0u", "50. Pacman" };
		this.gameCodes = new String[] { "Audition", "Pikachu", "KimCuong",
				"Contra", "Fifa", "Mario", "Pacman", "Domin", "Covua",
				"Cotuong", "Harry", "Xephinh", "Xepbai", "Sudoku", "Daovang",
				"Line9", "Khongchien", "Gautruc", "Nongtrai", "Tronghoa",
				"Nuoithu", "Giaicuu", "Ninja", "Tauthoat", "Doremon",
				"Gunbound", "Hugo", "Boom", "Robinhood", "Khicon", "Alibaba",
				"Cuopbien", "Xaythanh", "Tank", "bantraicay", "Titanic",
				"Covay", "Cangua", "phongthu", "cuabom", "Xepthuoc", "Boxing",
				"Bisat", "UFO", "SaveEgg", "7Seas", "TomJerry", "Sacmau",
				"Pacman" };
		this.themeNamesVi = new String[] { "1. Cute", "2. Love", "e. Sexy",
				"4. Sport", "5. Film", "6. Thi\u00ean Nhi\u00ean",
				"7. T\u1ebft Ng\u00e0y l\u1ec5",
				"8. Ng\u01b0\u1eddi \u0111\u1eb9p", "9. Phim ho\u1ea1t h\u00ecnh",
				"10. V\u0169 kh\u00ed", "11. Bigbang",
				"12. YouAreHandSome", "13. BOF", "14. Logo",
				"15. Kinh d\u1ecb", "16. Game", "17. C\u1ecf 4 l\u00e1", "18. MU",
				"19. Chelsea", "20. Barca", "21. Baby", "22. Bikini",
				"23. Super Junior", "24. Doremon", "25. Pink" };
		this.themeCodes = new String[] { "Cute", "Love", "Sexy", "Sport",
				"Film", "Nature", "TET", "Woman", "Cartoon", "Weapon",
				"Bigbang", "YouAreHandSome", "BOF", "Logo", "Kinhdi", "Game",
				"Co4la", "MU", "Chelsea", "Barca", "Baby", "Bikini", "suju",
				"Doremon", "Pink" };
		this.ringtoneNamesVi = new String[] { "1. Nh\u1ea1c ch\u1ebf 5",
				"2. Nh\u1ea1c ch\u1ebf 1", "3. Nh\u1ea1c ch\u1ebf 2 ",
				"4. Nh\u1ea1c ch\u1ebf 3", "5. Nh\u1ea1c ch\u1ebf 4",
				"6. Top 1", "7. Top 2", "8. Top 3", "9. Top 4", "10. Top 5",
				"11. Qu\u1ea3ng c\u00e1o 1", "12. Qu\u1ea3ng c\u00e1o 2",
				"13. Qu\u1ea3ng c\u00e1o 3", "14. Qu\u1ea3ng c\u00e1o 4",
				"15. Qu\u1ea3ng c\u00e1o 5" };
		this.ringtoneCodes = new String[] { "nhacdoc5", "nhacdoc1", "nhacdoc2",
				"nhacdoc3", "Nhacdoc4", "top1", "top2", "top3", "top4",
				"top5", "quangcao1", "quangcao2", "quangcao3", "quangcao4",
				"quangcao5" };
		this.hotGirlNamesVi = new String[] { "1. hot girl", "2. hot girl1",
				"e. hot girl2", "4. hot girl3", "5. hot girl4", "6. bikini",
				"7. bikini1", "8. bikini2", "9. bikini3", "10. bikini4" };
		this.hotGirlCodes = new String[] { "hot", "hot1", "hot2", "hot3",
				"hot4", "hot7", "hot8", "hot9", "hot10", "hot11" };
		this.helpShown = false;
		this.itemState = 0;
		this.setFullScreenMode(true);
		this.timer = new Timer();
		this.refreshTask = new MenuTickTask(this);
		// Ticks start at once and repeat every 100 ms; a java.util.Timer cannot schedule again
		// after cancel, so a cancel stops the ticking for good.
		this.timer.schedule(this.refreshTask, 0L, 100L);
	}

	protected final void paint(final Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// If loading fails, img stays null and the load is tried again on the next paint.
		if (img == null) {
			try {
				img = Image.createImage("/menuKC2.png");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// show at most a 240x320 centered part of the background, centered on screen
		int w = this.getWidth();
		int h = this.getHeight();
		if (w > 240)
			w = 240;
		if (h > 320)
			h = 320;
		// For a 176x208 screen the source corner is (32, 56) and the region is drawn at (0, 0);
		// for a 320x480 screen the whole 240x320 image goes to (40, 80).
		g.drawRegion(img, ((240 - w) / 2), ((320 - h) / 2), w, h, Sprite.TRANS_NONE, Math.abs(this.getWidth() - Math.min(this.getWidth(), 240)) / 2,
				Math.abs(this.getHeight() - Math.min(this.getHeight(), 320)) / 2, 0);

		g.setColor(16777215);
		if (this.language == 1) {
			g.drawString("B\u1ea1n c\u00f3 " + GameMidlet.game.TURNLEFT
					+ " l\u01b0\u1ee3t ch\u01a1i", this.getWidth() / 2, 20,
					Graphics.BASELINE | Graphics.HCENTER);

		} else {
			g.drawString("You have " + GameMidlet.game.TURNLEFT + " turn left",
					this.getWidth() / 2, 20, Graphics.BASELINE | Graphics.HCENTER);

		}
		if (this.menuVisible) {
			// The five-row block is centered using the menu font height, while the rows are drawn
			// 16 px apart in leftFont.
			this.drawMenuItems(g, (this.getHeight() - this.menuFont.getHeight() * 5) / 2);
		} else {
			g.setColor(255, 255, 255);
			g.drawString("Game here", this.getWidth() / 29,
					this.getHeight() / 2, 0);

		}

		Runtime.getRuntime().gc();
	}

	private void drawMenuItems(final Graphics g, final int top) {
		if (this.language == 0) {
			this.currentItems = this.menuItemsEn;
		} else {
			this.currentItems = this.menuItemsVi;
		}

		g.setFont(this.leftFont);
		// five visible items starting at the scroll offset
		for (int i = this.scrollOffset; i < this.scrollOffset + 5; ++i) {
			if (this.selectedIndex == i) {
				this.itemState = 2;
			} else {
				this.itemState = 1;
			}

			// Each row is encoded into a new byte array sized to the string's char count and drawn
			// at half the screen width; window row k sits at top - 6 + 16k.
			bytesMsg = new byte[this.currentItems[i].length()];
			RenderedText.encode(this.currentItems[i], bytesMsg);
			RenderedText.draw(g, bytesMsg, 0, this.currentItems[i].length(),
					(byte) 0, this.itemState,
					this.getWidth() / 2, top - 6 + (i - this.scrollOffset << 4));
		}
		Runtime.getRuntime().gc();
	}

	protected final void keyPressed(final int keyCode) {
		final int action = KeyMapper.getInstance().translate(keyCode);

		// -203 and 225 run the selected item, 221 moves up, 222 moves down, and -202, -201, 223
		// and 224 only repaint.
		switch (action) {
		case -203: {
			this.activateSelected();
			this.repaint();
			break;
		}

		case -202: {
			System.out.println("*******");
			this.repaint();
			break;
		}
		case -201: {
			System.out.println("*******");
			this.repaint();
			break;

		}

		case 223:
		case 224: {
			this.repaint();
			break;

		}
		case 221:
		{
			// Moving up from the window's top row scrolls the window by one row; moving up from
			// item 0 wraps to the last item with the last five items showing, which gives selected
			// 11 and offset 7.
			if (this.selectedIndex > 0) {
				if (this.scrollOffset == this.selectedIndex) {
					--this.scrollOffset;
				}
				--this.selectedIndex;

			} else {
				this.selectedIndex = this.currentItems.length - 1;
				this.scrollOffset = this.currentItems.length - 5;
			}
			System.out.println("*******");
			this.repaint();

			break;
		}
		case 222:
		{
			// Moving down from the window's bottom row (scrollOffset + 4) scrolls the window, so
			// offset 0 with selected 4 becomes offset 1 with selected 5; moving down from the last
			// item wraps to the top.
			if (this.selectedIndex < this.currentItems.length - 1) {
				if (this.selectedIndex == this.scrollOffset + 4) {
					++this.scrollOffset;
				}
				++this.selectedIndex;

			} else {
				this.selectedIndex = 0;
				this.scrollOffset = 0;
			}
			this.repaint();
			break;
		}
		case 225: {
			this.activateSelected();
			System.out.println("*******");
			this.repaint();
			break;
		}
		}

	}

	private void activateSelected() {
		if (this.menuVisible) {
			switch (this.selectedIndex) {
			// A new game costs one turn; if that would go below zero, the count is restored and no
			// game starts, but the tick timer is still cancelled.
			case 0: {
				GameMidlet.game.TURNLEFT--;
				if (GameMidlet.game.TURNLEFT < 0) {
					GameMidlet.game.TURNLEFT++;
					this.timer.cancel();
					return;
				}

				GameMidlet.game.langID = this.language;
				GameMidlet.game.itemSound = this.soundOn;
				GameMidlet.game.newGame();
				this.timer.cancel();
				// Score and the high-score flag are reset and saved through writeScore;
				// record-store errors are only printed.
				GameMidlet.game.Score = 0;
				GameMidlet.game.HIGHSCORE = false;

				try {
					GameMidlet.game.writeScore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				break;
			}
			case 1: {
				GameMidlet.game.langID = this.language;
				GameMidlet.game.itemSound = this.soundOn;
				// Resuming needs an existing game canvas; with none, or with one in state 7, a new
				// game starts instead and, unlike item 0, costs no turn.
				if (GameMidlet.game.diamondcanvas == null) {
					GameMidlet.game.newGame();
					this.timer.cancel();
					return;
				}
				if (GameMidlet.game.diamondcanvas.state == 7) {
					GameMidlet.game.newGame();
					this.timer.cancel();
					return;
				}

				// Clears finished and restarts the canvas's game and timer before showing it.
				GameMidlet.game.diamondcanvas.finished = false;
				GameMidlet.game.diamondcanvas.startGame();
				GameMidlet.game.diamondcanvas.startTimer();
				GameMidlet.game.display.setCurrent(GameMidlet.game.diamondcanvas);
				this.timer.cancel();
				break;
			}
			case 2: {
				// Sending runs on its own thread so this key handler returns at once; after a
				// successful send SmsSender2 calls addTurns, which shows this menu again.
				final SmsSender2 sender = new SmsSender2("QQBB "
						+ "KIMCUONG", "6711", this);
				new Thread(sender).start();
				break;
			}
			case 3: {
				// Items 3 to 6 each open a SubMenuCanvas with its own keyword prefix, the same
				// number, a names list and the matching codes list; the menu timer keeps running.
				Display.getDisplay(game).setCurrent(
						new SubMenuCanvas("JABB", "6711", this.gameNamesVi,
								this.gameCodes, this, game));
				break;
			}
			case 4: {
				Display.getDisplay(game).setCurrent(
						new SubMenuCanvas("THBB", "6711", this.themeNamesVi,
								this.themeCodes, this, game));
				break;
			}
			case 5: {
				Display.getDisplay(game).setCurrent(
						new SubMenuCanvas("HTBB", "6711",
								this.ringtoneNamesVi, this.ringtoneCodes, this,
								game));
				break;
			}
			case 6: {
				Display.getDisplay(game).setCurrent(
						new SubMenuCanvas("HTHB", "6711", this.hotGirlNamesVi,
								this.hotGirlCodes, this, game));
				break;
			}
			case 7: {
				// Switching currentItems here gives navigation the new labels at once, before the
				// next paint.
				if (this.language == 1) {
					this.language = 0;
					this.currentItems = this.menuItemsEn;
					break;
				}
				this.language = 1;
				this.currentItems = this.menuItemsVi;
				break;
			}
			case 8: {
				this.soundOn = 1 - this.soundOn;
				GameMidlet.game.itemSound = this.soundOn;
				break;
			}
			case 9: {
				GameMidlet.game.langID = this.language;
				GameMidlet.game.display.setCurrent(new HelpCanvas(
						GameMidlet.game));
				this.timer.cancel();
				break;
			}
			case 10: {
				GameMidlet.game.langID = this.language;
				GameMidlet.game.itemSound = this.soundOn;
				GameMidlet.game.display.setCurrent(new HighScoreCanvas(
						GameMidlet.game));
				this.timer.cancel();
				break;
			}
			case 11: {
				GameMidlet.game.langID = this.language;
				GameMidlet.game.itemSound = this.soundOn;
				this.timer.cancel();
				GameMidlet.game.doExit();
				break;
			}
			}
		}
	}

	/**
	 * Called by SmsSender2 after a send: adds 100 turns, resets and saves the score as a new game
	 * does, and brings this menu back to the front.
	 */
	public final void addTurns() {
		GameMidlet.game.TURNLEFT += 100;
		GameMidlet.game.Score = 0;
		GameMidlet.game.HIGHSCORE = false;
		try {
			GameMidlet.game.writeScore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		GameMidlet.game.display.setCurrent(this);
	}
}
