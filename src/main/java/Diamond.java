/*
 * Acts as the MIDlet entry point and the hub between screens. startApp reads the remaining turns
 * from the score record, sizes the board from the screen, loads and scales the images and sprites,
 * then shows the sunnetflash screen. sunnetMenu and newGame later swap in fresh menu and game
 * canvases. After a game, saveScore shows a name form whose Submit runs writeScore, which merges
 * the score into a three-entry table stored as one delimited string and then shows
 * HighScoreCanvas. buyItem sends a text message through SmsSender and shows an alert whose Back
 * command returns to the menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class Diamond extends MIDlet implements Runnable, CommandListener,
		MessageListener {

	public Display display;

	public boolean soundplay = false;

	public Image bgImage, background1, background2, background3;
	public Image khung1, khung2, khung3, khung4;
	public Image menu;

	public GameScreen diamondcanvas;
	public ScoreStore scoreStore;

	/**
	 * Created in startApp with this MIDlet as its owner and shown as the first screen.
	 */
	public static GameMidlet sunnetflash;

	public String music;

	private ScreenProbe probe;

	private MainMenuCanvas menuScreen;

	// create Save Score form
	private Form saveForm;
	private Command submitCommand;
	private TextField nameField;
	private String playerName;

	public Diamond() {
		super();
	}

	public void saveScore() {
		// langID 0 selects English labels; any other value, including the 1 that startApp sets,
		// selects Vietnamese.
		if (langID == 0)
			saveForm = new Form("Save Score");
		else
			saveForm = new Form("Lưu điểm");

		if (langID == 0) {
			submitCommand = new Command("Submit", Command.SCREEN, 1);
			nameField = new TextField("Your Name:", "", 30, TextField.ANY);
		} else {
			submitCommand = new Command("Lưu", Command.SCREEN, 1);
			nameField = new TextField("Tên:", "", 30, TextField.ANY);
		}
		// Set before the form is shown so that writeScore, reached through Submit, ends by showing
		// the high-score table.
		HIGHSCORE = true;
		saveForm.append(nameField);
		saveForm.addCommand(submitCommand);
		saveForm.setCommandListener(this);
		display.setCurrent(saveForm);
	}

	/**
	 * The stored layout is name1|score1||name2|||score2||||name3|||||score3||||||turns, with runs
	 * of one to six bars separating the fields. Each field is cut out with indexOf on those runs,
	 * so names and scores must contain no '|'. A missing record, or one without a five-bar run, is
	 * replaced by three zero entries and MAXTURN turns.
	 */
	public void writeScore() throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		String score;
		score = scoreStore.load();
		if (score == null)
			score = "Player1|0||Player2|||0||||Player3|||||0||||||" + MAXTURN;
		else {
			if (score.indexOf("|||||") < 0)
				score = "Player1|0||Player2|||0||||Player3|||||0||||||"
						+ MAXTURN;
		}
		// get name and score of high score members
		String name1 = score.substring(0, score.indexOf("|"));
		String name2 = score.substring(score.indexOf("||") + 2, score
				.indexOf("|||"));
		String name3 = score.substring(score.indexOf("||||") + 4, score
				.indexOf("|||||"));

		int score1 = Integer.parseInt(score.substring(score.indexOf("|") + 1,
				score.indexOf("||")));
		int score2 = Integer.parseInt(score.substring(
				score.indexOf("|||") + 3, score.indexOf("||||")));
		int score3 = Integer.parseInt(score.substring(score.indexOf("|||||")
				+ 5, score.indexOf("||||||")));

		try {
			// Strict comparisons keep an existing entry ahead on a tie and shift lower entries
			// down. With 50, 30, 10 stored and Score 40, the table becomes 50, 40, 30 with the new
			// name second; a Score of 10 or less leaves the table unchanged.
			if (Score > score1) {
				score3 = score2;
				name3 = name2;
				score2 = score1;
				name2 = name1;
				score1 = Score;
				name1 = playerName;
			} else if (Score > score2) {
				score3 = score2;
				name3 = name2;
				score2 = Score;
				name2 = playerName;
			} else if (Score > score3) {
				score3 = Score;
				name3 = playerName;
			}
			// The turns field is rewritten from the current TURNLEFT, not from the value read
			// back.
			score = name1 + "|" + score1 + "||" + name2 + "|||" + score2
					+ "||||" + name3 + "|||||" + score3 + "||||||" + TURNLEFT;

			scoreStore.save(score);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		if (HIGHSCORE)
			display.setCurrent(new HighScoreCanvas(this));
	}

	public int size;
	public int screenWidth;
	public int screenHeight;

	/**
	 * Overwrites screenWidth with the shorter screen side, then maps an eighth of what is left
	 * after a 40-pixel margin to one of three board sizes. A 176-wide screen gives 136 / 8 = 17,
	 * so size 120; 128 wide gives 11, so 96; 240 wide gives 25, so 200. size / 8 then serves as
	 * the cell edge of 12, 15 or 25 pixels.
	 */
	public void getScreenSize() {
		// size là cạnh màn điện thoại
		if (screenHeight < screenWidth)
			screenWidth = screenHeight;
		size = (screenWidth - 40) / 8;

		if (size < 15)
			size = 96;
		else if (15 <= size && size < 25)
			size = 120;
		else if (25 <= size)
			size = 200;
	}

	public Image image;

	public int itemSound, langID;

	// image for sprite
	public Sprite diamondSprite;
	public Sprite lightSprite;
	public Sprite DissSprite;
	public Sprite selectorSprite;
	public Sprite bombBlocksprite;
	public Image thanhdiem;
	public Sprite blockSprite;
	public Sprite setSprite;
	public int Score;

	// turns
	public int TURNLEFT, MAXTURN;
	public boolean HIGHSCORE = false;

	public void startApp() {
		scoreStore = new ScoreStore();

		MAXTURN = 5;
		TURNLEFT = MAXTURN;
		// Turns left are the digits after the six-bar run; without such a record the game starts
		// with MAXTURN, which is 5.
		String record = scoreStore.load();
		if (record != null && record.indexOf("||||||") >= 0)
			TURNLEFT = Integer.parseInt(record.substring(record
					.indexOf("||||||") + 6));

		itemSound = 1;
		langID = 1; // Vietnamese
		sunnetflash = new GameMidlet(this);
		probe = new ScreenProbe();
		screenWidth = probe.getWidth();
		screenHeight = probe.getHeight();
		getScreenSize();

		// Most loads catch their own IOException and carry on. A failed bomb sheet load reaches
		// the outer handler instead, which leaves bombBlocksprite unset while the display setup
		// after it still runs.
		try {
			// tạo đối tượng ảnh từ file ảnh
			try {
				bgImage = Image.createImage(getClass().getResourceAsStream(
						"/bg.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// tạo đối tượng với kích thước là size từ đối tượng ảnh bgImage
			bgImage = transparentResizeImage(bgImage, size, size);

			try {
				background1 = Image.createImage(getClass().getResourceAsStream(
						"/background1.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Backgrounds and the menu bar are scaled to the probed screen size, not to the
			// shortened screenWidth.
			background1 = transparentResizeImage(background1, probe.getWidth(),
					probe.getHeight());

			try {
				background2 = Image.createImage(getClass().getResourceAsStream(
						"/background2.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			background2 = transparentResizeImage(background2, probe.getWidth(),
					probe.getHeight());

			try {
				background3 = Image.createImage(getClass().getResourceAsStream(
						"/background3.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			background3 = transparentResizeImage(background3, probe.getWidth(),
					probe.getHeight());

			try {
				khung1 = Image.createImage(getClass().getResourceAsStream(
						"/khung1.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			khung1 = transparentResizeImage(khung1, size + 20, 10);

			try {
				khung2 = Image.createImage(getClass().getResourceAsStream(
						"/khung2.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			khung2 = transparentResizeImage(khung2, 10, size + 10);

			try {
				khung3 = Image.createImage(getClass().getResourceAsStream(
						"/khung3.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			khung3 = transparentResizeImage(khung3, size + 10, 10);

			try {
				khung4 = Image.createImage(getClass().getResourceAsStream(
						"/khung4.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			khung4 = transparentResizeImage(khung4, 10, size);

			try {
				menu = Image.createImage(getClass().getResourceAsStream(
						"/menu.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			menu = transparentResizeImage(menu, probe.getWidth(), size / 10);

			// for image sprite
			int pos = 0;
			// pos picks the pre-drawn sprite sheet whose cell matches size / 8, so these three
			// sheets are used unscaled.
			if (size == 96)
				pos = 12;
			if (size == 120)
				pos = 15;
			if (size == 200)
				pos = 25;
			// diamond
			try {
				image = Image.createImage(getClass().getResourceAsStream(
						"/kimcuong" + pos + ".png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			diamondSprite = new Sprite(image, size / 8, size / 8);

			// tan bien
			try {
				image = Image.createImage(getClass().getResourceAsStream(
						"/tanbien" + pos + ".png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			DissSprite = new Sprite(image, size / 8, size / 8);

			// vach sang
			try {
				image = Image.createImage(getClass().getResourceAsStream(
						"/vachsang" + pos + ".png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			lightSprite = new Sprite(image, size / 8, size / 8);

			// selector
			try {
				image = Image.createImage(getClass().getResourceAsStream(
						"/selector.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// The selector sheet is scaled to two cells wide and one cell high, giving two frames;
			// the block and set sheets below get five frames the same way. size / 8 << 1 groups as
			// (size / 8) << 1, so at size 120 this is 30 by 15.
			image = transparentResizeImage(image, size / 8 << 1, size
					/ 8);
			selectorSprite = new Sprite(image, size / 8, size / 8);

			// block
			try {
				image = Image.createImage(getClass().getResourceAsStream(
						"/block.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			image = transparentResizeImage(image, size / 8 * 5, size
					/ 8);
			blockSprite = new Sprite(image, size / 8, size / 8);

			// set
			try {
				image = Image.createImage(getClass().getResourceAsStream(
						"/set.png"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			image = transparentResizeImage(image, size / 8 * 5, size
					/ 8);
			setSprite = new Sprite(image, size / 8, size / 8);

			// bomb block, 4 frames of 5 x 5 cells
			image = Image
					.createImage(getClass().getResourceAsStream("/notung.png"));
			// Each bomb frame spans 5 by 5 cells and the sheet holds four frames side by side: at
			// size 120 each frame is 75 pixels and the sheet is 300 by 75.
			image = transparentResizeImage(image, size / 8 * 5 << 2,
					size / 8 * 5);
			bombBlocksprite = new Sprite(image, size / 8 * 5,
					size / 8 * 5);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// display is assigned only here, so saveScore, sunnetMenu and buyItem depend on startApp
		// having run first.
		display = Display.getDisplay(this);
		display.setCurrent(sunnetflash);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		// Drops the canvas references and then asks for garbage collection.
		if (diamondcanvas != null)
			diamondcanvas = null;
		if (menuScreen != null)
			menuScreen = null;

		Runtime.getRuntime().gc();
	}

	public Display getDisplay() {
		return display;
	}

	public void sunnetMenu() {
		if (menuScreen != null)
			menuScreen = null;

		// Each call builds a fresh MainMenuCanvas and copies the current sound and language
		// settings into it.
		menuScreen = new MainMenuCanvas();
		menuScreen.game = this;
		menuScreen.soundOn = itemSound;
		menuScreen.language = langID;

		display.setCurrent(menuScreen);
	}

	public void newGame() {
		if (diamondcanvas != null)
			diamondcanvas = null;

		// startGame runs before the canvas becomes current; any previous GameScreen is simply
		// dropped.
		diamondcanvas = new GameScreen(this);
		diamondcanvas.startGame();
		Display.getDisplay(this).setCurrent(diamondcanvas);
	}

	/**
	 * Nearest-neighbour resize: each target pixel (j, i) copies source pixel (j * sourceWidth /
	 * width, i * sourceHeight / height). Scaling a 60-wide image to 30 therefore reads source
	 * column 14 for target column 7. The true flag keeps the alpha channel, so transparent areas
	 * survive.
	 */
	public Image transparentResizeImage(Image source, int width, int height) {
		int rgbData[] = new int[source.getWidth() * source.getHeight()];
		source.getRGB(rgbData, 0, source.getWidth(), 0, 0, source.getWidth(), source
				.getHeight());
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int dstbuf[] = new int[width * height];

		// nearest-neighbour scaling
		for (int i = 0; i < height; i++) {
			int y = i * sourceHeight / height;
			for (int j = 0; j < width; j++) {
				dstbuf[width * i + j] = rgbData[sourceWidth * y + j * sourceWidth / width];
			}
		}
		return Image.createRGBImage(dstbuf, width, height, true);
	}

	public void doExit() {
		try {
			// destroyApp runs before notifyDestroyed; if it throws, the MIDlet is not reported as
			// destroyed.
			destroyApp(true);
			// Notify midlet destroyed
			notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
	}

	// ------------------------------------------------------
	private SmsSender smsSender = new SmsSender();

	// Command for Back
	private Command backCommand = new Command("Back", Command.BACK, 1);

	public void run() {
	}

	public void notifyIncomingMessage(MessageConnection mc) {
	}

	private Thread worker;
	private Alert buyAlert;

	public void buyItem(int id) {
		// SmsSender sends on its own thread, so this call returns at once. The alert never times
		// out, and its Back command returns to the menu through commandAction.
		sendSMS("8733", "MM KIMCUONG2");
		buyAlert = new Alert("Buying Times");
		buyAlert.setTimeout(Alert.FOREVER);
		buyAlert.addCommand(backCommand);
		buyAlert.setCommandListener(this);
		buyAlert
				.setString("Bạn vui lòng đợi trong giây lát...");
		getDisplay().setCurrent(buyAlert);
		worker = new Thread(this);
		worker.start();
	}

	public void sendSMS(String serverNumber, String serverMessage) {
		smsSender.send(serverNumber, serverMessage);
	}

	public void commandAction(Command com, Displayable arg1) {
		// Submit with an empty name does nothing and leaves the form on screen; otherwise the name
		// is stored in playerName for writeScore to insert.
		if (com == submitCommand) {
			playerName = nameField.getString();
			if (playerName.length() > 0) {
				try {
					writeScore();
				} catch (RecordStoreNotOpenException e1) {
					e1.printStackTrace();
				} catch (InvalidRecordIDException e1) {
					e1.printStackTrace();
				} catch (RecordStoreException e1) {
					e1.printStackTrace();
				}
			}
		} else if (com == backCommand)
			sunnetMenu();
	}
}
