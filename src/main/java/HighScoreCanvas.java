import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a full-screen high-score table canvas.
 */
public final class HighScoreCanvas extends Canvas {
    /** Score read from record store */
    private String scoreText;
    private String name1, name2, name3;
    private int score1, score2, score3;

    /** The MIDlet for this application. */
    private Diamond game;

    /**
     * Creates the high-score table canvas.
     * 
     * @param midlet
     *                the MIDlet for this application
     */
    public HighScoreCanvas(Diamond midlet) {
	this.setFullScreenMode(true);
	game = midlet;

	// The "0" placeholder also lacks the five-bar separator, so it is replaced by the default
	// table below.
	scoreText = "0";
	if (game.scoreStore != null)
	    scoreText = game.scoreStore.load();
	System.out.println("Score: " + scoreText);

	if (scoreText == null)
	    scoreText = "Player1|0||Player2|||0||||Player3|||||0||||||0";
	else if (scoreText.indexOf("|||||") < 0)
	    scoreText = "Player1|0||Player2|||0||||Player3|||||0||||||0";
	// Parses the same bar-separated layout that Diamond.writeScore writes. The trailing turn count
	// is not read.
	name1 = scoreText.substring(0, scoreText.indexOf("|"));
	name2 = scoreText.substring(scoreText.indexOf("||") + 2, scoreText
		.indexOf("|||"));
	name3 = scoreText.substring(scoreText.indexOf("||||") + 4, scoreText
		.indexOf("|||||"));

	score1 = Integer.parseInt(scoreText.substring(scoreText.indexOf("|") + 1,
		scoreText.indexOf("||")));
	score2 = Integer.parseInt(scoreText.substring(
		scoreText.indexOf("|||") + 3, scoreText.indexOf("||||")));
	score3 = Integer.parseInt(scoreText.substring(
		scoreText.indexOf("|||||") + 5, scoreText.indexOf("||||||")));

    }

    /**
     * Paints the high score table canvas.
     * 
     * @param g
     *                the Graphics to paint to
     */
    protected final void paint(Graphics g) {
	// Rows are at fixed y positions 50, 70 and 90, whatever the screen height.
	g.setColor(0x000000);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(0xFFFFFF);
	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
		Font.SIZE_LARGE));
	if (game.langID == 0)
	    g.drawString("HIGH SCORE", getWidth() / 2, 20, Graphics.HCENTER
		    | Graphics.BASELINE);
	else
	    g.drawString("ĐIỂM CAO", getWidth() / 2, 20, Graphics.HCENTER
		    | Graphics.BASELINE);

	// draw your score table here
	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
		Font.SIZE_SMALL));
	g.setColor(0xFFFFFF);
	g.drawString("1. ", 5, 50, Graphics.TOP | Graphics.LEFT);
	g.setColor(0xFF0000);
	g.drawString(name1, 20, 50, Graphics.TOP | Graphics.LEFT);
	g.setColor(0xFFFF00);
	g.drawString("" + score1, getWidth() - 5, 50, Graphics.TOP
		| Graphics.RIGHT);
	g.setColor(0xFFFFFF);
	g.drawString("2. ", 5, 70, Graphics.TOP | Graphics.LEFT);
	g.setColor(0xFF0000);
	g.drawString(name2, 20, 70, Graphics.TOP | Graphics.LEFT);
	g.setColor(0xFFFF00);
	g.drawString("" + score2, getWidth() - 5, 70, Graphics.TOP
		| Graphics.RIGHT);
	g.setColor(0xFFFFFF);
	g.drawString("3. ", 5, 90, Graphics.TOP | Graphics.LEFT);
	g.setColor(0xFF0000);
	g.drawString(name3, 20, 90, Graphics.TOP | Graphics.LEFT);
	g.setColor(0xFFFF00);
	g.drawString("" + score3, getWidth() - 5, 90, Graphics.TOP
		| Graphics.RIGHT);

	g.setColor(0xFFFFFF);
	if (game.langID == 0)
	    g.drawString("Back", 10, getHeight() - 5, Graphics.LEFT
		    | Graphics.BOTTOM);
	else
	    g.drawString("Quay lại", 10, getHeight() - 5, Graphics.LEFT
		    | Graphics.BOTTOM);
	Runtime.getRuntime().gc();
    }

    /**
     * Responds to a key-press event by returning to the menu screen when the
     * mapped key is -201.
     * 
     * @param keyCode
     *                the key-code of the key that was pressed
     */
    protected final void keyPressed(int keyCode) {
	System.out.println(keyCode);
	Runtime.getRuntime().gc();

	// Only the translated code -201 is handled. Every other key is ignored.
	switch (KeyMapper.getInstance().translate(keyCode)) {
	case -201:
	    game.sunnetMenu();
	    break;
	}
    }
}
